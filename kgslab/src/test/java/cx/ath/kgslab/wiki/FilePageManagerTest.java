/*
 * Exercises FilePageManager against a real folder. Each test opens a fresh Spring context rooted
 * at a JUnit temporary folder and closes it afterwards. The tests cover storing and re-reading
 * pages, deleting and renaming with sub-pages, listing by modification time, attachments, tar.gz
 * backups and password checks. Upload stands in for the FormFile that Struts passes to attachFile.
 */
package cx.ath.kgslab.wiki;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import cx.ath.kgslab.bugtrack.xml.types.ResolutionType;
import cx.ath.kgslab.wiki.aop.pointcut.PageManagerFilter;
import cx.ath.kgslab.wiki.exception.AttachFileOutputException;
import cx.ath.kgslab.wiki.exception.AttachFileOverwriteException;
import cx.ath.kgslab.wiki.exception.AttachFileTooLargeException;
import cx.ath.kgslab.wiki.exception.PageAlreadyExistsException;
import cx.ath.kgslab.wiki.exception.PageNotFoundException;
import cx.ath.kgslab.wiki.exception.PathNotFoundException;
import cx.ath.kgslab.wiki.pageman.FilePageManager;
import cx.ath.kgslab.wiki.pages.Page;
import cx.ath.kgslab.wiki.struts.form.AttachFile;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.zip.GZIPInputStream;

import org.apache.commons.compress.tar.TarEntry;
import org.apache.commons.compress.tar.TarInputStream;
import org.apache.struts.upload.FormFile;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.springframework.web.context.support.XmlWebApplicationContext;

public class FilePageManagerTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	XmlWebApplicationContext context;
	FilePageManager manager;

	@Before
	public void setUp() {
		context = WikiContext.open(folder.getRoot());
		manager = (FilePageManager) context.getBean("pageManager");
	}

	@After
	public void tearDown() {
		context.close();
	}

	@Test
	public void pageSurvivesWriteAndReadFromFreshManager() throws Exception {
		Page page = WikiContext.page("日本語のページ", "*見出し\n本文 & <b>");
		page.addChild("子");
		page.setPassword("secret");
		page.setLocked(true);
		manager.putPage(page);
		manager.putPage(WikiContext.page("Parent", "p"));
		manager.putPage(WikiContext.page("Parent/Child", "c"));
		// Closing and reopening on the same folder makes the reads below go through a manager that
		// did not do the writes.
		tearDown();
		setUp();

		Page read = manager.getPage("日本語のページ");
		// Markup and & in the content must come back unchanged.
		assertEquals("*見出し\n本文 & <b>", read.getContent());
		assertEquals("日本語のページ", read.getTitle());
		// Wrapping the set in a HashSet compares contents whatever set type is read back.
		assertEquals(Collections.singleton("子"), new HashSet(read.getChild()));
		assertEquals("secret", read.getPassword());
		assertTrue(read.getLocked());
		assertTrue(read.getLastModified() != null);
		// A sub-page is stored as <title>.xml inside a folder named after its parent, under
		// WEB-INF/wiki.
		assertTrue(new File(folder.getRoot(), "WEB-INF/wiki/Parent/Child.xml").exists());
		assertEquals("Parent", manager.getPage("Parent/Child").getPath());
		assertTrue(manager.existsPage("Parent", "Child"));
		assertFalse(manager.existsPage("Parent", "Other"));
	}

	@Test
	public void deletePageRemovesSubPagesAttachmentsAndParentLink() throws Exception {
		Page parent = WikiContext.page("P", "");
		parent.addChild("A");
		manager.putPage(parent);
		Page a = WikiContext.page("P/A", "");
		a.addChild("B");
		manager.putPage(a);
		manager.putPage(WikiContext.page("P/A/B", ""));
		manager.attachFile("P/A", "f.txt", new Upload("f.txt", "x".getBytes()), false);

		// Deleting P/A must also remove its sub-page B, its attachments and the child entry in P.
		manager.deletePage("P/A");
		assertFalse(manager.existsPage("P/A"));
		assertFalse(manager.existsPage("P/A/B"));
		assertEquals(0, manager.getAttachFiles("P/A").length);
		assertFalse(manager.getPage("P").containChild("A"));
	}

	@Test
	public void renamePageMovesSubPages() throws Exception {
		Page a = WikiContext.page("A", "a");
		a.addChild("C");
		manager.putPage(a);
		manager.putPage(WikiContext.page("A/C", "c"));
		manager.attachFile("A", "a.txt", new Upload("a.txt", "a".getBytes()), false);
		manager.attachFile("A/C", "c.txt", new Upload("c.txt", "c".getBytes()), false);

		// Renaming moves the attachments of the page and its sub-page under the new name.
		manager.renamePage("A", "B");
		assertTrue(new File(folder.getRoot(), "upload/B/a.txt").exists());
		assertTrue(new File(folder.getRoot(), "upload/B/C/c.txt").exists());
		assertFalse(manager.existsPage("A"));
		assertFalse(manager.existsPage("A/C"));
		assertEquals("a", manager.getPage("B").getContent());
		assertTrue(manager.getPage("B").containChild("C"));
		assertEquals("c", manager.getPage("B/C").getContent());
		assertEquals("B", manager.getPage("B/C").getPath());

		manager.putPage(WikiContext.page("D", "d"));
		// Rename errors are checked in turn: a missing source, an existing target, and a target
		// whose parent X does not exist.
		try {
			manager.renamePage("A", "E");
			fail();
		} catch (PageNotFoundException e) {
		}
		try {
			manager.renamePage("B", "D");
			fail();
		} catch (PageAlreadyExistsException e) {
		}
		try {
			manager.renamePage("B", "X/B");
			fail();
		} catch (PathNotFoundException e) {
		}
		// Moving a sub-page must update both parents' child sets.
		manager.renamePage("B/C", "D/E");
		assertTrue(manager.getPage("D").containChild("E"));
		assertFalse(manager.getPage("B").containChild("C"));
	}

	@Test
	public void pageListsNewestFirst() throws Exception {
		for (int i = 0; i < 3; i++) {
			manager.putPage(WikiContext.page("Page" + i, ""));
			// Spacing the writes apart in time lets the expected newest-first order, Page2 then
			// Page1, be told apart.
			Thread.sleep(20);
		}
		assertEquals(3, manager.getPageList().size());
		List modified = manager.getModifiedPageList(2);
		assertEquals(2, modified.size());
		assertEquals("Page2", ((Page) modified.get(0)).getTitle());
		assertEquals("Page1", ((Page) modified.get(1)).getTitle());
	}

	@Test
	public void attachFileStoresRefusesListsAndRemoves() throws Exception {
		// An empty name keeps the upload's own name, so "hello" is stored as a.txt with 5 bytes.
		manager.attachFile("FrontPage", "", new Upload("a.txt", "hello".getBytes()), false);
		File stored = new File(folder.getRoot(), "upload/FrontPage/a.txt");
		assertEquals(5, stored.length());
		try {
			manager.attachFile("FrontPage", "a.txt", new Upload("x", "again".getBytes()), false);
			fail();
		} catch (AttachFileOverwriteException e) {
		}
		// With overwrite true the same name is replaced, so the length becomes 6, from "again!".
		manager.attachFile("FrontPage", "a.txt", new Upload("x", "again!".getBytes()), true);
		assertEquals(6, stored.length());
		try {
			// 10 * 1024 * 1024 = 10485760 bytes is expected to exceed the size limit.
			manager.attachFile("FrontPage", "big.bin", new Upload("big.bin", new byte[10 * 1024 * 1024]), false);
			fail();
		} catch (AttachFileTooLargeException e) {
		}
		try {
			// A name that climbs out of the page folder must be refused, with nothing written
			// under WEB-INF.
			manager.attachFile("FrontPage", "../../WEB-INF/x.xml", new Upload("x", "x".getBytes()), false);
			fail();
		} catch (AttachFileOutputException e) {
		}
		assertFalse(new File(folder.getRoot(), "WEB-INF/x.xml").exists());
		// A page name with ../ is accepted; the file must not land at WEB-INF/x.xml and must still
		// be listed under that page name.
		manager.attachFile("../WEB-INF", "x.xml", new Upload("x", "x".getBytes()), false);
		assertFalse(new File(folder.getRoot(), "WEB-INF/x.xml").exists());
		assertEquals(1, manager.getAttachFiles("../WEB-INF").length);
		manager.attachFile("FrontPage", "b.png", new Upload("b.png", "png".getBytes()), false);

		AttachFile[] files = manager.getAttachFiles("FrontPage");
		List names = new ArrayList();
		for (int i = 0; i < files.length; i++) {
			names.add(files[i].getName());
		}
		Collections.sort(names);
		assertEquals("[a.txt, b.png]", names.toString());

		manager.removeFile("FrontPage", new String[] {"a.txt"});
		assertEquals(1, manager.getAttachFiles("FrontPage").length);
		// An unknown page lists an empty array, not null.
		assertEquals(0, manager.getAttachFiles("Nothing").length);
	}

	@Test
	public void backupWritesPagesAndUploadsAsTarGz() throws Exception {
		manager.putPage(WikiContext.page("FrontPage", "front"));
		manager.putPage(WikiContext.page("FrontPage/Sub", "sub"));
		manager.attachFile("FrontPage", "a.txt", new Upload("a.txt", "hello".getBytes()), false);
		// the web app ships this folder
		new File(folder.getRoot(), "WEB-INF/backup").mkdirs();
		manager.backupPages();

		File[] backups = new File(folder.getRoot(), "WEB-INF/backup").listFiles();
		assertEquals(1, backups.length);
		// The expected name is the default prefix, an underscore, fourteen digits and the default
		// suffix.
		assertTrue(backups[0].getName().matches("backup_\\d{14}\\.tar\\.gz"));
		TarInputStream tar = new TarInputStream(new GZIPInputStream(new FileInputStream(backups[0])));
		List names = new ArrayList();
		for (TarEntry entry; (entry = tar.getNextEntry()) != null;) {
			names.add(entry.getName());
		}
		tar.close();
		// Sorting makes the check independent of the order in which entries were written; entry
		// names are relative to the root and start with a slash.
		Collections.sort(names);
		assertEquals("[/WEB-INF/wiki/FrontPage.xml, /WEB-INF/wiki/FrontPage/Sub.xml, /upload/FrontPage/a.txt]",
				names.toString());
	}

	@Test
	public void passwordChecks() throws Exception {
		Page page = WikiContext.page("Locked", "");
		page.setPassword("pw");
		page.setLocked(true);
		// With no master password, only the page's own password passes, and an unlocked page
		// accepts any lock password.
		assertFalse(manager.useMasterPassword());
		assertTrue(manager.checkPassword(page, "pw"));
		assertFalse(manager.checkPassword(page, "master"));
		assertFalse(manager.checkLockPassword(page, "wrong"));
		assertTrue(manager.checkLockPassword(page, "pw"));
		page.setLocked(false);
		assertTrue(manager.checkLockPassword(page, "wrong"));

		// Once a master password is set it passes too, but an empty password against an empty page
		// password is expected to fail.
		manager.getConfig().setMasterPassword("master");
		assertTrue(manager.useMasterPassword());
		assertTrue(manager.checkPassword(page, "master"));
		page.setPassword("");
		assertFalse(manager.checkPassword(page, ""));
	}

	@Test
	public void pageManagerFilterAndResolutionType() {
		PageManagerFilter filter = new PageManagerFilter();
		// The pointcut filter must accept FilePageManager and reject unrelated classes.
		assertTrue(filter.matches(FilePageManager.class));
		assertFalse(filter.matches(String.class));
		assertEquals(ResolutionType.WONTFIX, ResolutionType.valueOf("wontfix"));
		assertEquals(ResolutionType.WONTFIX_TYPE, ResolutionType.valueOf("wontfix").getType());
		assertEquals(7, Collections.list(ResolutionType.enumerate()).size());
		try {
			ResolutionType.valueOf("bogus");
			fail();
		} catch (IllegalArgumentException e) {
		}
	}

	/** An uploaded file as Struts hands it on. */
	static class Upload implements FormFile {
		/**
		 * Only the name and data are kept; the setters ignore their input.
		 */
		String name;
		byte[] data;

		Upload(String name, byte[] data) {
			this.name = name;
			this.data = data;
		}

		public String getContentType() {
			return "application/octet-stream";
		}

		public void setContentType(String type) {
		}

		public int getFileSize() {
			return data.length;
		}

		public void setFileSize(int size) {
		}

		public String getFileName() {
			return name;
		}

		public void setFileName(String name) {
		}

		public byte[] getFileData() {
			return data;
		}

		/**
		 * Each call returns a new stream over the same bytes, so the data can be read more than
		 * once.
		 */
		public InputStream getInputStream() {
			return new ByteArrayInputStream(data);
		}

		public void destroy() {
		}
	}
}
