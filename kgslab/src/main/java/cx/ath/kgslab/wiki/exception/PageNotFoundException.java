/*
 * Signals that a source page is missing, as when renaming an absent page.
 */
package cx.ath.kgslab.wiki.exception;

public class PageNotFoundException extends Exception {
	public PageNotFoundException() {
	}
}
