/*
 * Wraps the inline-converted body as ruby base text, with the argument string as its reading. The
 * rp parentheses let browsers without ruby support show the reading in brackets.
 */
package cx.ath.kgslab.wiki.plugin;

import cx.ath.kgslab.wiki.plugin.exception.PluginException;

public class Ruby extends PluginBase {
	public Ruby() {
	}

	public String toHTML() throws PluginException {

		// Only the body goes through convert; params is inserted as given.
		return "<ruby><rb>" + convert(text) + "</rb><rp>(</rp><rt>" + params
				+ "</rt><rp>)</rp></ruby>";

	}

	/**
	 * Returns help text in wiki markup with its {0} placeholders left unfilled.
	 */
	public String getPluginHelp() {
		StringBuffer res = new StringBuffer();

		res.append("***{0}:ルビ構造\n");
		res.append(" &amp;ruby(ルビ)'{インライン要素}';\n");

		res.append("行中で&#38;rubyを書くとインライン要素に対する&amp;ruby(ruby)'{ルビ}';をふることができます。\n");
		res
				.append("ルビに対応していないブラウザではルビが本文中に ( と ) に囲まれて表示されます。\n");

		res
				.append("-ルビ構造プラグインは、インライン要素として扱われるべきです。\n");

		res.append("-ルビ構造プラグインのルビにはインライン要素を記述します。");
		res.append("ただし、ルビの特性上、期待通りの表示になるとは限りません。\n");

		res.append("-ルビ構造プラグインは、他のインライン要素の子要素になることができます。\n");

		res.append("-ルビ構造プラグインは、他のインライン要素を子要素にすることができます。\n");

		res.append("-ルビ構造プラグインを");
		res.append("ルビ構造の子要素にすることはできません(ネストはできません)。\n");

		res.append("-文字サイズを小さくしている部分での使用は、");
		res.append("ルビが判読できなくなるので避けてください。");
		return res.toString();
	}

}
