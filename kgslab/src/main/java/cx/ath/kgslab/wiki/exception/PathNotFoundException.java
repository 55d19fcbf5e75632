/*
 * Signals a target whose parent path is missing, such as "X/B".
 */
package cx.ath.kgslab.wiki.exception;

public class PathNotFoundException extends Exception {
	public PathNotFoundException() {
	}
}
