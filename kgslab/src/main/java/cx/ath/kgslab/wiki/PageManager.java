/*
 * Defines page storage as used by plugins, tags and actions: existence checks by full path or by
 * parent plus name, reading and writing Page objects, path encoding, attachments and backups. Each
 * method reports failure through a checked exception: reads throw PageReadException, writes throw
 * PageWriteException and attachment work throws AttachFileOutputException.
 */
package cx.ath.kgslab.wiki;

import cx.ath.kgslab.wiki.exception.AttachFileOutputException;
import cx.ath.kgslab.wiki.exception.PageReadException;
import cx.ath.kgslab.wiki.exception.PageWriteException;
import cx.ath.kgslab.wiki.pages.Page;
import cx.ath.kgslab.wiki.struts.form.AttachFile;

import java.io.UnsupportedEncodingException;

import org.apache.struts.upload.FormFile;

/**
 * プラグイン・タグ・アクションから使われるページ管理。
 */
public interface PageManager {
	public boolean existsPage(String path) throws PageReadException;

	/**
	 * The test expects existsPage("Parent", "Child") to be true after "Parent/Child" is stored.
	 */
	public boolean existsPage(String parent, String page) throws PageReadException;

	public Page getPage(String path) throws PageReadException;

	public void putPage(Page page) throws PageWriteException;

	public void putPage(Page page, boolean modified) throws PageWriteException;

	public String encodePath(String path) throws UnsupportedEncodingException;

	public AttachFile[] getAttachFiles(String page) throws AttachFileOutputException;

	/**
	 * The test expects an existing name with overwrite false to fail with
	 * AttachFileOverwriteException.
	 */
	public void attachFile(String page, String name, FormFile uploadFile, boolean overwrite)
		throws AttachFileOutputException;

	public void removeFile(String page, String[] files) throws AttachFileOutputException;

	public void backupPages() throws PageReadException, PageWriteException;
}
