/*
 * Raised when an attachment name exists and overwrite is false.
 */
package cx.ath.kgslab.wiki.exception;

public class AttachFileOverwriteException extends AttachFileOutputException {
	public AttachFileOverwriteException() {
	}
}
