/*
 * A stored page record: path, title, wiki content, password and lock flag, modification time,
 * converted HTML and the titles of child pages. unmarshal builds a Page from XML through Castor's
 * Unmarshaller, which fills the record through its setters. Child titles live in a TreeSet, so
 * they stay sorted and unique. addChild, removeChild and containChild work on that set directly,
 * and getChild returns it live.
 */
package cx.ath.kgslab.wiki.pages;

import java.io.Reader;
import java.io.Serializable;
import java.util.Date;
import java.util.Set;
import java.util.TreeSet;

import org.exolab.castor.xml.MarshalException;
import org.exolab.castor.xml.Unmarshaller;
import org.exolab.castor.xml.ValidationException;

/**
 * 保存されるページ。Castor によって XML に変換される。
 */
public class Page implements Serializable {
	/**
	 * Holds the parent path only; in the test, "Parent/Child" has the path "Parent" and the title
	 * "Child".
	 */
	private String path = "";
	private String title = "";
	private String content = "";
	private String password = "";
	private boolean locked = false;
	/**
	 * Null until set; the test expects it to be filled after storing.
	 */
	private Date lastModified = null;
	private String convertedPage = "";
	/** 子ページのタイトル */
	private Set child = new TreeSet();

	/**
	 * Malformed or invalid XML surfaces as MarshalException or ValidationException.
	 */
	public static Page unmarshal(Reader reader) throws MarshalException, ValidationException {
		return (Page) Unmarshaller.unmarshal(Page.class, reader);
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public boolean getLocked() {
		return locked;
	}

	public void setLocked(boolean locked) {
		this.locked = locked;
	}

	public Date getLastModified() {
		return lastModified;
	}

	public void setLastModified(Date lastModified) {
		this.lastModified = lastModified;
	}

	public String getConvertedPage() {
		return convertedPage;
	}

	public void setConvertedPage(String convertedPage) {
		this.convertedPage = convertedPage;
	}

	/**
	 * Returns the live set, so changes to it alter this page.
	 */
	public Set getChild() {
		return child;
	}

	public void setChild(Set child) {
		this.child = child;
	}

	public void addChild(String title) {
		child.add(title);
	}

	public void removeChild(String title) {
		child.remove(title);
	}

	public boolean containChild(String title) {
		return child.contains(title);
	}
}
