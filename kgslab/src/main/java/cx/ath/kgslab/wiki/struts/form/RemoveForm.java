/*
 * Holds a page and the attachment names to delete, in the same shape as removeFile's arguments.
 */
package cx.ath.kgslab.wiki.struts.form;

import org.apache.struts.action.ActionForm;

public class RemoveForm extends ActionForm {
	private String page = null;
	private String[] delete = null;

	public String getPage() {
		return page;
	}

	public void setPage(String page) {
		this.page = page;
	}

	public String[] getDelete() {
		return delete;
	}

	public void setDelete(String[] delete) {
		this.delete = delete;
	}
}
