/*
 * Unit tests for the web helpers, run against Spring's servlet mocks. They cover the date tag, the
 * encoding filter and the request wrappers, user-agent detection, the Struts module path, the
 * digest helper, and a multipart body read back by Commons FileUpload.
 */
package cx.ath.kgslab.webutil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import cx.ath.kgslab.webutil.taglib.ISODateTimeTag;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import javax.servlet.FilterChain;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.apache.struts.config.impl.ModuleConfigImpl;
import org.junit.Test;
import org.springframework.mock.web.MockFilterConfig;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockPageContext;

public class WebUtilTest {

	@Test
	public void isoDateTimeTagPrintsTheDateInTheGivenZone() throws Exception {
		MockPageContext pageContext = new MockPageContext();
		ISODateTimeTag tag = new ISODateTimeTag();
		tag.setPageContext(pageContext);
		tag.setValue(new Date(1797077109000L));
		tag.setTimeZone("Asia/Tokyo");
		// Both tag outputs go to the same response, so the expectation is the two strings joined.
		// The same instant reads nine hours later with +09:00 in Tokyo and with Z in UTC, and the
		// zone may be given as an id or as a TimeZone.
		tag.doEndTag();
		tag.setTimeZone(TimeZone.getTimeZone("UTC"));
		tag.doEndTag();
		assertEquals("2026-12-12T21:05:09+09:002026-12-12T12:05:09Z",
				((MockHttpServletResponse) pageContext.getResponse()).getContentAsString());
	}

	@Test
	public void encodingFilterDecodesGetAndSetsPostEncoding() throws Exception {
		EncodingFilter filter = new EncodingFilter();
		MockFilterConfig config = new MockFilterConfig();
		config.addInitParameter("encoding", "UTF-8");
		filter.init(config);
		// The chain stores the request it receives so the test can see what the filter passed on.
		final ServletRequest[] passed = new ServletRequest[1];
		FilterChain chain = new FilterChain() {
			public void doFilter(ServletRequest request, ServletResponse response) {
				passed[0] = request;
			}
		};

		MockHttpServletRequest get = new MockHttpServletRequest("GET", "/view.do");
		// The page value is percent-encoded UTF-8, x repeats, and flag has no equals sign, which
		// covers multiple values and the empty value.
		get.setQueryString("page=%E3%83%95%E3%83%AD%E3%83%B3%E3%83%88&x=1&x=2&flag");
		filter.doFilter(get, new MockHttpServletResponse(), chain);
		assertEquals("フロント", passed[0].getParameter("page"));
		assertEquals(Arrays.asList(new String[] {"1", "2"}),
				Arrays.asList(passed[0].getParameterValues("x")));
		assertEquals("", passed[0].getParameter("flag"));
		assertNull(passed[0].getParameter("none"));
		// Names come back in query order, and the map holds just the three query names.
		assertEquals(Arrays.asList(new String[] {"page", "x", "flag"}),
				Collections.list(passed[0].getParameterNames()));
		assertEquals(3, passed[0].getParameterMap().size());

		MockHttpServletRequest post = new MockHttpServletRequest("POST", "/plugin.do");
		filter.doFilter(post, new MockHttpServletResponse(), chain);
		// A POST is passed on as the same object, with only its character encoding set.
		assertEquals(post, passed[0]);
		assertEquals("UTF-8", post.getCharacterEncoding());
	}

	@Test
	public void replaceRequestWrapperReplacesGivenParameters() {
		MockHttpServletRequest request = new MockHttpServletRequest();
		request.addParameter("a", "request");
		request.addParameter("b", "request");
		Map map = new HashMap();
		map.put("a", new String[] {"replaced"});
		ReplaceRequestWrapper wrapper = new ReplaceRequestWrapper(request, map);
		assertEquals("replaced", wrapper.getParameter("a"));
		assertEquals("request", wrapper.getParameter("b"));
		assertEquals("request", wrapper.getParameterValues("b")[0]);
		// Only names from the replacing map are listed, yet getParameter still falls back to the
		// request for b.
		assertEquals(Collections.singletonList("a"), Collections.list(wrapper.getParameterNames()));

		// A null map leaves the request's own parameters in effect.
		ReplaceRequestWrapper plain = new ReplaceRequestWrapper(request, null);
		assertEquals("request", plain.getParameter("a"));
		assertEquals(2, plain.getParameterMap().size());
	}

	@Test
	public void userAgentUtilTellsBrowsersApart() {
		assertEquals(UserAgentUtil.UA_MSIE,
				UserAgentUtil.checkUserAgent("Mozilla/4.0 (compatible; MSIE 6.0; Windows NT 5.1)"));
		// This string also contains MSIE, so the check shows Opera is still told apart.
		assertEquals(UserAgentUtil.UA_Opera,
				UserAgentUtil.checkUserAgent("Mozilla/4.0 (compatible; MSIE 6.0) Opera 7.54"));
		assertEquals(UserAgentUtil.UA_OldNetscape,
				UserAgentUtil.checkUserAgent("Mozilla/4.7 [ja] (Win98; I)"));
		assertEquals(UserAgentUtil.UA_Mozilla,
				UserAgentUtil.checkUserAgent("Mozilla/5.0 (X11; Linux x86_64) Gecko/20100101 Firefox/120.0"));
		assertEquals(UserAgentUtil.UA_Unknown, UserAgentUtil.checkUserAgent("curl/8.0"));
	}

	@Test
	public void contextPathUtilsAddsTheModulePrefix() {
		MockHttpServletRequest request = new MockHttpServletRequest();
		request.setContextPath("/wiki");
		assertEquals("/wiki", ContextPathUtils.getPath(request));
		// The Struts module config stored under this attribute adds its prefix after the context
		// path.
		request.setAttribute("org.apache.struts.action.MODULE", new ModuleConfigImpl("/admin"));
		assertEquals("/wiki/admin", ContextPathUtils.getPath(request));
	}

	@Test
	public void digestUtilGivesBase64Md5() throws Exception {
		assertEquals("XUFAKrxLKna5cZ2REBfFkg==", DigestUtil.getDigest("hello"));
	}

	@Test
	public void multipartOutputStreamIsReadBackByFileUpload() throws Exception {
		String boundary = MultipartOutputStream.createBoundary();
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		MultipartOutputStream out = new MultipartOutputStream(bytes, boundary);
		out.writeField("page", "フロントページ");
		out.writeField("overwrite", "true");
		// The bytes include 0, 0xff and a trailing CRLF, so the file part must come back exactly,
		// without losing the CRLF that sits beside the part's closing line break.
		byte[] data = new byte[] {0, 1, 2, (byte) 0xff, '\r', '\n'};
		out.writeFile("file", "text/xml", "default.svg", data);
		out.close();

		MockHttpServletRequest request = new MockHttpServletRequest("POST", "/upload.do");
		request.setContentType(MultipartOutputStream.getContentType(boundary));
		request.setContent(bytes.toByteArray());
		ServletFileUpload upload = new ServletFileUpload(new DiskFileItemFactory());
		// UTF-8 header decoding matches the UTF-8 headers that MultipartOutputStream writes.
		upload.setHeaderEncoding("UTF-8");
		List items = upload.parseRequest((HttpServletRequest) request);
		// Parts come back in write order: the two fields, then the file.
		assertEquals(3, items.size());
		assertEquals("フロントページ", ((FileItem) items.get(0)).getString("UTF-8"));
		assertEquals("overwrite", ((FileItem) items.get(1)).getFieldName());
		FileItem file = (FileItem) items.get(2);
		assertEquals("default.svg", file.getName());
		assertEquals("text/xml", file.getContentType());
		assertEquals(Arrays.toString(data), Arrays.toString(file.get()));
	}
}
