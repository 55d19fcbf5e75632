/*
 * Wraps the inline-converted body in a span whose style attribute is the trimmed argument string,
 * so "color:blue;" gives <span style="color:blue;">.
 */
package cx.ath.kgslab.wiki.plugin;

import cx.ath.kgslab.wiki.plugin.exception.PluginException;

public class Style extends PluginBase {
	public Style() {
	}

	public String toHTML() throws PluginException {
		// Unlike Size, no check is made on params; only the body goes through convert.
		return "<span style=\"" + params + "\">" + convert(text)
				+ "</span>";

	}

	public String getPluginHelp() {
		StringBuffer res = new StringBuffer();

		res.append("***{0}:スタイル\n");
		res.append(" &amp;{0}(スタイル)'{インライン要素}';\n");

		res.append("行中に&#38;{0}を書くとインライン要素に\n");
		res.append(
				"スタイルシート形式の&{0}(font-size:30px;color:blue;)'{スタイル}';を指定することができます。&br;\n")
				.append("-スタイルプラグインは、");
		res.append("他のインライン要素の子要素");
		res.append("になることはできません。\n");

		res.append("-スタイルプラグインは、");
		res.append("他のインライン要素を子要素にすることはできません。");
		return res.toString();
	}
}
