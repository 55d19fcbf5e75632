/*
 * Carries a page name and its attachment list for display. The list defaults to empty, so a page
 * with no files needs no null check.
 */
package cx.ath.kgslab.wiki.struts.form;

import org.apache.struts.action.ActionForm;

public class AttachForm extends ActionForm {
	private String page = null;
	private AttachFile[] attachFiles = new AttachFile[0];

	public String getPage() {
		return page;
	}

	public void setPage(String page) {
		this.page = page;
	}

	public AttachFile[] getAttachFiles() {
		return attachFiles;
	}

	public void setAttachFiles(AttachFile[] attachFiles) {
		this.attachFiles = attachFiles;
	}
}
