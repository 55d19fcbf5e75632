/*
 * Checked failure while reading a page; it always wraps a cause.
 */
package cx.ath.kgslab.wiki.exception;

public class PageReadException extends Exception {
	public PageReadException(String message, Throwable cause) {
		super(message, cause);
	}

	public PageReadException(Throwable cause) {
		super(cause);
	}
}
