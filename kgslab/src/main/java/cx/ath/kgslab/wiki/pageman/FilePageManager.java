/*
 * Stores wiki pages as XML files under WEB-INF/wiki, rooted either in the web application's real
 * path or in a configured root, and reads, writes, lists, deletes and backs them up. getFile turns
 * a page name into a relative file path by encoding each '/'-separated segment and appending .xml,
 * creating missing directories on the way. Pages are unmarshalled from and marshalled to those
 * files with Castor in the configured page encoding. Listing walks the directory tree with
 * getAllFiles and reads each file back through readPage(File). backupPages packs the page tree and
 * the upload directory into a gzipped tar.
 */
package cx.ath.kgslab.wiki.pageman;

import cx.ath.kgslab.wiki.AbstractPageManager;
import cx.ath.kgslab.wiki.exception.PageReadException;
import cx.ath.kgslab.wiki.exception.PageWriteException;
import cx.ath.kgslab.wiki.pages.Page;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.nio.channels.FileLock;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;
import java.util.zip.GZIPOutputStream;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.apache.commons.compress.tar.TarEntry;
import org.apache.commons.compress.tar.TarOutputStream;
import org.exolab.castor.xml.MarshalException;
import org.exolab.castor.xml.Marshaller;
import org.exolab.castor.xml.ValidationException;
import org.springframework.web.context.WebApplicationContext;
import org.xml.sax.SAXException;

/**
 * ファイルによるページ管理を行うクラスです。
 */
public class FilePageManager extends AbstractPageManager {

  /**
   * Relative location of the page tree, resolved against the servlet context's real path or
   * against the configured root.
   */
  private final static String WIKI_DATA_PATH = "WEB-INF/wiki";
  private final static String WIKI_DATA_EXT = ".xml";
  /**
   * Set by init and used by every file operation, so init must run first.
   */
  private File wikiPath = null;

  /*
   * (非 Javadoc)
   * 
   * @see cx.ath.kgslab.wiki.WikiContainer#init()
   */
  public void init() {
    // The inherited context decides the root: a web application context resolves WEB-INF/wiki
    // through the servlet context, otherwise the configured root directory is used.
    if (context != null && context instanceof WebApplicationContext) {
      initialize((WebApplicationContext) context);
    } else {
      //spring以外なら、ローカルファイルの初期化とする
      initialize(config.getRoot());
    }
  }

  public void initialize(WebApplicationContext context) {
    // getRealPath gives the web application's directory on disk, and the page tree is created
    // there if it does not exist yet.
    wikiPath = new File(context.getServletContext().getRealPath(WIKI_DATA_PATH));
    if (!wikiPath.exists()) {
      wikiPath.mkdirs();
    }
  }

  public void initialize(String root) {
    wikiPath = new File(root, WIKI_DATA_PATH);
    if (!wikiPath.exists()) {
      wikiPath.mkdirs();
    }
  }

  /*
   * (非 Javadoc)
   * 
   * @see cx.ath.kgslab.wiki.WikiContainer#readPage(java.lang.String)
   */
  public Page readPage(String name) throws PageReadException {
    try {
      // The name is mapped to its .xml file, and a missing file makes readPage(File) return null.
      File file = getFile(name);
      return readPage(file);
    } catch (UnsupportedEncodingException e) {
      throw new PageReadException(new StringBuffer("URLエンコーディングに[").append(config).append(
          "]を使用できません。").toString(), e);
    }
  }

  public Page readPage(File file) throws PageReadException {
    //設定されたエンコードで処理を行う
    String encode = config.getPageEncode();

    //実行
    try {
      SAXParserFactory factory = SAXParserFactory.newInstance();
      factory.setNamespaceAware(true);
      factory.newSAXParser();

      FileInputStream fis = new FileInputStream(file);
      try {
        // The file is read in the configured page encoding, and closing fis in finally releases
        // the file whether or not unmarshalling succeeds.
        Reader reader = new InputStreamReader(fis, encode);

        return Page.unmarshal(reader);
      } finally {
        fis.close();
      }
    } catch (FileNotFoundException e) {
      // A missing file is not an error: null tells callers that the page does not exist.
      return null;
    } catch (MarshalException e) {
      throw new PageReadException(e);
    } catch (ValidationException e) {
      throw new PageReadException(e);
    } catch (SAXException e) {
      throw new PageReadException(e);
    } catch (ParserConfigurationException e) {
      throw new PageReadException(e);
    } catch (UnsupportedEncodingException e) {
      throw new PageReadException(new StringBuffer("URLエンコーディングに[").append(encode)
          .append("]を使用できません。").toString(), e);
    } catch (IOException e) {
      throw new PageReadException(e);
    }
  }

  /*
   * (非 Javadoc)
   * 
   * @see cx.ath.kgslab.wiki.WikiContainer#writePage(cx.ath.kgslab.wiki.pages.Page)
   */
  public void writePage(Page page) throws PageWriteException {
    FileOutputStream fos = null;
    Writer writer = null;
    FileLock fileLock = null;
    String encode = config.getPageEncode();

    //実行
    try {
      // The page's full path, not just its name, picks the file, so getFile also creates any
      // parent directories.
      String path = getFullPath(page);
      File file = getFile(path);
      fos = new FileOutputStream(file);

      //ロックを取得
      fileLock = fos.getChannel().lock();

      //使用するエンコードでストリームを作成。
      writer = new OutputStreamWriter(fos, encode);

      Marshaller m = new Marshaller(writer);
      // The encoding is set on both the writer and the Marshaller so that the written bytes agree
      // with the encoding declared in the XML.
      m.setEncoding(encode); //エンコードを指定
      m.marshal(page);
    } catch (FileNotFoundException e) {
      throw new PageWriteException(e);
    } catch (MarshalException e) {
      throw new PageWriteException(e);
    } catch (ValidationException e) {
      throw new PageWriteException(e);
    } catch (UnsupportedEncodingException e) {
      throw new PageWriteException(new StringBuffer("URLエンコーディングに[").append(encode)
          .append("]を使用できません。").toString(), e);
    } catch (IOException e) {
      throw new PageWriteException(e);
    } finally {
      try {
        if (writer != null) {
          // Flushing first pushes buffered text to the file while it is still locked. The lock
          // must then be released before close, because releasing a lock on a closed channel
          // throws.
          writer.flush();
        }
        //チャネルを閉じる前にロックを解放する
        if (fileLock != null) {
          fileLock.release();
        }
        if (writer != null) {
          writer.close();
        }
      } catch (IOException e) {
        e.printStackTrace();
        // An exception thrown here replaces any exception already thrown from the try block.
        throw new PageWriteException(e);
      }
    }
  }

  /**
   * 指定された名前からエンコードされたファイル名を生成します。
   * 
   * @param name ページ名
   * @return ページのファイル
   */
  protected File getFile(String name) throws UnsupportedEncodingException {
    // The capacity lets each character grow to three characters (as in %XX) plus the extension,
    // and the buffer grows if more room is needed.
    StringBuffer buf = new StringBuffer(name.length() * 3 + WIKI_DATA_EXT.length());

    //本来の名前に"/"が含まれるかパスとして比較
    if (name.indexOf('/') >= 0) {
      // StringTokenizer drops empty segments, so /A//B yields only A and B, and a leading or
      // doubled '/' disappears.
      StringTokenizer tokens = new StringTokenizer(name, "/");

      //最初のみ'/'を含めない
      boolean first = true;

      //各階層ごとに、URLエンコードされたものを連結する。
      while (tokens.hasMoreTokens()) {
        if (!first) {
          buf.append('/');
        } else {
          first = false;
        }

        buf = encode(tokens.nextToken(), buf);
      }

      //全体について、ディレクトリの操作を行う
      String dir = buf.toString();

      // Everything before the last '/' is a directory; for example, A/B/C gives A/B, which is
      // created under wikiPath. This happens on reads and existence checks as well.
      int idx = dir.lastIndexOf('/');
      if (idx > 0) {
        dir = dir.substring(0, idx);
        File path = new File(wikiPath, dir);
        if (!path.exists()) {
          path.mkdirs();
        }
      }
    } else {
      buf = encode(name, buf);
    }
    // A/B/C thus becomes the file A/B/C.xml, with each segment encoded.
    buf.append(WIKI_DATA_EXT);
    return new File(wikiPath, buf.toString());
  }

  /*
   * (非 Javadoc)
   * 
   * @see cx.ath.kgslab.wiki.WikiContainer#existsPage(java.lang.String)
   */
  public boolean existsPage(String name) throws PageReadException {
    try {
      // Existence is just whether the mapped file exists; no page content is read.
      return getFile(name).exists();
    } catch (UnsupportedEncodingException e) {
      throw new PageReadException(new StringBuffer("URLエンコーディングに[").append(
          config.getPageEncode()).append("]を使用できません。").toString(), e);
    }
  }

  /**
   * ページとアップロードファイルをtar.gz形式でバックアップします。
   * 
   * @param path バックアップファイルの出力先
   */
  public void backupPages(File path) throws PageWriteException {
    File backupFile = new File(path, config.getBackupfilePrefix()
        + config.getBackupDateFormat().format(new Date()) + config.getBackupfileSuffix());

    TarOutputStream archive = null;
    try {
      archive = new TarOutputStream(new GZIPOutputStream(new FileOutputStream(
          backupFile)));
      // GNU long-name mode lets the archive store entry names longer than the basic tar header
      // field holds.
      archive.setLongFileMode(TarOutputStream.LONGFILE_GNU);


      // Wiki entries keep their names from /WEB-INF onward and include only files with the wiki
      // page extension. Upload entries start at the upload directory's own name and include every
      // file.
      archive(archive, wikiPath, "WEB-INF", true);

      archive(archive, config.getUploadPath(), config.getUploadPath().getName(), false);

      archive.finish();
      archive.close();
    } catch (FileNotFoundException e) {
      e.printStackTrace();
      // FileNotFoundException is caught before IOException, so when the backup file could not even
      // be opened, nothing is deleted.
      throw new PageWriteException(e);
    } catch (IOException e) {
      e.printStackTrace();
      //書きかけのバックアップは残さない
      if (archive != null) {
        // Close errors are ignored here because the original IOException is the one reported.
        try {
          archive.close();
        } catch (IOException ex) {
        }
      }
      backupFile.delete();
      throw new PageWriteException(e);
    }
  }

  private void archive(TarOutputStream archive, File path, String dir, boolean wiki)
      throws IOException {
    List files = getAllFiles(path, wiki);
    Iterator ite = files.iterator();
    while (ite.hasNext()) {
      File temp = (File) ite.next();
      String name = temp.toString();
      // indexOf(dir) - 1 keeps the separator before dir: /srv/app/WEB-INF/wiki/Top.xml with dir
      // WEB-INF becomes /WEB-INF/wiki/Top.xml. The first occurrence of dir in the path is used.
      name = name.substring(name.indexOf(dir) - 1);
      // A file deleted since the listing was made is skipped.
      if (temp.exists()) {
        TarEntry ent = new TarEntry(name);
        // The entry size is set from length() before the contents are copied, so the header
        // matches the bytes written.
        ent.setSize(temp.length());
        ent.setModTime(temp.lastModified());

        if (!temp.isDirectory()) {
          //ディレクトリでない場合は、ファイルの内容を含める
          archive.putNextEntry(ent);
          BufferedInputStream is = new BufferedInputStream(new FileInputStream(temp));
          archive.copyEntryContents(is);
          is.close();
          archive.closeEntry();
        }
      }
    }
  }

  /*
   * (非 Javadoc)
   * 
   * @see cx.ath.kgslab.wiki.WikiContainer#removePage(java.lang.String)
   */
  protected void removePage(String page) throws PageWriteException {
    try {
      File file = getFile(page);
      // delete() reports failure only through its return value, which is ignored, so removing an
      // absent page does nothing.
      file.delete();
    } catch (UnsupportedEncodingException e) {
      throw new PageWriteException(new StringBuffer("URLエンコーディングに[").append(
          config.getPageEncode()).append("]を使用できません。").toString(), e);
    }
  }

  /*
   * (非 Javadoc)
   * 
   * @see cx.ath.kgslab.wiki.WikiContainer#getModifiedPageList(int)
   */
  public List getModifiedPageList(int count) throws PageReadException {
    List files = getAllFiles(wikiPath);
    List result = filesToPages(files);

    // Pages are sorted newest first, because the comparator returns 1 when o1 is older. For
    // example, times 100 and 200 give a difference of -100 and thus 1, which puts the 200 page
    // first.
    Collections.sort(result, new Comparator() {
      public int compare(Object o1, Object o2) {
        Page f1 = (Page) o1;
        Page f2 = (Page) o2;
        long result = f1.getLastModified().getTime() - f2.getLastModified().getTime();
        if (result == 0) {
          return 0;
        } else if (result < 0) {
          return 1;
        } else {
          return -1;
        }
      }
    });
    // Trimming keeps the newest count pages. subList returns a view backed by the sorted list, and
    // a count at or above the size keeps the whole list.
    if (result.size() > count) {
      result = result.subList(0, count);
    }
    return result;
  }

  /*
   * (非 Javadoc)
   * 
   * @see cx.ath.kgslab.wiki.WikiContainer#getPageList()
   */
  public List getPageList() throws PageReadException {
    return filesToPages(getAllFiles(wikiPath));
  }

  /**
   * 指定されたパスに含まれる全ファイルを取得します。
   * 
   * @param path パス
   * @return ファイルのリスト
   */
  private List getAllFiles(File path) {
    return getAllFiles(path, true);
  }

  /**
   * With wiki true, only files ending in the configured wiki page extension are kept; with false,
   * every file is kept. Directories are searched recursively and never appear in the result
   * themselves.
   */
  private List getAllFiles(File path, boolean wiki) {
    ArrayList result = new ArrayList();
    if (path != null) {
      File[] files = path.listFiles();
      // listFiles also returns null when path is a plain file or cannot be read.
      if (files == null) {
        //ディレクトリが存在しない場合
        return result;
      }
      for (int i = 0; i < files.length; i++) {
        if (files[i].isDirectory()) {
          // Version-control metadata directories are skipped, with names compared
          // case-insensitively.
          if (".svn".equalsIgnoreCase(files[i].getName()) || "CVS".equalsIgnoreCase(files[i].getName())) {
            //CVSディレクトリは処理しない
          } else {
            result.addAll(getAllFiles(files[i], wiki));
          }
        } else {
          if(!wiki || files[i].getName().endsWith(config.getWikiPageExt())) {
            result.add(files[i]);
          }
        }
      }
      return result;
    } else {
      return result;
    }
  }

  /**
   * ファイルからページ情報への配列に変換します。
   * 
   * @param files ファイル情報
   * @return ページ情報の配列
   */
  private List filesToPages(List files) throws PageReadException {
    List result = new ArrayList(files.size());
    Iterator iterator = files.iterator();
    while (iterator.hasNext()) {
      File file = (File) iterator.next();
      // Only .xml files become pages. A file that readPage cannot find gives null, and that null
      // is added to the list as is.
      if (file.getName().endsWith(WIKI_DATA_EXT)) { //保存ファイルのみを取得する
        Page page = readPage(file);
        result.add(page);
      }
    }
    return result;
  }

  /* (非 Javadoc)
   * @see cx.ath.kgslab.wiki.AbstractPageManager#readPage(java.lang.String, java.lang.String)
   */
  protected Page readPage(String path, String name) throws PageReadException {
    // The directory path and the name are joined by AbstractPageManager.concatPath and then
    // resolved like any other page name.
    return readPage(AbstractPageManager.concatPath(path, name));
  }
}
