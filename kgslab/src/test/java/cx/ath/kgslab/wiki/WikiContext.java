/*
 * Test helpers that start the wiki's real Spring context on a folder and build a Page from a
 * slash-separated name and its text, without storing it.
 */
package cx.ath.kgslab.wiki;

import cx.ath.kgslab.wiki.pages.Page;

import java.io.File;

import org.springframework.core.io.DefaultResourceLoader;
import org.springframework.mock.web.MockServletContext;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.context.support.XmlWebApplicationContext;

/**
 * The web app's own Spring context, on a servlet context whose root is the given folder.
 */
public class WikiContext {

	/**
	 * The configuration path is relative to the working directory, so the tests must run from the
	 * kgslab module folder. The context is stored as the root attribute after refresh, so actions
	 * and tags can find it through the servlet context.
	 */
	public static XmlWebApplicationContext open(File root) {
		MockServletContext servletContext =
			new MockServletContext("file:" + root.getAbsolutePath(), new DefaultResourceLoader());
		XmlWebApplicationContext context = new XmlWebApplicationContext();
		context.setServletContext(servletContext);
		context.setConfigLocation("file:src/main/webapp/WEB-INF/applicationContext.xml");
		context.refresh();
		servletContext.setAttribute(WebApplicationContext.ROOT_WEB_APPLICATION_CONTEXT_ATTRIBUTE, context);
		return context;
	}

	public static Page page(String name, String content) {
		Page page = new Page();
		// AbstractPageManager.parsePagePath fills the page's name fields before the content is
		// set.
		AbstractPageManager.parsePagePath(name, page);
		page.setContent(content);
		return page;
	}
}
