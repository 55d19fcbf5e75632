/*
 * Renders an HTML named anchor from the plugin's raw parameter string, throwing a PluginException
 * when the name does not fit the allowed pattern.
 */
package cx.ath.kgslab.wiki.plugin;

import cx.ath.kgslab.wiki.plugin.exception.PluginException;

import org.apache.commons.validator.GenericValidator;

public class AName extends PluginBase {

	public String toHTML() throws PluginException {

		StringBuffer buf = new StringBuffer();

		// The name must start with an ASCII letter followed by letters, digits, underscores or
		// hyphens, so "top-1" passes while "1top" throws.
		if (GenericValidator.matchRegexp(this.params,
				"^[a-zA-Z][a-zA-Z0-9_\\-]*$")) {
			buf.append("<a name=\"").append(this.params).append("\" />");
			
			return buf.toString();
		}
		throw new PluginException(
				"パラメータは半角アルファベットから始まる半角アルファベット・数字・ハイフン・アンダースコアからなる文字列である必要があります");
	}

	public String getPluginHelp() {
		return "***{0}:アンカー\n &amp;{0}(アンカー名);\n"
				+ "行中で&#38;{0}を記述するとリンクのアンカーを設定することができます。リンクの飛び先にしたい位置に記述します。\n"
				+ "&br;\n" + "-アンカーは、インライン要素として扱われるべきです。\n"
				+ "-アンカー名は、半角アルファベットから始まる半角アルファベット・数字・ハイフン・アンダースコアからなる文字列を指定します。\n"
				+ "-アンカー名の中には、全角文字や半角空白文字、(ハイフン・アンダースコア以外の)半角記号を含めることはできません。\n"
				+ "-アンカープラグインは、他のインライン要素の子要素になることができます。\n"
				+ "-アンカープラグインは、他のインライン要素を子要素にすることはできません。";
	}
}
