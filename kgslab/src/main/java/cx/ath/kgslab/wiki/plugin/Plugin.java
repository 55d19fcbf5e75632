/*
 * The settings every plugin receives before use. ConvertHtml.callPlugin sets the user agent,
 * session helper, context path, converter and page name on each call, so an instance holds
 * per-call state. Extending ApplicationContextAware lets Spring hand the context to each bean.
 */
package cx.ath.kgslab.wiki.plugin;

import cx.ath.kgslab.wiki.ConvertHtml;
import cx.ath.kgslab.wiki.SessionUtil;

import org.springframework.context.ApplicationContextAware;

/**
 * プラグイン。Spring のプロトタイプビーン "plugin_名前" として登録される。
 */
public interface Plugin extends ApplicationContextAware {
	public String getPluginHelp();

	public int getUserAgent();

	public void setUserAgent(int agent);

	public SessionUtil getSessionUtil();

	public void setSessionUtil(SessionUtil util);

	public void setPage(String page);

	public void setContextPath(String path);

	public void setConverter(ConvertHtml converter);
}
