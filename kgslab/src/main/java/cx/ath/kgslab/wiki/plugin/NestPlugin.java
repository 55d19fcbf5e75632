/*
 * ConvertHtml sets the params and text, escaped or null, and then calls toHTML for the markup.
 */
package cx.ath.kgslab.wiki.plugin;

import cx.ath.kgslab.wiki.plugin.exception.PluginException;

/**
 * ページ中に &amp;名前(引数){テキスト}; として書かれるプラグイン。
 */
public interface NestPlugin extends Plugin {
	public void setParams(String params);

	public void setText(String text);

	public String toHTML() throws PluginException;
}
