/*
 * A plugin that also handles a submitted PluginForm, and reports failure as a PluginException.
 */
package cx.ath.kgslab.wiki.plugin;

import cx.ath.kgslab.wiki.plugin.exception.PluginException;
import cx.ath.kgslab.wiki.struts.form.PluginForm;

/**
 * フォームの送信を処理するプラグイン。
 */
public interface ActionPlugin extends Plugin {
	public void action(PluginForm form) throws PluginException;
}
