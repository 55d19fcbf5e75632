/*
 * Checked plugin failure; ConvertHtml shows its message, HTML-escaped, in an errormsg span instead
 * of the plugin output.
 */
package cx.ath.kgslab.wiki.plugin.exception;

public class PluginException extends Exception {
	public PluginException(String message) {
		super(message);
	}

	public PluginException(String message, Throwable cause) {
		super(message, cause);
	}

	public PluginException(Throwable cause) {
		super(cause);
	}
}
