package cx.ath.kgslab.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class DateUtils {

	/**
	 * Formats the date as ISO 8601 with its offset, such as 2026-12-12T21:05:09+09:00.
	 * timeZone may be a TimeZone or a zone id; null means the default zone.
	 */
	public static String formatISODateTime(Date date, Object timeZone) {
		// XXX writes the offset as +09:00, and as Z when the offset is zero.
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX");
		if(timeZone instanceof TimeZone) {
			format.setTimeZone((TimeZone)timeZone);
		} else if(timeZone != null) {
			// Any other object is used by its string as a zone id, and an unknown id gives GMT.
			format.setTimeZone(TimeZone.getTimeZone(timeZone.toString()));
		}
		return format.format(date);
	}

}
