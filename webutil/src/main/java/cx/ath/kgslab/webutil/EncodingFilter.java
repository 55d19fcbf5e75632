/*
 * Servlet filter that sets the character encoding for request parameters before passing the
 * request down the chain. GET requests are wrapped in EncodedRequestWrapper with that encoding,
 * because setCharacterEncoding covers the request body, not the query string. Other requests get
 * the encoding set directly.
 */
package cx.ath.kgslab.webutil;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;

public class EncodingFilter implements Filter {

	/**
	 * Kept when the "encoding" init parameter is missing or empty.
	 */
	String enc = "utf-8";

	public void init(FilterConfig config) throws ServletException {
		String tmp = config.getInitParameter("encoding");
		if((tmp != null) && (tmp.length() > 0)) {
			enc = tmp;
		}
	}

	public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
	throws IOException, ServletException {
		ServletRequest req = request;

		if((request instanceof HttpServletRequest)
			&& "GET".equalsIgnoreCase(((HttpServletRequest)request).getMethod())){
			req = new EncodedRequestWrapper((HttpServletRequest)request, enc);
		} else {
			// This only takes effect if no parameter has been read yet.
			req.setCharacterEncoding(enc);
		}

		chain.doFilter(req, response);
	}

	public void destroy() {
	}

}
