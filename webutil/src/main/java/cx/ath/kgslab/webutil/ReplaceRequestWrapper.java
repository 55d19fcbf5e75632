/*
 * Request wrapper that serves parameters from a supplied map of names to String arrays instead of
 * the wrapped request. If the map is null, every parameter call goes to the original request. For
 * keys missing from the map, getParameter and getParameterValues fall back to the original.
 * getParameterMap and getParameterNames expose only the map.
 */
package cx.ath.kgslab.webutil;

import java.util.Enumeration;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

import org.apache.commons.collections.iterators.IteratorEnumeration;

public class ReplaceRequestWrapper extends HttpServletRequestWrapper {

	Map paramMap = null;

	public ReplaceRequestWrapper(HttpServletRequest req, Map map) {
		super(req);
		paramMap = map;
	}

	public String getParameter(String key) {
		if( (paramMap != null) && (paramMap.containsKey(key)) ) {
			// Returns the first entry of the map's array for this key.
			return getParameterValues(key)[0];
		}
		return super.getParameter(key);
	}

	public Map getParameterMap() {
		if(paramMap == null) {
			return super.getParameterMap();
		}
		return paramMap;
	}

	public Enumeration getParameterNames() {
		if(paramMap == null) {
			return super.getParameterNames();
		}
		return new IteratorEnumeration(paramMap.keySet().iterator());
	}

	public String[] getParameterValues(String key) {
		if( (paramMap != null) && (paramMap.containsKey(key)) ) {
			// Each value in the map must be a String array for this cast.
			return (String[])paramMap.get(key);
		}
		return super.getParameterValues(key);
	}

}
