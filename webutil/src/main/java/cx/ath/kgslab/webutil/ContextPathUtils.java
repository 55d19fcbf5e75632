/*
 * Builds a request's base path: the servlet context path, followed by the prefix of the Struts
 * module config stored in the request, if there is one.
 */
package cx.ath.kgslab.webutil;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.config.ModuleConfig;

public class ContextPathUtils {

	public static String getPath(HttpServletRequest request) {
		ModuleConfig moduleConfig =
				(ModuleConfig) request.getAttribute("org.apache.struts.action.MODULE");

		StringBuffer value = new StringBuffer(request.getContextPath());

		// With context "/app" and module prefix "/admin" the result is "/app/admin". Without the
		// attribute it is just "/app".
		if (moduleConfig != null) {
			value.append(moduleConfig.getPrefix());
		}

		return value.toString();
	}

}
