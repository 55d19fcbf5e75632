/*
 * JSP tag that, at its end tag, prints the date attribute as ISO date-time text using
 * DateUtils.formatISODateTime and the optional time zone.
 */
package cx.ath.kgslab.webutil.taglib;

import cx.ath.kgslab.util.DateUtils;

import java.io.IOException;
import java.util.Date;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.Tag;
import javax.servlet.jsp.tagext.TagSupport;

public class ISODateTimeTag extends TagSupport {
	Date value = null;
	Object timeZone = null;

	public int doEndTag() throws JspException {
		// A null value prints nothing, and the page still continues.
		if(value != null) {
			try {
				pageContext.getOut().print(DateUtils.formatISODateTime(value, timeZone));
			} catch(IOException e) {
				// Write failures are rethrown as JspException.
				throw new JspException(e);
			}
		}
		return Tag.EVAL_PAGE;
	}

	public void setValue(Date value) {
		this.value = value;
	}

	public void setTimeZone(Object timeZone) {
		this.timeZone = timeZone;
	}
}
