/*
 * JSP tag that, at its end, looks up the config bean from the web application context and stores
 * it as a page-scoped attribute under a configurable name.
 */
package cx.ath.kgslab.wiki.taglib;

import cx.ath.kgslab.wiki.JaJaWikiConfig;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.tagext.TagSupport;

import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.context.support.WebApplicationContextUtils;

/**
 * JaJaWikiConfigを取得するタグ
 */
public class GetConfigTag
	extends TagSupport {
	
	/**
	 * Attribute name used when the tag sets no var.
	 */
	String var="jajawikiConfig";

	public int doEndTag()  throws JspException {
		// Throws when no web application context is registered for this servlet context.
		WebApplicationContext context = WebApplicationContextUtils.getRequiredWebApplicationContext(pageContext.getServletContext());
		JaJaWikiConfig config = (JaJaWikiConfig)context.getBean("config");
		pageContext.setAttribute(var,config,PageContext.PAGE_SCOPE);
		// The rest of the JSP page is evaluated, so it can use the config.
		return EVAL_PAGE;
	}

	public String getVar() {
		return var;
	}

	public void setVar(String string) {
		var = string;
	}
}
