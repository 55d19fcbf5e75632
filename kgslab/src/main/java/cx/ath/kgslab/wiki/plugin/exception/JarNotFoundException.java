/*
 * A PluginException subtype that always takes a message, with or without a cause.
 */
package cx.ath.kgslab.wiki.plugin.exception;

public class JarNotFoundException extends PluginException {
	public JarNotFoundException(String message) {
		super(message);
	}

	public JarNotFoundException(String message, Throwable cause) {
		super(message, cause);
	}
}
