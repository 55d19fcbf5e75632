/*
 * Builds the parameter map by splitting the raw query string on & and decoding each name and value
 * in the given encoding, instead of relying on the container's decoding.
 */
package cx.ath.kgslab.webutil;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.LinkedHashMap;
import java.util.StringTokenizer;

import javax.servlet.http.HttpServletRequest;

/**
 * Takes its parameters from the query string, decoded in the given encoding.
 */
public class EncodedRequestWrapper extends ReplaceRequestWrapper {

	public EncodedRequestWrapper(HttpServletRequest req, String enc)
	throws UnsupportedEncodingException {
		// Insertion order keeps names in first-seen order. For x=1&x=2&flag, x maps to 1 then 2,
		// and flag maps to an empty string. StringTokenizer skips empty tokens.
		super(req, new LinkedHashMap());
		String query = req.getQueryString();
		if(query != null) {
			StringTokenizer tokens = new StringTokenizer(query, "&");
			while(tokens.hasMoreTokens()) {
				String token = tokens.nextToken();
				int idx = token.indexOf('=');
				String name = URLDecoder.decode(idx < 0 ? token : token.substring(0, idx), enc);
				String[] values = (String[])paramMap.get(name);
				String[] added = new String[values == null ? 1 : values.length + 1];
				if(values != null) {
					System.arraycopy(values, 0, added, 0, values.length);
				}
				added[added.length - 1] = idx < 0 ? "" : URLDecoder.decode(token.substring(idx + 1), enc);
				paramMap.put(name, added);
			}
		}
	}

}
