package cx.ath.kgslab.webutil;

/**
 * ユーザエージェントの判定を行うクラス。<br>
 * 現在はMSIE、Opera、Netscape4、Netscape6以降<br>
 * で判別するためのstatic finalな変数を用意しています。<br>
 */
public class UserAgentUtil {
	public static final int UA_Unknown = 0;
	public static final int UA_MSIE = 1;
	public static final int UA_Opera = 2;
	public static final int UA_OldNetscape = 3;
	public static final int UA_Mozilla = 4;

	/**
	 * UserAgent文字列から、ブラウザがどの種類
	 * であるかを判断する<br>
	 * static finalな変数が返されます。
	 */
	public static int checkUserAgent(String ua) {
		// Opera is tested first, so a string containing both Opera and MSIE yields UA_Opera.
		// A request without the header is of unknown type.
		if(ua == null) {
			return UA_Unknown;
		} else if(ua.indexOf("Opera") != -1) {
			return UA_Opera;
		} else if(ua.indexOf("MSIE") != -1) {
			return UA_MSIE;
		} else {
			int idx = ua.indexOf("Mozilla/");
			if(idx != -1 && ua.indexOf("compatible") == -1
					&& idx + 8 < ua.length() && Character.isDigit(ua.charAt(idx + 8))) {
				// Reads the single digit after "Mozilla/", so "Mozilla/4.7" gives 4 and counts as
				// old Netscape; without a digit there the type is unknown.
				int version = Integer.parseInt(
						ua.charAt(idx+8)+"");
				if(version < 5) {
					return UA_OldNetscape;
				} else {
					return UA_Mozilla;
				}
			}
		}
		return UA_Unknown;
	}
}
