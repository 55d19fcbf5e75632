/*
 * Wraps one File and reads its name, size and time from disk on each call; a missing file gives
 * size 0 and time 0.
 */
package cx.ath.kgslab.wiki.struts.form;

import java.io.File;
import java.util.Date;

/**
 * 添付ファイル一覧の一行。
 */
public class AttachFile {
	private File file;

	public AttachFile(File file) {
		this.file = file;
	}

	public String getName() {
		return file.getName();
	}

	public long getSize() {
		return file.length();
	}

	public Date getDate() {
		return new Date(file.lastModified());
	}
}
