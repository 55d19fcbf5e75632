/*
 * Keeps wiki pages in a storage that subclasses supply through readPage, writePage, removePage and
 * backupPages, with an in-memory cache named "Pages" in front of it. The cache is keyed by each
 * page's full path, which is its parent path joined with its title. Deleting and renaming walk the
 * child-title sets of pages recursively, keeping parent child lists, cache entries, storage and
 * per-page attachment folders under the upload path in step. Spring must inject config and
 * cacheManager before afterPropertiesSet creates the cache, and the page methods depend on that
 * cache. The page-changing public methods are synchronized on the manager and notify registered
 * listeners after each change.
 */
package cx.ath.kgslab.wiki;

import cx.ath.kgslab.wiki.exception.AttachFileOutputException;
import cx.ath.kgslab.wiki.exception.AttachFileOverwriteException;
import cx.ath.kgslab.wiki.exception.AttachFileTooLargeException;
import cx.ath.kgslab.wiki.exception.PageAlreadyExistsException;
import cx.ath.kgslab.wiki.exception.PageNotFoundException;
import cx.ath.kgslab.wiki.exception.PageReadException;
import cx.ath.kgslab.wiki.exception.PageWriteException;
import cx.ath.kgslab.wiki.exception.PathNotFoundException;
import cx.ath.kgslab.wiki.pages.Page;
import cx.ath.kgslab.wiki.struts.form.AttachFile;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.TreeSet;

import net.sf.ehcache.Cache;
import net.sf.ehcache.CacheException;
import net.sf.ehcache.CacheManager;
import net.sf.ehcache.Element;

import org.apache.struts.upload.FormFile;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;

public abstract class AbstractPageManager
	implements ApplicationContextAware, InitializingBean, PageManager{

	/**
	 * Listeners receive modified() calls from firePageChanged in the order they were added.
	 */
	private List pageChangeListeners = new ArrayList( 5 );

	protected ApplicationContext context = null;
	protected JaJaWikiConfig config = null;
	private CacheManager cacheManager = null;

	public void setApplicationContext( ApplicationContext context ){
		this.context = context;
	}
	/**
	 * Runs after Spring has set the properties, so config and cacheManager must already be
	 * present. The cache is memory-only, with no disk overflow, and holds up to getCacheSize()
	 * pages. A CacheException becomes an Error so that context startup fails, rather than leaving
	 * getPage without a cache. Subclass setup goes in init(), which runs after the cache exists.
	 */
	public final void afterPropertiesSet() throws Exception {
		try{
			Cache cache = new Cache( "Pages", this.config.getCacheSize(),
					 false, false, 0, 0 );
			this.cacheManager.addCache( cache );
		}catch( CacheException e ){
			throw new Error( e );
		}
		init();
	}


	//オーバーライド用
	public void init() throws Exception {
	}
	protected abstract Page readPage( String path )
		throws PageReadException;
	protected abstract void writePage( Page page )
		throws PageWriteException;
	public final boolean existsPage( String parent, String page )
					throws PageReadException {
		return existsPage( concatPath( parent, page ) );
	}
	public final void backupPages()
		throws PageReadException, PageWriteException {
		File path = this.config.getBackupPath();
		backupPages( path );
	}
	protected abstract void backupPages( File path )
		throws PageWriteException;
	protected abstract void removePage( String path )
		throws PageWriteException;


	/**
	 * Returns the cached page when there is one; on a miss it reads the page through readPage.
	 * This method does not store the read result in the cache itself.
	 */
	public final synchronized Page getPage( String path )
		throws PageReadException {

		Cache cache = this.cacheManager.getCache( "Pages" );
		Page result = null;
		try {
			Element element = cache.get( path );

			if( element != null ){
				result = (Page)element.getValue();
			}
		}catch( CacheException e ){
			throw new PageReadException( "キャッシュの例外", e );
		}

		if( result == null ){
			result = readPage( path );
		}
		return result;
	}
	public final synchronized void putPage( Page page )
		throws PageWriteException{
		putPage( page, true );
	}
	/**
	 * With modified set to true, the page gets the current time and listeners are notified before
	 * it is cached under its full path and written. Callers that only update a parent's child list
	 * pass false, so the parent's timestamp stays the same and no event fires.
	 */
	public final synchronized void putPage( Page page, boolean modified )
		throws PageWriteException {
		if( modified ){
			page.setLastModified( new Date() );
			firePageChanged();
		}
		Cache cache = this.cacheManager.getCache( "Pages" );
		cache.put( new Element( getFullPath( page ), page ) );
		writePage( page );
	}
	public final synchronized void deletePage( String path )
		throws PageWriteException {
		try {
			deletePage( getPage( path ) );
		}catch( PageReadException e ){
			throw new PageWriteException( e );
		}
	}
	/**
	 * page.getPath() is the parent's full path. For path "a/b" and title "c", the title "c" is
	 * removed from page "a/b", and then "a/b/c" and everything under it is deleted. Listeners are
	 * notified once for the whole subtree.
	 */
	public final synchronized void deletePage( Page page )
		throws PageWriteException {
		try {
			String path = page.getPath();
			if( path != null && path.length() > 0 ){
				if( existsPage( path ) ){
					Page parent = getPage( path );
					parent.removeChild( page.getTitle() );
					putPage( parent, false );
				}
			}
			deletePath( page );
			firePageChanged();
		}catch( PageReadException e ){
			throw new PageWriteException( e );
		}catch( AttachFileOutputException e ){
			throw new PageWriteException( e );
		}
	}
	/**
	 * Works depth-first: each child, found by joining this page's full name with the child's
	 * title, is removed before the page itself. For every page, the cache entry, the stored page
	 * and its attachment folder are removed in that order.
	 */
	private void deletePath( Page page )
		throws PageWriteException, PageReadException,
				AttachFileOutputException {
		String name = getFullPath( page );
		Set set = page.getChild();
		if( set != null ){
			for( Iterator ite = set.iterator(); ite.hasNext(); ){
				String childName = (String)ite.next();
				Page child = getPage( concatPath( name, childName ) );
				if( child != null ){
					deletePath( child );
				}
			}
		}
		Cache cache = this.cacheManager.getCache( "Pages" );
		cache.remove( name );
		removePage( name );
		removeFile( name );
	}
	/**
	 * The source must exist and the destination must not; otherwise nothing is changed. The title
	 * is then taken off the old parent and added to the new one. The new parent must already exist
	 * unless the new path is empty or ".". The subtree itself is moved in changePath.
	 */
	public final synchronized void renamePage( String srcPageName,
			String dstPageName )
		throws PageReadException, PageWriteException,
				PageNotFoundException, PageAlreadyExistsException,
				PathNotFoundException {
		Page src = null;
		if( existsPage( srcPageName ) ){
			src = getPage( srcPageName );
		}else{
			throw new PageNotFoundException();
		}
		if( existsPage( dstPageName ) ){
			throw new PageAlreadyExistsException();
		}
		// dst only carries the parsed path and title; for example, "x/y/z" gives path "x/y" and
		// title "z".
		Page dst = new Page();
		//ページ名からパス名とページ名を取り出す
		parsePagePath( dstPageName, dst );
		//元のパス名に自分のページ名を削除
		String srcPath = src.getPath();
		// A top-level page has an empty path and no parent page to update.
		if( srcPath != null && srcPath.length() > 0 && ! ".".equals( srcPath )
			&& existsPage( srcPath ) ){
			Page parent = getPage( srcPath );
			parent.removeChild( src.getTitle() );
			putPage( parent, false );
		}
		String dstPath = dst.getPath();
		if( dstPath != null && dstPath.length() > 0 && ! ".".equals( dstPath ) ){
			//既存のパスのはず
			if( existsPage( dstPath ) ){
				Page parent = getPage( dstPath );
				parent.addChild( dst.getTitle() );
				putPage( parent, false );
			}else{
				throw new PathNotFoundException();
			}
		}

		//changePathでは処理しない。変更があれば子コレクションにadd,removeChildを
		//していることが前提のはず。
		changePath( src, srcPageName, dstPath, dst.getTitle() );
		firePageChanged();
	}
	/**
	 * srcPath is the page's current full path, dstPath its new parent and dstTitle its new title.
	 * Each child recurses with its own full path as srcPath and the new full path
	 * "dstPath/dstTitle" as its parent, keeping its own title.
	 */
	private void changePath( Page src, String srcPath,
			String dstPath, String dstTitle )
		throws PageReadException, PageWriteException {
		//1. srcPathから＜srcPath/srcTitle＞の下にぶら下がるページがあるかどうかの取得
		//2. dstPathから＜dstPath/dstTitle＞の下にpathを書き換えてぶら下げる
		//3. 1で取得したpathに対して子コレクション全部に1からやり直し

		//子ページのリネーム。子のdeletePageがキャッシュ上の自身の子コレクションを変えるので、複製を読む
		Set children = new TreeSet( src.getChild() );
		for( Iterator ite = children.iterator(); ite.hasNext(); ){
			String childPath = concatPath( srcPath, (String)ite.next() );
			Page child = getPage( childPath );
			changePath( child, childPath,
					concatPath( dstPath, dstTitle ),
					child.getTitle() );
		}
		//子も親も書き換え終わったので、自身をリネーム
		//一時的にpathを変えてからdeleteしないとパスが間違う
		//dstPathなどはrenamePageにて親のadd,removeChildをしていることが前提
		//添付ファイルはdeletePageで消えないよう、先に新しい名前のフォルダへ移す
		try {
			// Moves only regular files, and creates the target folder only when there is a file to
			// move. For example, renaming "a/b" to "x/b" moves files from the encoded folder "a/b"
			// to "x/b" under the upload path. When the old folder is missing, listFiles returns
			// null, which the loop condition treats as no files.
			File[] files = new File( this.config.getUploadPath(), encodePath( srcPath ) ).listFiles();
			File dir = new File( this.config.getUploadPath(), encodePath( concatPath( dstPath, dstTitle ) ) );
			for( int c = 0; files != null && c < files.length; c++ ){
				if( files[c].isFile() ){
					dir.mkdirs();
					files[c].renameTo( new File( dir, files[c].getName() ) );
				}
			}
		}catch( UnsupportedEncodingException e ){
			throw new PageWriteException( e );
		}
		// Removes the cache entry, the stored page and the parent link under the old path and
		// title.
		deletePage( src );

		//上の子供が全て書き換え終わった後に、自身をリネーム
		src.setPath( dstPath );
		src.setTitle( dstTitle );
		// Restores the copy taken before the loop, so the moved page lists the same child titles
		// it had before. Titles do not change in a move.
		src.setChild( children );

		//putPageのキーがpathなので、最後に追加し直す
		putPage( src );
	}
	/**
	 * The target file is dir/name, where name falls back to the uploaded file's name. A name whose
	 * canonical path leaves the page's folder, such as "../x", is rejected as
	 * FileNotFoundException and surfaces as AttachFileOutputException.
	 */
	public final synchronized void attachFile( String page, String name,
			FormFile uploadFile, boolean overwrite )
			throws AttachFileOutputException {
		try {
			File dir = new File( this.config.getUploadPath(), encodePath( page ) );
			if( ! dir.exists() ){
				dir.mkdirs();
			}
			if( name == null || name.length() <= 0 ){
				name = uploadFile.getFileName();
			}
			File file = new File( dir, name );
			if( ! isInsideDirectory( dir, file ) ){
				throw new FileNotFoundException( name );
			}
			if( ! overwrite && file.exists() ){
				throw new AttachFileOverwriteException();
			}
			// The limit is 10 × 1024 × 1024 = 10485760 bytes, and a file of exactly that size is
			// refused as well.
			if( uploadFile.getFileSize() >= 1024 * 1024 * 10 ){
				throw new AttachFileTooLargeException();
			}
			// Copies in 8 KiB blocks. Both streams are closed in the finally block even when
			// writing fails.
			InputStream stream    = uploadFile.getInputStream();
			int         bytesRead = 0;
			byte[]      buffer    = new byte[ 8192 ];
			FileOutputStream fs = null;
			try {
				fs = new FileOutputStream( file );
				while( ( bytesRead = stream.read( buffer, 0, buffer.length ) ) != -1 ){
					fs.write( buffer, 0, bytesRead );
				}
			}finally{
				if( fs != null ){
					fs.close();
				}
				stream.close();
			}
		}catch( UnsupportedEncodingException e ){
			throw new AttachFileOutputException( e );
		}catch( FileNotFoundException e ){
			throw new AttachFileOutputException( e );
		}catch( IOException e ){
			throw new AttachFileOutputException( e );
		}
	}
	/**
	 * Skips names that resolve outside the page's folder; a null array does nothing.
	 */
	public void removeFile( String page, String[] files )
			throws AttachFileOutputException {
		if( files != null ){
			try {
				File dir = new File( this.config.getUploadPath(), encodePath( page ) );
				for( int c = 0; c < files.length; c++ ){
					File file = new File( dir, files[c] );
					if( isInsideDirectory( dir, file ) ){
						file.delete();
					}
				}
			}catch( UnsupportedEncodingException e ){
				throw new AttachFileOutputException( e );
			}catch( IOException e ){
				throw new AttachFileOutputException( e );
			}
		}
	}
	/**
	 * Canonical paths resolve ".." and symbolic links before the comparison. The separator is
	 * appended so that a sibling such as "/up/ab/x" does not match folder "/up/a" by prefix, and
	 * the folder "/up/a" itself does not count as inside.
	 */
	private static boolean isInsideDirectory( File dir, File file )
			throws IOException {
		String dirPath = dir.getCanonicalPath();
		if( ! dirPath.endsWith( File.separator ) ){
			dirPath = dirPath + File.separator;
		}
		return file.getCanonicalPath().startsWith( dirPath );
	}
	/**
	 * Never returns null: a missing or empty folder gives an empty array.
	 */
	public AttachFile[] getAttachFiles( String page )
			throws AttachFileOutputException {
		try {
			File dir = new File( this.config.getUploadPath(), encodePath( page ) );
			File[] files = dir.listFiles();
			AttachFile[] attachFiles = null;
			if( files != null && files.length > 0 ){
				attachFiles = new AttachFile[files.length];
				for( int c = 0; c < files.length; c++ ){
					attachFiles[c] = new AttachFile( files[c] );
				}
			}else{
				attachFiles = new AttachFile[0];
			}
			return attachFiles;
		}catch( UnsupportedEncodingException e ){
			throw new AttachFileOutputException( e );
		}
	}
	/**
	 * Deletes each entry the page's folder lists. When the folder does not exist, list() returns
	 * null and removeFile does nothing.
	 */
	public void removeFile( String page )
			throws AttachFileOutputException {
		try {
			File dir = new File( this.config.getUploadPath(), encodePath( page ) );
			removeFile( page, dir.list() );
		}catch( UnsupportedEncodingException e ){
			throw new AttachFileOutputException( e );
		}
	}


	public final boolean useMasterPassword(){
		if( this.config.getMasterPassword() != null
				&& this.config.getMasterPassword().length() > 0 ){
			return true;
		}
		return false;
	}
	public final boolean checkPassword( String path, String inputPassword )
		throws PageReadException {
		return checkPassword( getPage( path ), inputPassword );
	}
	/**
	 * When a master password is set, it opens every page. Otherwise the input must equal a
	 * non-empty page password, so a page with no password never matches.
	 */
	public final boolean checkPassword( Page page, String inputPassword ){
		if( useMasterPassword() &&
				this.config.getMasterPassword().equals( inputPassword ) ){
			return true;
		}
		String pagePassword = page.getPassword();
		if( pagePassword != null && pagePassword.length() > 0 &&
				pagePassword.equals( inputPassword ) ){
			return true;
		}
		return false;
	}
	/**
	 * Pages that are not locked pass with any password.
	 */
	public final boolean checkLockPassword( Page page, String inputPassword ){
		if( page.getLocked() ){
			if( ! checkPassword( page, inputPassword ) ){
				return false;
			}
		}
		return true;
	}
	/**
	 * URL-encodes the trimmed name with the configured charset and then drops every '%', leaving a
	 * name that works as a single folder. For example, "a/b" becomes "a%2Fb" and then "a2Fb", and
	 * "a b" becomes "a+b". A null page leaves result unchanged.
	 */
	public StringBuffer encode( String page, StringBuffer result )
					throws UnsupportedEncodingException {
		if( page != null ){
			page = page.trim();
			page = URLEncoder.encode( page, this.config.getPageEncode() );
			//"."と".."は親のフォルダを指すので、ドットも符号化してフォルダの中に留める
			if( ".".equals( page ) || "..".equals( page ) ){
				// "." becomes "%2E" and then "2E"; ".." becomes "2E2E".
				page = page.replace( ".", "%2E" );
			}
			StringTokenizer tokens = new StringTokenizer( page, "%" );
			while( tokens.hasMoreTokens() ){
				result.append( tokens.nextToken() );
			}
			return result;
		}
		return result;
	}
	public StringBuffer encodePath( String path, StringBuffer result )
			throws UnsupportedEncodingException {
		if( path != null ){
			path = path.trim();
			// StringTokenizer skips empty segments, so "/a//b/" encodes as "a/b". The '/'
			// separators between segments are kept, unlike a '/' inside a segment passed to
			// encode.
			StringTokenizer tokens = new StringTokenizer( path, "/" );
			while( tokens.hasMoreTokens() ){
				encode( tokens.nextToken(), result );
				if( tokens.hasMoreTokens() ){
					result.append( '/' );
				}
			}
			return result;
		}
		return result;
	}
	public String encode( String page )
			throws UnsupportedEncodingException {
		StringBuffer result = new StringBuffer();
		return encode( page, result ).toString();
	}
	public String encodePath( String page )
			throws UnsupportedEncodingException {
		StringBuffer result = new StringBuffer();
		return encodePath( page, result ).toString();
	}
	/**
	 * A null or empty path adds no prefix, so the result equals encodePath(page).
	 */
	public String encodePath( String path, String page )
			throws UnsupportedEncodingException {
		StringBuffer result = new StringBuffer();
		if( path != null && path.length() > 0 ){
			encodePath( path, result );
			result.append( '/' );
		}
		encodePath( page, result );
		return result.toString();
	}
	/**
	 * Strips one leading '/' and trims the path; for example, concatPath("/a/", " b ") gives
	 * "a/b". A null or blank path returns page unchanged and untrimmed.
	 */
	public static String concatPath( String path, String page ){
		String result = page;
		if( path != null ){
			if( path.startsWith( "/" ) ){
				path = path.substring( 1 );
			}
			path = path.trim();
			if( path.length() > 0 ){
				result = path + ( path.endsWith( "/" ) ? "" : "/" ) +
						page.trim();
			}
		}
		return result;
	}
	protected String getFullPath( Page page ){
		if( page != null ){
			String name = page.getTitle();
			String path = page.getPath();
			return concatPath( path, name );
		}
		return null;
	}
	/**
	 * Splits at the last '/': "a/b/c" gives path "a/b" and title "c". A name with no '/', or with
	 * one only at the front like "/c", gets an empty path and the whole name as its title.
	 */
	public static void parsePagePath( String dstPageName, Page info ){
		String path;
		String name;
		int idx = dstPageName.lastIndexOf( '/' );
		if( idx > 0 ){
			path = dstPageName.substring( 0, idx );
			name = dstPageName.substring( idx + 1 );
			info.setPath( path );
			info.setTitle( name );
		}else{
			info.setPath( "" );
			info.setTitle( dstPageName );
		}
	}
	/**
	 * Resolves a relative destPath against the current page path, and returns anything not
	 * starting with "." as given. For example, with path "a", "./x" gives "a/x" and "." gives "a".
	 */
	public static String parsePath( String destPath, String path ){
		if( destPath != null && destPath.length() > 0 ){
			if( destPath.startsWith( "./" ) ){
				destPath = path + destPath.substring( 1 );
			}else if( ".".equals( destPath ) ){
				destPath = path;
			}else if( destPath.startsWith( "../" ) ){
				// Each "../" drops one segment from path. With path "a/b", "../../c" is stripped
				// to "c" while path goes to "a" and then "", so the result is "c".
				while( destPath.startsWith( "../" ) ){
					int idx = destPath.indexOf( "/" );
					destPath = destPath.substring( idx + 1 );
					if( path != null && path.length() > 0 ){
						idx = path.lastIndexOf( '/' );
						if( idx >= 0 ){
							path = path.substring( 0, idx );
						}else{
							path = "";
						}
					}
				}
				destPath = concatPath( path, destPath );
			}else if( "..".equals( destPath ) ){
				destPath = path;
			}
		}
		return destPath;
	}

	public JaJaWikiConfig getConfig() {
		return config;
	}
	public void setConfig( JaJaWikiConfig config ){
		this.config = config;
	}

	public CacheManager getCacheManager(){
		return this.cacheManager;
	}
	public void setCacheManager( CacheManager manager ){
		this.cacheManager = manager;
	}


	//ページが変更された場合の通知
	public void addPageChangeListener( PageChangeListener listener ){
		this.pageChangeListeners.add( listener );
	}
	/**
	 * Listeners run on the calling thread, and inside the caller's lock when called from the
	 * synchronized methods.
	 */
	protected void firePageChanged(){
		for( Iterator ite = this.pageChangeListeners.iterator();
				ite.hasNext(); ) {
			PageChangeListener listener = (PageChangeListener)ite.next();
			listener.modified();
		}
	}
}
