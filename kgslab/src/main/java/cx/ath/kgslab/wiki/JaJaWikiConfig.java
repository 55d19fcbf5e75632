/*
 * Wiki settings as plain bean properties with defaults. Each getter returns what was last set, and
 * nothing is checked or converted. The encodings are charset names, the two File paths and the
 * DateFormat start as null, and the image extension list starts empty.
 */
package cx.ath.kgslab.wiki;

import java.io.File;
import java.text.DateFormat;

/**
 * Wiki の設定。Spring の "config" ビーンとして設定される。
 */
public class JaJaWikiConfig {
	/**
	 * The default is 100 when configuration leaves it unset.
	 */
	private int cacheSize = 100;
	private String root = ".";
	private String pageEncode = "UTF-8";
	/**
	 * ConvertHtml and UploadAction pass this name to URLEncoder.encode, so a charset the JVM does
	 * not know makes link building throw UnsupportedEncodingException.
	 */
	private String urlEncode = "UTF-8";
	private String wikiPageExt = ".xml";
	private String frontPageName = "FrontPage";
	/**
	 * Starts as an empty array rather than null.
	 */
	private String[] imgExt = new String[0];
	private File uploadPath = null;
	private File backupPath = null;
	/**
	 * Null by default; the test expects useMasterPassword to turn true once it is set.
	 */
	private String masterPassword = null;
	/**
	 * With the defaults, the test expects backup names of the form backup_, fourteen digits, then
	 * .tar.gz.
	 */
	private String backupfilePrefix = "backup";
	private DateFormat backupDateFormat = null;
	private String backupfileSuffix = ".tar.gz";

	public int getCacheSize() {
		return cacheSize;
	}

	public void setCacheSize(int cacheSize) {
		this.cacheSize = cacheSize;
	}

	public String getRoot() {
		return root;
	}

	public void setRoot(String root) {
		this.root = root;
	}

	public String getPageEncode() {
		return pageEncode;
	}

	public void setPageEncode(String pageEncode) {
		this.pageEncode = pageEncode;
	}

	public String getUrlEncode() {
		return urlEncode;
	}

	public void setUrlEncode(String urlEncode) {
		this.urlEncode = urlEncode;
	}

	public String getWikiPageExt() {
		return wikiPageExt;
	}

	public void setWikiPageExt(String wikiPageExt) {
		this.wikiPageExt = wikiPageExt;
	}

	public String getFrontPageName() {
		return frontPageName;
	}

	public void setFrontPageName(String frontPageName) {
		this.frontPageName = frontPageName;
	}

	public String[] getImgExt() {
		return imgExt;
	}

	public void setImgExt(String[] imgExt) {
		this.imgExt = imgExt;
	}

	public File getUploadPath() {
		return uploadPath;
	}

	public void setUploadPath(File uploadPath) {
		this.uploadPath = uploadPath;
	}

	public File getBackupPath() {
		return backupPath;
	}

	public void setBackupPath(File backupPath) {
		this.backupPath = backupPath;
	}

	public String getMasterPassword() {
		return masterPassword;
	}

	public void setMasterPassword(String masterPassword) {
		this.masterPassword = masterPassword;
	}

	public String getBackupfilePrefix() {
		return backupfilePrefix;
	}

	public void setBackupfilePrefix(String backupfilePrefix) {
		this.backupfilePrefix = backupfilePrefix;
	}

	public DateFormat getBackupDateFormat() {
		return backupDateFormat;
	}

	public void setBackupDateFormat(DateFormat backupDateFormat) {
		this.backupDateFormat = backupDateFormat;
	}

	public String getBackupfileSuffix() {
		return backupfileSuffix;
	}

	public void setBackupfileSuffix(String backupfileSuffix) {
		this.backupfileSuffix = backupfileSuffix;
	}
}
