/*
 * Gives a bare change signal; which page changed is not passed on.
 */
package cx.ath.kgslab.wiki;

/**
 * ページが変更されたときに通知を受ける。
 */
public interface PageChangeListener {
	public void modified();
}
