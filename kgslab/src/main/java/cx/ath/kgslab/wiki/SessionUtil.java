package cx.ath.kgslab.wiki;

/**
 * URL にセッション ID を付加する。
 */
public interface SessionUtil {
	/**
	 * The servlet container adds the session ID only when it needs to.
	 */
	public String encodeURL(String url);

	public String encodeRedirectURL(String url);
}
