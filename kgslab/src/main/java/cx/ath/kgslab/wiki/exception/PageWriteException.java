/*
 * Checked failure while writing a page; it always wraps a cause.
 */
package cx.ath.kgslab.wiki.exception;

public class PageWriteException extends Exception {
	public PageWriteException(String message, Throwable cause) {
		super(message, cause);
	}

	public PageWriteException(Throwable cause) {
		super(cause);
	}
}
