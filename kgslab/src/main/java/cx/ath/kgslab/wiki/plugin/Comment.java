/*
 * Embeds a comment form in a wiki page and shows the newest comments from a child log page.
 * setParams sets the display limit and an optional log page name. toHTML reads the log page under
 * the current page, keeps its last max lines and appends a form that posts back to plugin.do.
 * action and addComment then write each submitted comment as a new list line at the end of that
 * log page. The log page's first line is a heading that addComment writes and toHTML skips, so the
 * two must agree on that layout.
 */
package cx.ath.kgslab.wiki.plugin;

import cx.ath.kgslab.wiki.AbstractPageManager;
import cx.ath.kgslab.wiki.exception.PageReadException;
import cx.ath.kgslab.wiki.pages.Page;
import cx.ath.kgslab.wiki.plugin.exception.PluginException;
import cx.ath.kgslab.wiki.struts.form.PluginForm;

import java.io.IOException;
import java.io.LineNumberReader;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.MessageFormat;
import java.util.Date;

import org.springframework.web.util.HtmlUtils;

/**
 * コメント入力プラグイン
 *
 */
public class Comment extends PluginBase {

    /** コメント格納先のデフォルトのページ名 */
    public static final String COMMENT_TITLE = "コメント";

    /** デフォルトの最大表示件数 */
    private static final int MAX = 10;

    /**
     * Placeholders: {0} escaped page, {1} escaped log page name, {2} display limit, {3} post URL,
     * {4} link to the full log, {5} plugin name. Both text fields share the name options, and
     * action reads the first as the name and the second as the message.
     */
    private static final MessageFormat FORM_FORMAT = new MessageFormat(""
            + "<form method=\"post\" action=\"{3}\"><div>\n"
            + " <input type=\"hidden\" name=\"page\" value=\"{0}\" />\n"
            + " <input type=\"hidden\" name=\"plugin\" value=\"{5}\" />\n"
            + " <input type=\"hidden\" name=\"id\" value=\"{1}\" />\n"
            + " お名前\n"
            + " <input type=\"text\" name=\"options\" size=\"15\" /> : \n"
            + " <input type=\"text\" name=\"options\" size=\"45\"/>\n"
            + " <input type=\"submit\" value=\"書き込み\" /><br />\n"
            + " <a href=\"{4}\" class=\"small\">最新の{2}件のみ表示しています...</a>\n"
            + "</div></form>");

    /**
     * Same form without the hidden id field, so the placeholders shift: {0} page, {1} limit, {2}
     * post URL, {3} link to the default log page, {4} plugin name.
     */
    private static final MessageFormat DEFAULT_FORM_FORMAT = new MessageFormat(""
            + "<form method=\"post\" action=\"{2}\"><div>\n"
            + " <input type=\"hidden\" name=\"page\" value=\"{0}\" />\n"
            + " <input type=\"hidden\" name=\"plugin\" value=\"{4}\" />\n"
            + " お名前\n"
            + " <input type=\"text\" name=\"options\" size=\"15\" /> : \n"
            + " <input type=\"text\" name=\"options\" size=\"45\"/>\n"
            + " <input type=\"submit\" value=\"書き込み\" /><br />\n"
            + " <a href=\"{3}\" class=\"small\">最新の{1}件のみ表示しています...</a>\n"
            + "</div></form>");

    /** 日付の書式を内部に持つので、インスタンスごとに持つ */
    private final MessageFormat FORMAT =
            new MessageFormat("-{0} : [[{1}]] {2,date,yyyy-MM-dd HH:mm:ss}");
    
    /** 表示する最大件数 */
    private int max = MAX;
    
    /** コメントの格納先のホームページからのリンク名 */
    private String id = "";

    /**
     * コンストラクタ。
     *
     */
    public Comment() {
        super();
    }

    /**
     * ユーザの表示件数、ページ名指定を設定する。
     *
     * @param pparam ユーザの表示件数、ページ名指定。カンマで区切って指定する。
     */
    public void setParams(String pparam) {
        // Null restores the defaults. Without a comma, the whole string is the limit and the
        // default log page is used. With one, the text before the first comma is the limit and the
        // rest, untrimmed, is the page name, so "5,Log" gives max 5 and id "Log". A limit that is
        // not an integer sets max to 0 and leaves id as it was, because parseInt throws before id
        // is assigned.
        if (pparam != null) {
            int idx = pparam.indexOf(",");
            try {
                if (idx < 0) {
                    max = Integer.parseInt(pparam);
                    id = null;
                } else {
                    max = Integer.parseInt(pparam.substring(0, idx));
                    id = pparam.substring(idx + 1);
                }
            } catch (NumberFormatException e) {
                //-- 数でない最大表示数は、toHTMLでエラーにする
                max = 0;
            }
        } else {
            id = null;
            max = MAX;
        }
    }

    /**
     * HTML文字列に変換する。
     *
     * @return HTML文字列
     * @throws PluginException 発生したエラー内容
     */
    public String toHTML() throws PluginException {
        // The check is made here rather than in setParams, so a bad limit shows up as an error
        // when the page is rendered. It also keeps the ring buffer below from being sized zero or
        // negative.
        if (max <= 0) {
            throw new PluginException("パラメータが不正です。最大表示数には正の整数を与えてください。");
        }
        try {
            String title = (id != null && id.trim().length() > 0) ? id : COMMENT_TITLE;
            String result = "";

            // When the log page does not exist yet, result stays empty and only the form is
            // output.
            if (pageManager.existsPage(page, title)) {
                Page info = pageManager.getPage(
                        AbstractPageManager.concatPath(page, title));
                LineNumberReader reader = new LineNumberReader(new StringReader(info.getContent()));
                // Ring buffer holding the last max lines: idx is the next slot to write and wraps
                // to 0. With max 3 and lines a to e, d and e overwrite slots 0 and 1 and idx ends
                // at 2, which holds c, the oldest line kept.
                String[] lineBuf = new String[max];
                int idx = 0;
                String line = "";
                reader.readLine();//-- 1行目のタイトル(*コメントログ)だけは無視
                while ((line = reader.readLine()) != null) {
                    lineBuf[idx++] = line;
                    if (idx >= max) {
                        //-- 格納先の位置がコメント最大数に達したら０に戻す
                        idx = 0;
                    }
                }
                // An empty slot at idx means the buffer never filled, so the lines start at slot
                // 0. With max 3 and only lines a and b, idx is 2 and empty, so output starts at a.
                // Otherwise idx already points at the oldest line.
                if ((idx < max) && (lineBuf[idx] == null)) {
                    idx = 0;
                }
                StringBuffer buf = new StringBuffer();
                // Copies the lines out oldest to newest, wrapping once around the buffer. The null
                // test stops early when fewer than max lines were read.
                for (int i = 0; (i < max) && (lineBuf[idx] != null); i++) {
                    buf.append(lineBuf[idx]).append("\n");
                    if (++idx >= max) {
                        idx = 0;
                    }
                }
                // The collected lines go through the converter when one is set; otherwise the raw
                // text is used.
                if (converter != null) {
                    result = converter.convert(buf.toString());
                } else {
                    result = buf.toString();
                }
            }
            //-- コメントの格納先を指定して書き込むためのフォームを付加する
            String actionUrl = contextPath + "/plugin.do";
            String linkUrl = contextPath + "/view.do?page=";
            // A non-blank id selects the form that posts the id, so the comment lands in that log
            // page. In both forms the link points at the full log page under the current page,
            // URL-encoded with the configured charset.
            if (id != null && id.trim().length() > 0) {
                result = new StringBuffer(result).append(FORM_FORMAT.format(
                        new Object[]{
                            HtmlUtils.htmlEscape(page), HtmlUtils.htmlEscape(id), new Integer(max), actionUrl,
                            encodeURL(new StringBuffer(linkUrl).append(
                                URLEncoder.encode(
                                    AbstractPageManager.concatPath(page, id),
                                    config.getUrlEncode())
                                ).toString()),
                            pluginName
                        })).toString();
            } else {
                result = new StringBuffer(result).append(DEFAULT_FORM_FORMAT.format(
                        new Object[]{
                            HtmlUtils.htmlEscape(page), new Integer(max), actionUrl,
                            encodeURL(new StringBuffer(linkUrl).append(
                                URLEncoder.encode(
                                    AbstractPageManager.concatPath(page, COMMENT_TITLE),
                                    config.getUrlEncode())).toString()),
                            pluginName
                        })).toString();
            }

            return result;
        } catch (PageReadException pre) {
            // Read, encoding and reader errors are each rethrown as PluginException, keeping the
            // original message and cause.
            throw new PluginException(pre.getMessage(), pre);
        } catch (UnsupportedEncodingException uee) {
            throw new PluginException(uee.getMessage(), uee);
        } catch (IOException ioe) {
            throw new PluginException(ioe.getMessage(), ioe);
        }
    }

    /**
     * アクションFormから入力されたコメントを格納する。
     *
     * @param form PluginForm
     * @throws PluginException 発生した例外内容
     */
    public void action(PluginForm form) throws PluginException {
        String page = form.getPage();
        String id = form.getId();
        Object[] options = form.getOptions();
        // The first options value is the name and the second the message, matching the order of
        // the text fields in the form. The casts expect both to be strings.
        String name = (String) options[0];
        String message = (String) options[1];

        //-- コメントの格納先が指定されていない場合は、デフォルトのページに格納する
        //-- 名前と、コメントを登録する。
        if (id == null || id.trim().length() <= 0) {
            id = COMMENT_TITLE;
        }
        try {
            addComment(page, id, name, message);
        } catch (Exception ex) {
            // Any failure while storing is wrapped, so callers only see PluginException.
            throw new PluginException(ex);
        }
    }

    /**
     * コメントをページ末尾に追加する。
     *
     * @param page コメント入力フォームのあるページ名
     * @param id コメント格納先のリンク名
     * @param name ユーザ名
     * @param message コメント
     */
    protected void addComment(String page, String id, String name, String message)
            throws Exception {
        // Registers the log page as a child of the form's page first, saving the parent only when
        // the child is new, then loads the log page itself by its full path.
        Page info = pageManager.getPage(page);
        if (!info.containChild(id)) {
            info.addChild(id);
            pageManager.putPage(info, false);
        }
        info = pageManager.getPage(AbstractPageManager.concatPath(page, id));
        StringBuffer buf = null;
        // A missing log page is created under the form's page with the heading line that toHTML
        // skips.
        if (info == null) {
            info = new Page();
            info.setPath(page);
            info.setTitle(id);
            buf = new StringBuffer("*コメントログ\n");
        } else {
            buf = new StringBuffer(info.getContent());
        }
        // Appends one list line in the form "-message : [[name]] yyyy-MM-dd HH:mm:ss", with the
        // message first, the name as a bracket link, then the current time.
        buf.append(FORMAT.format(new Object[]{message, name, new Date()})).append("\n");
        info.setContent(buf.toString());
        info.setConvertedPage("");
        pageManager.putPage(info);
    }

    /**
     * プラグインの簡単なヘルプ文字列を取得する。
     *
     * @return プラグインの簡単なヘルプ文字列
     */
    public String getPluginHelp() {
        // Help text in wiki markup with {0} placeholders left for the caller. The default of 10
        // entries it mentions matches MAX.
        return (new StringBuffer())
            .append("***{0}:コメント入力\n")
            .append(" &amp;{0};\n")
            .append("&#38;{0}を記述すると、コメントを挿入するためのフォームが埋め込まれます。\n")
            .append("最新10件の書込みのみを表示し、すべてのコメントは別ページに記録されます。\n")
            .append("コメントのページは、フォームを貼り付けたページの配下に作られます。\n")
            .append("\n")
            .append(" &amp;{0}(最大表示数);\n")
            .append("表示する書き込みの数を10件以外にしたい場合は、\n")
            .append("引数として最大表示数を与える。\n")
            .append("\n")
            .append(" &amp;{0}(最大表示数, ページ名);\n")
            .append("一つのページに複数のコメント入力フォームを入力する場合には、\n")
            .append("引数にコメントを保存するページ名を追加することで、\n")
            .append("正しく別々のページにコメントが記録されます。\n")
            .append("-コメント入力プラグインは、ブロック要素として扱われるべきです。\n")
            .append("-コメント入力プラグインは、他の要素の子要素になることはできません。\n")
            .append("-コメント入力プラグインは、他の要素を子要素にすることはできません。")
            .toString();
    }
}
