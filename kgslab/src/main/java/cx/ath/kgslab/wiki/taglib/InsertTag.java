/*
 * Inserts the rendered content of another wiki page, either as a JSP tag or as a nested plugin. As
 * a tag, doStartTag takes the context, page manager and converter from the web application
 * context, configures the converter for the current request, settles the target and current page,
 * then writes the toHTML output. As a plugin, setParams moves the old target into thisPage and
 * takes the argument as the new target.
 */
package cx.ath.kgslab.wiki.taglib;

import cx.ath.kgslab.webutil.ContextPathUtils;
import cx.ath.kgslab.webutil.UserAgentUtil;
import cx.ath.kgslab.wiki.AbstractPageManager;
import cx.ath.kgslab.wiki.ConvertHtml;
import cx.ath.kgslab.wiki.JaJaWikiConfig;
import cx.ath.kgslab.wiki.PageManager;
import cx.ath.kgslab.wiki.SessionUtil;
import cx.ath.kgslab.wiki.SessionUtilImpl;
import cx.ath.kgslab.wiki.exception.PageReadException;
import cx.ath.kgslab.wiki.pages.Page;
import cx.ath.kgslab.wiki.plugin.NestPlugin;
import cx.ath.kgslab.wiki.plugin.exception.PluginException;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.TagSupport;

import org.springframework.beans.BeansException;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.web.context.support.WebApplicationContextUtils;
import org.springframework.web.util.HtmlUtils;

/**
 * <p>ページ挿入を実現するためのタグ。
 */
public class InsertTag extends TagSupport
    implements NestPlugin, ApplicationContextAware, InitializingBean {
    /**
     * Target page to insert; null or blank falls back to the configured front page in doStartTag.
     */
    protected String page = "";
    /**
     * Page the insertion happens in, used as the base when the target path is resolved.
     */
    protected String thisPage = "";
    protected ConvertHtml converter = null;
    protected PageManager pageManager = null;
    protected ApplicationContext context = null;
    /**
     * User agent class reported through the Plugin accessors; the converter's user agent is set
     * separately in doStartTag.
     */
    protected int userAgent = UserAgentUtil.UA_Mozilla;
    protected SessionUtil sessionUtil = null;

    public int doStartTag() throws JspException {
        HttpServletRequest request =
            (HttpServletRequest) pageContext.getRequest();
        // The context is fetched on every tag use, replacing any set through
        // setApplicationContext, and init must follow so the page manager comes from this context.
        context =
            WebApplicationContextUtils.getRequiredWebApplicationContext(
                pageContext.getServletContext());
        JaJaWikiConfig config =
            (JaJaWikiConfig) context.getBean("config");
        init();
        converter =
            (ConvertHtml) context.getBean("converter");
        // The converter is configured per request with the user agent class from the header, the
        // locale, the context path and a session helper wrapping the response.
        String ua = request.getHeader("User-Agent");
        converter.setUserAgent(UserAgentUtil.checkUserAgent(ua));
        converter.setLocale(request.getLocale());
        converter.setContextPath(ContextPathUtils.getPath(request));
        setSessionUtil(
            new SessionUtilImpl(
                (HttpServletResponse) pageContext.getResponse()));
        converter.setSessionUtil(sessionUtil);
        // Trims page in place while testing it, so " Help " becomes "Help" and a blank value
        // becomes the front page name.
        if (page == null || ((page = page.trim()).length() <= 0)) {
            page = config.getFrontPageName();
        }
        // thisPage is null when the request has no page parameter, and the converter receives the
        // same value.
        thisPage = request.getParameter("page");
        converter.setPage(thisPage);
        try {
            try {
                pageContext.getOut().println(toHTML());
            } catch (PluginException e) {
                // Plugin errors are shown inline as an escaped errormsg span and logged so the
                // rest of the JSP still renders; a null message prints as the text null.
                pageContext.getOut().println(
                    "<span class=\"errormsg\">"
                        + (e.getMessage() == null ? null : HtmlUtils.htmlEscape(e.getMessage()))
                        + "</span>");
                pageContext.getServletContext().log(
                    "InsertTag 処理中の例外",
                    e);
            }
        } catch (IOException e1) {
            throw new JspException(e1);
        }
        return SKIP_BODY;
    }
    private void init() throws BeansException {
        pageManager =
            (PageManager) context.getBean("pageManager");
    }

    public void setPage(String page) {
        this.page = page;
    }

    public void setConverter(ConvertHtml converter) {
        this.converter = converter;
    }

    /*
     * @see cx.ath.kgslab.wiki.plugin.NestPlugin#setParams(java.lang.String)
     */
    public void setParams(String params) {
        // Order matters: the current target is saved as the base page before the argument replaces
        // it.
        thisPage=page;
        setPage(params); 
    }

    /* (非 Javadoc)
     * @see cx.ath.kgslab.wiki.plugin.NestPlugin#setText(java.lang.String)
     */
    public void setText(String text) {
        // 無処理
    }

    /* (非 Javadoc)
     * @see cx.ath.kgslab.wiki.plugin.NestPlugin#toHTML()
     */
    public String toHTML() throws PluginException {
        try {
            // Resolves page relative to thisPage; the existence check then chooses between
            // conversion and a not-found PluginException naming the unresolved page.
            String path = AbstractPageManager.parsePath(page, thisPage);
            if (pageManager.existsPage(path)) {
                Page info = pageManager.getPage(path);
                return converter.convert(info);
            } else {
                throw new PluginException(
                    "この部分に挿入しようとしたページ '"
                        + page
                        + "' は見つかりませんでした。");
            }
        } catch (PageReadException e) {
            // Read and I/O failures are wrapped, keeping their message and cause.
            throw new PluginException(e.getMessage(), e);
        } catch (IOException e) {
            throw new PluginException(e.getMessage(), e);
        }
    }

    /**
     * @see org.springframework.context.ApplicationContextAware#setApplicationContext(ApplicationContext)
     */
    public void setApplicationContext(ApplicationContext context) {
        this.context = context;
    }

    protected String contextPath = "";

    public void setContextPath(String path) {
        contextPath = path;
    }

    /*
     *  @see cx.ath.kgslab.wiki.plugin.Plugin#getPluginHelp()
     */
    public String getPluginHelp() {
        return 
            "***{0}:ページ挿入\n"
                + " &amp;{0}(ページ名);\n"
                + ":ページ名|挿入するページ名\n"
                + "ページ名に指定されたページの内容を、&#38;{0}を書いた位置に挿入する。\n"
                + "-ページ挿入プラグインは、ブロック要素として扱われるべきです。\n"
                + "-ページ挿入プラグインは、他の要素の子要素になることはできません。\n"
                + "-ページ挿入プラグインは、他の要素を子要素にすることはできません。";
    }
    /**
     * @see org.springframework.beans.factory.InitializingBean#afterPropertiesSet()
     */
    public void afterPropertiesSet() throws Exception {
        // Relies on Spring calling setApplicationContext before this, so the page manager can be
        // looked up from that context.
        init();
    }
    /**
    * @see cx.ath.kgslab.wiki.plugin.Plugin#getUserAgent()
    */
    public int getUserAgent() {
        return userAgent;
    }

    /**
     * @see cx.ath.kgslab.wiki.plugin.Plugin#setUserAgent(int)
     */
    public void setUserAgent(int agent) {
        userAgent = agent;
    }

    /**
     * @see cx.ath.kgslab.wiki.plugin.Plugin#getSessionUtil()
     */
    public SessionUtil getSessionUtil() {
        return sessionUtil;
    }

    /**
     * @see cx.ath.kgslab.wiki.plugin.Plugin#setSessionUtil(SessionUtil)
     */
    public void setSessionUtil(SessionUtil util) {
        sessionUtil = util;
    }
}
