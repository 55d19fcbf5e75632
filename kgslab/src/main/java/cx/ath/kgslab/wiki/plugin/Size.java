/*
 * Wraps the inline-converted body in a span whose font size, in pixels, is the argument string.
 */
package cx.ath.kgslab.wiki.plugin;

import cx.ath.kgslab.wiki.plugin.exception.PluginException;

public class Size extends PluginBase {
	public Size() {
	}

	public String toHTML() throws PluginException {
		// Any value GenericValidator.isInt accepts passes, so "30" gives font-size:30px. Anything
		// else raises a PluginException before the body is converted.
		checkInt(params,
				"パラメータが不正です。フォントのサイズ(単位はピクセル)を正の整数値で指定してください。");
		return "<span style=\"font-size:" + params + "px;\">"
				+ convert(text) + "</span>";
	}

	public String getPluginHelp() {
		StringBuffer res = new StringBuffer();

		res.append("***{0}:文字サイズ指定\n");
		res.append(" &amp;{0}(サイズ)'{インライン要素}';\n");

		res
				.append("行中に&#38;{0}を書くとインライン要素の&{0}(30)'{文字サイズ}';を指定することができます。");
		res.append("サイズはピクセル単位(px)で指定します。\n");

		res.append("-文字サイズ指定プラグインは、");
		res.append("他のインライン要素の子要素");
		res.append("になることはできません。\n");

		res.append("-文字サイズ指定プラグインは、");
		res.append("他のインライン要素を子要素にすることはできません。");
		return res.toString();

	}

}
