/*
 * Base failure for attachment work; it can wrap a cause.
 */
package cx.ath.kgslab.wiki.exception;

public class AttachFileOutputException extends Exception {
	public AttachFileOutputException() {
	}

	public AttachFileOutputException(Throwable cause) {
		super(cause);
	}
}
