/*
 * Multipart form for UploadAction: the target page, the name to store under, the uploaded FormFile
 * and the overwrite flag. These pass straight to PageManager.attachFile. The tests expect an empty
 * name to keep the upload's own file name, and overwrite starts false.
 */
package cx.ath.kgslab.wiki.struts.form;

import org.apache.struts.action.ActionForm;
import org.apache.struts.upload.FormFile;

public class UploadForm extends ActionForm {
	private String page = null;
	private String name = null;
	private FormFile file = null;
	private boolean overwrite = false;

	public String getPage() {
		return page;
	}

	public void setPage(String page) {
		this.page = page;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public FormFile getFile() {
		return file;
	}

	public void setFile(FormFile file) {
		this.file = file;
	}

	public boolean getOverwrite() {
		return overwrite;
	}

	public void setOverwrite(boolean overwrite) {
		this.overwrite = overwrite;
	}
}
