package cx.ath.kgslab.webutil;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

/**
 * Takes its parameters from the query string, decoded in the given encoding.
 */
public class EncodedRequestWrapper extends HttpServletRequestWrapper {

	Map paramMap = new LinkedHashMap();

	public EncodedRequestWrapper(HttpServletRequest req, String enc)
	throws UnsupportedEncodingException {
		super(req);
		Map lists = new LinkedHashMap();
		String query = req.getQueryString();
		if(query != null) {
			StringTokenizer tokens = new StringTokenizer(query, "&");
			while(tokens.hasMoreTokens()) {
				String token = tokens.nextToken();
				int idx = token.indexOf('=');
				String name = URLDecoder.decode(idx < 0 ? token : token.substring(0, idx), enc);
				String value = idx < 0 ? "" : URLDecoder.decode(token.substring(idx + 1), enc);
				List values = (List)lists.get(name);
				if(values == null) {
					values = new ArrayList();
					lists.put(name, values);
				}
				values.add(value);
			}
		}
		for(Iterator ite = lists.keySet().iterator(); ite.hasNext();) {
			String name = (String)ite.next();
			List values = (List)lists.get(name);
			paramMap.put(name, values.toArray(new String[values.size()]));
		}
	}

	public String getParameter(String key) {
		String[] values = getParameterValues(key);
		return values == null ? null : values[0];
	}

	public Map getParameterMap() {
		return Collections.unmodifiableMap(paramMap);
	}

	public Enumeration getParameterNames() {
		return Collections.enumeration(paramMap.keySet());
	}

	public String[] getParameterValues(String key) {
		return (String[])paramMap.get(key);
	}

}
