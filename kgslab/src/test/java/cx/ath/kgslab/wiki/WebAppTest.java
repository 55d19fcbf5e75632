/*
 * Tests two web-tier pieces against Spring's mock servlet objects: LoginFilter guarding the
 * actions listed in its patterns init parameter, and UploadAction storing a posted file under the
 * context root. The filter test sends several requests in a fixed order, and most of them share
 * one session. A request the filter refused is kept in that session, and a later successful login
 * hands it to the chain. The upload test builds the real application context over a temporary
 * folder through WikiContext, then checks both the returned redirect and the file written to disk.
 */
package cx.ath.kgslab.wiki;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import cx.ath.kgslab.wiki.login.LoginFilter;
import cx.ath.kgslab.wiki.struts.action.UploadAction;
import cx.ath.kgslab.wiki.struts.form.UploadForm;

import java.io.File;

import javax.servlet.FilterChain;
import javax.servlet.ServletContext;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionServlet;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.springframework.mock.web.MockFilterConfig;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.web.context.support.XmlWebApplicationContext;

public class WebAppTest {

	/**
	 * Gives each test a fresh empty folder that is deleted afterwards; the upload test uses it as
	 * the servlet context root.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void loginFilterAsksForLoginAndReplaysTheRequest() throws Exception {
		LoginFilter filter = new LoginFilter();
		MockFilterConfig config = new MockFilterConfig();
		// Space-separated actions that need a login; view.do is not among them, so the first
		// request goes straight through.
		config.addInitParameter("patterns", "backup.do remove.do");
		config.addInitParameter("userid", "user");
		config.addInitParameter("password", "pw");
		filter.init(config);
		// A one-element array lets the anonymous chain record the last request the filter let
		// through; null afterwards means the filter stopped the request.
		final ServletRequest[] passed = new ServletRequest[1];
		FilterChain chain = new FilterChain() {
			public void doFilter(ServletRequest request, ServletResponse response) {
				passed[0] = request;
			}
		};
		// Shared by the first, second, fourth and fifth requests, so what the filter stores on the
		// refused call is still there at the login.
		MockHttpSession session = new MockHttpSession();

		filter.doFilter(request("/wiki/view.do", session), new MockHttpServletResponse(), chain);
		assertTrue(passed[0] != null);
		passed[0] = null;

		// A guarded request with no credentials; its page value and its two delete values are what
		// the later login is expected to bring back.
		MockHttpServletRequest remove = request("/wiki/remove.do", session);
		remove.addParameter("page", "FrontPage");
		remove.addParameter("delete", new String[] {"a.txt", "b.txt"});
		MockHttpServletResponse response = new MockHttpServletResponse();
		filter.doFilter(remove, response, chain);
		assertNull(passed[0]);
		assertEquals("/wiki/form/login/login.jsp", response.getRedirectedUrl());
		// The session keeps the action path without the /wiki context path, under filtered_action.
		assertEquals("/remove.do", session.getAttribute("filtered_action"));

		// A fresh session with the wrong password is still refused and sent to the same login
		// page.
		MockHttpServletRequest wrong = request("/wiki/backup.do", new MockHttpSession());
		wrong.addParameter("userid", "user");
		wrong.addParameter("password", "other");
		response = new MockHttpServletResponse();
		filter.doFilter(wrong, response, chain);
		assertNull(passed[0]);
		assertEquals("/wiki/form/login/login.jsp", response.getRedirectedUrl());

		// The same session, now with the right credentials and no page parameters of its own; the
		// request that reaches the chain carries page and both delete values from the refused
		// request.
		MockHttpServletRequest login = request("/wiki/remove.do", session);
		login.addParameter("userid", "user");
		login.addParameter("password", "pw");
		filter.doFilter(login, new MockHttpServletResponse(), chain);
		assertEquals("FrontPage", passed[0].getParameter("page"));
		assertEquals(2, passed[0].getParameterValues("delete").length);

		// Once logged in, a guarded request passes without login parameters, and the earlier saved
		// parameters are not applied to it again.
		filter.doFilter(request("/wiki/backup.do", session), new MockHttpServletResponse(), chain);
		assertNull(passed[0].getParameter("page"));
	}

	/**
	 * Builds a POST to uri under the /wiki context path, bound to the given session so the filter
	 * sees one session across calls.
	 */
	static MockHttpServletRequest request(String uri, MockHttpSession session) {
		MockHttpServletRequest request = new MockHttpServletRequest("POST", uri);
		request.setContextPath("/wiki");
		request.setSession(session);
		return request;
	}

	@Test
	public void uploadActionStoresTheFileAndShowsTheList() throws Exception {
		// Loads the wiki's real Spring configuration with the temporary folder as context root, so
		// the action writes the upload beneath it.
		XmlWebApplicationContext context = WikiContext.open(folder.getRoot());
		final ServletContext servletContext = context.getServletContext();
		UploadAction action = new UploadAction();
		// UploadAction reaches the servlet context through its servlet; this subclass returns the
		// mock context that holds the Spring context as its root attribute.
		action.setServlet(new ActionServlet() {
			public ServletContext getServletContext() {
				return servletContext;
			}
		});
		ActionMapping mapping = new ActionMapping();
		// The returned forward has this path plus the page query, and redirect is on even though
		// this forward sets it to false.
		mapping.addForwardConfig(new ActionForward("success", "/attach.do", false));
		UploadForm form = new UploadForm();
		form.setPage("ページ");
		// With an empty name, the file is stored under its own name, drawing.svg.
		form.setName("");
		form.setFile(new FilePageManagerTest.Upload("drawing.svg", "<svg/>".getBytes()));
		form.setOverwrite(true);

		ActionForward forward = action.execute(mapping, form, new MockHttpServletRequest(), new MockHttpServletResponse());
		// The page name's UTF-8 bytes are percent-encoded in the query, and the same bytes written
		// as hex digits name the page's folder under upload.
		assertEquals("/attach.do?page=%E3%83%9A%E3%83%BC%E3%82%B8", forward.getPath());
		assertTrue(forward.getRedirect());
		assertTrue(new File(folder.getRoot(), "upload/E3839AE383BCE382B8/drawing.svg").exists());
		context.close();
	}
}
