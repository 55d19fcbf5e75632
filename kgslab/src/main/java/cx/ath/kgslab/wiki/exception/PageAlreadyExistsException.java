/*
 * Signals a rename onto a page that already exists.
 */
package cx.ath.kgslab.wiki.exception;

public class PageAlreadyExistsException extends Exception {
	public PageAlreadyExistsException() {
	}
}
