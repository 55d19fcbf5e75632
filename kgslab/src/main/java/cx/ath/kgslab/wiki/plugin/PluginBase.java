/*
 * Base class for wiki plugins. It holds each plugin's argument string, body text and page name,
 * along with services taken from the application context. The setters store trimmed values.
 * afterPropertiesSet then fetches the page manager and config and calls the init hook. Subclasses
 * build their HTML from params and text, passing the body through convert to render inline markup.
 */
package cx.ath.kgslab.wiki.plugin;

import cx.ath.kgslab.webutil.UserAgentUtil;
import cx.ath.kgslab.wiki.ConvertHtml;
import cx.ath.kgslab.wiki.JaJaWikiConfig;
import cx.ath.kgslab.wiki.PageManager;
import cx.ath.kgslab.wiki.SessionUtil;
import cx.ath.kgslab.wiki.plugin.exception.PluginException;
import cx.ath.kgslab.wiki.struts.form.PluginForm;

import java.io.UnsupportedEncodingException;
import java.util.StringTokenizer;

import org.apache.commons.validator.GenericValidator;
import org.springframework.beans.factory.BeanNameAware;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.context.ApplicationContext;

public abstract class PluginBase implements NestPlugin, ActionPlugin,
		InitializingBean, BeanNameAware {

	/**
	 * These fields start as empty strings rather than null, and their setters keep them that way.
	 */
	protected String params = "";

	protected String text = "";

	protected String page = "";

	protected ConvertHtml converter = null;

	protected ApplicationContext context = null;

	protected String contextPath = "";

	protected JaJaWikiConfig config = null;

	protected PageManager pageManager = null;

	protected String pluginName = null;

	/**
	 * Defaults to the Mozilla constant until setUserAgent is called; convert hands this value to
	 * the converter.
	 */
	protected int userAgent = UserAgentUtil.UA_Mozilla;

	protected SessionUtil sessionUtil = null;

	public PluginBase() {
		super();

	}

	/**
	 * Drops the first seven characters, the length of "plugin_", without checking them, so
	 * "plugin_ref" gives "ref"; a name shorter than seven characters makes substring throw.
	 */
	public void setBeanName(String name) {
		int len = "plugin_".length();
		pluginName = name.substring(len);
	}

	public void setParams(String params) {
		this.params = nullToBlank(params);
	}

	public void setText(String text) {
		this.text = nullToBlank(text);
	}

	public void setPage(String page) {
		this.page = nullToBlank(page);
	}

	/**
	 * Null becomes an empty string and anything else is trimmed.
	 */
	private String nullToBlank(String src) {
		return (src == null) ? "" : src.trim();
	}

	protected String convert(String text) throws PluginException {
		// Looks up the "converter" bean on every call instead of using the field, so the context
		// must already be set. If the bean or the text is null, the text comes back unchanged.
		ConvertHtml converter = (ConvertHtml) context.getBean("converter");
		if (converter != null && text != null) {
			try {
				converter.setUserAgent(userAgent);
				text = converter.convertInline(text.trim());
			} catch (UnsupportedEncodingException e) {
				throw new PluginException(e);
			}
		}

		return text;
	}

	public void setConverter(ConvertHtml converter) {
		this.converter = converter;
	}

	public void action(PluginForm form) throws PluginException {
		throw new UnsupportedOperationException();
	}

	public void setWikiPath(String path) {
	}

	public String[] getParams() {
		String[] result = null;

		// StringTokenizer skips empty pieces, so "a,,b" gives ["a", "b"]; when there are no
		// tokens, as with "" or ",,", the result is null, not an empty array.
		StringTokenizer tokens = new StringTokenizer(params, ",");
		int count = tokens.countTokens();

		if (count > 0) {
			result = new String[count];
			int idx = 0;
			while (tokens.hasMoreTokens()) {
				result[idx] = tokens.nextToken().trim();
				idx++;
			}
			return result;
		}

		return result;
	}

	public void setApplicationContext(ApplicationContext context) {
		this.context = context;
	}

	protected void checkInt(String value, String mess) throws PluginException {
		if (!GenericValidator.isInt(value)) {
			throw new PluginException(mess);
		}
	}

	public void setContextPath(String path) {
		contextPath = nullToBlank(path);
	}

	/**
	 * Final, so subclasses hook in through init. The context must be set before this runs, because
	 * both beans are fetched from it before init is called.
	 */
	public final void afterPropertiesSet() throws Exception {
		pageManager = (PageManager) context.getBean("pageManager");
		config = (JaJaWikiConfig) context.getBean("config");
		init();
	}

	public void init() throws Exception {
		// 初期化時のフック
	}

	public int getUserAgent() {
		return userAgent;
	}

	public void setUserAgent(int agent) {
		this.userAgent = agent;
	}

	public SessionUtil getSessionUtil() {
		return sessionUtil;
	}

	public void setSessionUtil(SessionUtil util) {
		sessionUtil = util;
	}

	/**
	 * Without a session utility, both encoders return the URL unchanged.
	 */
	public String encodeRedirectURL(String url) {
		if (sessionUtil != null) {
			return sessionUtil.encodeRedirectURL(url);
		}
		return url;
	}

	public String encodeURL(String url) {
		if (sessionUtil != null) {
			return sessionUtil.encodeURL(url);
		}
		return url;
	}

}
