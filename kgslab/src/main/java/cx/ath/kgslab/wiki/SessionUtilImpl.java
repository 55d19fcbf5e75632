/*
 * Delegates both methods to the servlet response given at construction. A session ID is added only
 * when the container needs it, so each instance is tied to one response.
 */
package cx.ath.kgslab.wiki;

import javax.servlet.http.HttpServletResponse;

public class SessionUtilImpl implements SessionUtil {
	private HttpServletResponse response;

	public SessionUtilImpl(HttpServletResponse response) {
		this.response = response;
	}

	public String encodeURL(String url) {
		return response.encodeURL(url);
	}

	public String encodeRedirectURL(String url) {
		return response.encodeRedirectURL(url);
	}
}
