/*
 * Refuses an upload for its size; a 10 MiB test file triggers it.
 */
package cx.ath.kgslab.wiki.exception;

public class AttachFileTooLargeException extends AttachFileOutputException {
	public AttachFileTooLargeException() {
	}
}
