/*
 * Renders a DocBook-style navigation bar with Prev, Next and index links for the current page.
 * toHTML reads the arguments and loads the index page named by the first one. createIndexMap turns
 * that page's first-level list lines into an ordered map from page name to link label. Only when
 * the current page is in that map does createLink look up its neighbours in list order and fill
 * NAVI_FORMAT. It builds either a header bar with the index link or a footer bar with neighbour
 * labels and Home and Up links; otherwise the output is empty.
 */
package cx.ath.kgslab.wiki.plugin;

import cx.ath.kgslab.wiki.AbstractPageManager;
import cx.ath.kgslab.wiki.exception.PageReadException;
import cx.ath.kgslab.wiki.pages.Page;
import cx.ath.kgslab.wiki.plugin.exception.PluginException;

import java.io.IOException;
import java.io.LineNumberReader;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.text.MessageFormat;

import org.apache.commons.collections.SequencedHashMap;
import org.apache.oro.text.perl.MalformedPerl5PatternException;
import org.apache.oro.text.perl.Perl5Util;

/**
 * DocBook風ナビゲーションバープラグイン
 *
 */
public class Navi extends PluginBase {

    /**
     * Matches a first-level list line with one leading - or + not followed by another, so "-Page"
     * and "+Page" match but "--Page" does not.
     */
    static final String LINE_PATTERN = "/^(-|\\+)(?!-|\\+).*$/";
    /**
     * Matches the first link in a line. [[alias>name]] or [[name]] fill groups 1 and 2, and a
     * WikiName of two or more capitalised words, such as FrontPage, fills group 3.
     */
    static final String LINK_PATTERN = "/(?:\\[\\[(?:([^\\]]+)>)?([^\\]]+)\\]\\])|((?:[A-Z][a-z]+){2,})/";
    /**
     * Three cells: {0} previous link, {1} next link, {2} the index link in the header or the Home
     * and Up links in the footer.
     */
    static final MessageFormat NAVI_FORMAT = new MessageFormat(""
            + "<ul class=\"navi\">\n"
            + " <li class=\"navi_left\">{0}</li>\n"
            + " <li class=\"navi_right\">{1}</li>\n"
            + " <li class=\"navi_none\">{2}</li>\n"
            + "</ul>");

    /**
     * コンストラクタ。
     *
     */
    public Navi() {
        super();
    }

    /**
     * HTML文字列に変換する。
     *
     * @return ナビゲーションのHTML文字列
     */
    public String toHTML() throws PluginException {
        // Arguments are the index page name (required), head or foot (default head), and the page
        // linked as Home (default the configured front page). A blank second or third argument
        // keeps its default, but any word other than head or foot is an error.
        String[] params = getParams();
        boolean head = true;
        String indexPage = "";
        String frontPage = config.getFrontPageName();
        if (params != null && params.length > 0 && params[0].trim().length() > 0) {
            indexPage = params[0].trim();
            if (params.length > 1 && params[1].trim().length() > 0) {
                if ("head".equalsIgnoreCase(params[1].trim())) {
                    head = true;
                } else if ("foot".equalsIgnoreCase(params[1].trim())) {
                    head = false;
                } else {
                    throw new PluginException("第2引数には、\"head\"か\"foot\"を指定してください。");
                }
            }
            if (params.length > 2 && params[2].trim().length() > 0) {
                frontPage = params[2].trim();
            }

            try {
                //-- 目次ファイル読み込み
                indexPage = AbstractPageManager.parsePath(indexPage, this.page);
                Page page = pageManager.getPage(indexPage);
                String content = page.getContent();
                SequencedHashMap index = createIndexMap(indexPage, content);

                String result = "";
                // Pages not listed in the index get no bar at all.
                if (index.containsKey(this.page)) {
                    result = createLink(head, indexPage, frontPage, index);
                }
                return result;
            } catch (PageReadException pre) {
                throw new PluginException("目次ページの読み込みに失敗しました。", pre);
            } catch (IOException ioe) {
                throw new PluginException("目次ページの読み込みに失敗しました。", ioe);
            }
        } else {
            throw new PluginException("第1引数(目次ページ名)は必須です。");
        }
    }

    /**
     * Indexページの目次情報からページインデックス情報を生成する。
     */
    private SequencedHashMap createIndexMap(String indexPage, String content)
            throws IOException, MalformedPerl5PatternException {
        // Keys are page names, resolved against the index page for bracket links and used as
        // written for WikiNames. Values are the alias, or the name when no alias is given.
        // SequencedHashMap keeps insertion order, which gives the Prev and Next order.
        LineNumberReader reader = new LineNumberReader(
                new StringReader(content));
        Perl5Util match = new Perl5Util();
        String line = null;
        SequencedHashMap result = new SequencedHashMap();
        while ((line = reader.readLine()) != null) {
            if (match.match(LINE_PATTERN, line)) {
                // group(0) is the whole matched line, so line is unchanged and only its first link
                // is used.
                line = match.group(0);
                if (match.match(LINK_PATTERN, line)) {
                    String alias = match.group(1);
                    String bname = match.group(2);
                    String wname = match.group(3);
                    if (bname != null && bname.length() > 0) {
                        bname = AbstractPageManager.parsePath(bname, indexPage);
                        if (alias == null || alias.length() <= 0) {
                            alias = bname;
                        }
                        result.put(bname, alias);
                    } else if (wname != null && wname.length() > 0) {
                        result.put(wname, wname);
                    }
                }
            }
        }
        return result;
    }

    /**
     * Index, Prev, Nextのリンク文字列を生成する。
     *
     * @param head ヘッダなら、true。フッタなら、false。
     * @param indexPage Index
     * @param frontPage Home
     * @param index 目次ページ情報
     * @return 目次リンク文字列
     * @throws UnsupportedEncodingException エンコードに失敗した場合
     */
    private String createLink(boolean head, String indexPage, String frontPage,
            SequencedHashMap index)
            throws UnsupportedEncodingException {
        // index.get(int) returns the key at that position, so prev and next are page names. With
        // entries A, B, C and current page B, prev is A and next is C, while A has no prev and C
        // has no next. toHTML already checked that the page is present, so idx is never negative.
        int idx = index.indexOf(page);
        String prev = null;
        String next = null;
        if (idx > 0) {
            prev = (String) index.get(idx - 1);
        }
        if (idx < index.size() - 1) {
            next = (String) index.get(idx + 1);
        }
        String prevLink = "";
        String nextLink = "";
        // A missing neighbour leaves &nbsp; in that cell.
        if (prev != null) {
            prevLink = converter.processLinkBraketName("Prev", prev);
        } else {
            prevLink = "&nbsp;";
        }
        if (next != null) {
            nextLink = converter.processLinkBraketName("Next", next);
        } else {
            nextLink = "&nbsp;";
        }
        String result;
        // The header links the index page by its own name and puts a rule below the bar; the
        // footer puts the rule above it.
        if (head) {
            result = new StringBuffer(NAVI_FORMAT.format(
                    new Object[]{
                        prevLink,
                        nextLink,
                        converter.processLinkBraketName(indexPage, indexPage)
                    }
                )).append("<hr class=\"full_hr\"/>").toString();
        } else {
            // In the footer each side gets a second line linked with the neighbour's label, looked
            // up in the index map by page name. A missing neighbour gets two &nbsp; lines instead.
            if (prev != null) {
                prevLink = prevLink + "<br />"
                    + converter.processLinkBraketName((String)index.get(prev), prev);
            } else {
                prevLink = "&nbsp;<br />&nbsp;";
            } 
            if (next != null) {
                nextLink = nextLink + "<br />"
                    + converter.processLinkBraketName((String)index.get(next), next);
            } else {
                nextLink = "&nbsp;<br />&nbsp;";
            } 
            result = new StringBuffer("<hr class=\"full_hr\"/>").append(NAVI_FORMAT.format(
                    new Object[]{
                        prevLink,
                        nextLink,
                        converter.processLinkBraketName("Home", frontPage)
                            + "<br />"
                            + converter.processLinkBraketName("Up", indexPage)
                    }
                ))
                .toString();
        }
        return result;
    }

    /**
     * プラグインの簡単なヘルプ文字列を取得する。
     *
     * @return プラグインの簡単なヘルプ文字列
     */
    public String getPluginHelp() {
        return (new StringBuffer())
            .append("***{0}:DocBook風ナビゲーションバー\n")
            .append(" &amp;{0}(目次ページ名[,区分[,Homeページ名]]);\n")
            .append("&#38;{0}を記述すると、その場所にDocBook風のナビゲーションバーが挿入される。\n")
            .append("Prev、Nextのページは目次ページにリストとして書かれた順番になる。\n")
            .append(":目次ページ名|ナビゲーション対象となるページのインデックスを記したページの名前(必須)\n")
            .append(":区分|表示するバーの種類\n")
            .append(":|head:ヘッダ用(デフォルト)\n")
            .append(":|foot:フッタ用\n")
            .append(":Homeページ名|Homeにリンクするページ名。デフォルトはFrontPage\n")
            .append("目次ページ中の、リスト(番号あり/なしとも)行のうち、レベルが1で、内容がWikiNameもしくはBracketNameのものをインデックスとして扱う。\n")
            .append("それ以外の行は、ナビゲーションの対象とならない。\n")
            .append("-ナビゲーションバープラグインは、ブロック要素として扱われるべきです。\n")
            .append("-ナビゲーションバープラグインは、他の要素の子要素になることはできません。\n")
            .append("-ナビゲーションバープラグインは、他の要素を子要素にすることはできません。")
            .toString();
    }
}
