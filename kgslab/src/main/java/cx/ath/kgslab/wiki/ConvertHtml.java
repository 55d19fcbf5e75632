/*
 * Turns wiki text into HTML in two passes. convert(String) first collects every heading into a
 * fresh Body. render then walks the lines as blocks: pre, headings, lists, definition lists, block
 * plugins and paragraphs. Text inside blocks goes through convertInline, which handles bracket
 * links, &br;, WikiNames and plugin calls. A plugin call is answered by a NestPlugin bean from the
 * application context, which receives this converter and the current page name. The page and body
 * fields are swapped in and restored around each convert, so a nested conversion leaves the outer
 * state intact.
 */
package cx.ath.kgslab.wiki;

import cx.ath.kgslab.webutil.UserAgentUtil;
import cx.ath.kgslab.wiki.pages.Page;
import cx.ath.kgslab.wiki.plugin.NestPlugin;
import cx.ath.kgslab.wiki.plugin.exception.PluginException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.web.util.HtmlUtils;

/**
 * Wiki の書式を HTML に変換する。ページ中のプラグインは "plugin_名前" のビーンとして呼び出す。
 */
public class ConvertHtml implements ApplicationContextAware {

	/** [[別名>ページ]]、&br;、&プラグイン、WikiName */
	private static final Pattern INLINE = Pattern.compile(
			"\\[\\[(?:([^\\]>]+)>)?([^\\]]+)\\]\\]|(&br;)|&(\\w+)|((?:[A-Z][a-z]+){2,})");

	/**
	 * Supplies the "plugin_" beans and the "config" bean; while it is null, callPlugin returns
	 * null, so plugin syntax is left as text.
	 */
	private ApplicationContext context = null;
	private int userAgent = UserAgentUtil.UA_Mozilla;
	private Locale locale = null;
	private String contextPath = "";
	private SessionUtil sessionUtil = null;
	/** 変換中のページ名 */
	private String page = null;
	/** 変換中の文書 */
	private Body body = new Body();

	public void setApplicationContext(ApplicationContext context) {
		this.context = context;
	}

	public void setUserAgent(int userAgent) {
		this.userAgent = userAgent;
	}

	public void setLocale(Locale locale) {
		this.locale = locale;
	}

	public void setContextPath(String contextPath) {
		// Null becomes "" so that string concatenation in processLinkBraketName does not write the
		// word null into links.
		this.contextPath = contextPath == null ? "" : contextPath;
	}

	public void setSessionUtil(SessionUtil sessionUtil) {
		this.sessionUtil = sessionUtil;
	}

	public void setPage(String page) {
		this.page = page;
	}

	public Body getBody() {
		return body;
	}

	/**
	 * ページを変換する。変換中のプラグインにはそのページの名前 (パス/タイトル) が渡される。
	 */
	public String convert(Page info) throws IOException {
		// Restoring the name in finally means a plugin that converts another page mid-way leaves
		// the outer page name in place, even when conversion throws.
		String saved = page;
		page = AbstractPageManager.concatPath(info.getPath(), info.getTitle());
		try {
			return convert(info.getContent());
		} finally {
			page = saved;
		}
	}

	/**
	 * ブロック要素を含む文書を変換する。
	 */
	public String convert(String text) throws IOException {
		// Each call collects headings into its own Body, and the earlier Body is put back in
		// finally, so nested conversions do not mix their headings in.
		Body saved = body;
		body = new Body();
		try {
			List lines = new ArrayList();
			BufferedReader reader = new BufferedReader(new StringReader(text == null ? "" : text));
			for (String line; (line = reader.readLine()) != null;) {
				lines.add(line);
				// Headings are recorded before rendering, so anchors follow order: h0, h1 and so
				// on. The level is the star count capped at 3, so "****x" is level 3 with the text
				// "*x".
				if (line.startsWith("*")) {
					int level = count(line, '*');
					body.headings.add(new String[] {String.valueOf(level),
							"h" + body.headings.size(), escape(line.substring(level).trim())});
				}
			}
			return render(lines);
		} finally {
			body = saved;
		}
	}

	private String render(List lines) throws UnsupportedEncodingException {
		StringBuffer out = new StringBuffer();
		Nest nest = new Nest(out);
		StringBuffer para = null;
		boolean pre = false;
		int heading = 0;
		for (int idx = 0; idx < lines.size(); idx++) {
			String line = (String) lines.get(idx);
			// A leading space or tab marks preformatted text. One character is dropped and the
			// rest is escaped with no inline conversion; consecutive lines share one pre element.
			if (line.startsWith(" ") || line.startsWith("\t")) {
				para = endParagraph(out, para);
				nest.closeAll();
				if (!pre) {
					out.append("<pre>");
					pre = true;
				}
				out.append(escape(line.substring(1))).append('\n');
				continue;
			}
			if (pre) {
				out.append("</pre>\n");
				pre = false;
			}
			char c = line.length() > 0 ? line.charAt(0) : ' ';
			String block = null;
			if (line.trim().length() == 0) {
				para = endParagraph(out, para);
				nest.closeAll();
			} else if (c == '*') {
				para = endParagraph(out, para);
				nest.closeAll();
				// Both passes test for a leading star, so this index points at this line's own
				// entry. The level plus one gives the tag: "**Title" renders as h3.
				String[] h = (String[]) body.headings.get(heading++);
				int level = Integer.parseInt(h[0]) + 1;
				out.append("<h").append(level).append(" id=\"").append(h[1]).append("\">")
					.append(convertInline(line.substring(level - 1).trim()))
					.append("</h").append(level).append(">\n");
			} else if (c == '-' || c == '+') {
				// Up to three leading - or + give the depth; "--x" is an item at depth 2. Nest
				// decides which list tags to open or close.
				para = endParagraph(out, para);
				int level = count(line, c);
				nest.item(c == '-' ? "ul" : "ol", level, "", convertInline(line.substring(level)));
			} else if (c == ':') {
				para = endParagraph(out, para);
				int level = count(line, c);
				String rest = line.substring(level);
				int bar = rest.indexOf('|');
				String term = bar < 0 ? rest : rest.substring(0, bar);
				String desc = bar < 0 ? "" : rest.substring(bar + 1);
				nest.item("dl", level, term.length() > 0 ? "<dt>" + convertInline(term) + "</dt>" : "",
						convertInline(desc));
			} else if (c == '&' && (block = blockPlugin(line.trim())) != null) {
				para = endParagraph(out, para);
				nest.closeAll();
				out.append(block).append('\n');
			} else {
				nest.closeAll();
				if (para == null) {
					para = new StringBuffer();
				} else {
					para.append('\n');
				}
				para.append(convertInline(line));
			}
		}
		if (pre) {
			out.append("</pre>\n");
		}
		endParagraph(out, para);
		nest.closeAll();
		return out.toString();
	}

	private StringBuffer endParagraph(StringBuffer out, StringBuffer para) {
		if (para != null) {
			out.append("<p>").append(para).append("</p>\n");
		}
		return null;
	}

	/**
	 * Counts at most 3 leading copies of c, so extra markers stay in the text. Returns 0 when the
	 * line does not start with c.
	 */
	private static int count(String line, char c) {
		int level = 0;
		while (level < 3 && level < line.length() && line.charAt(level) == c) {
			level++;
		}
		return level;
	}

	/**
	 * 一行がプラグイン呼び出し一つだけのとき、その結果を返す。
	 */
	private String blockPlugin(String line) {
		// call[0] is the index just past ';', so matching the line length means nothing follows
		// the call.
		int[] call = parseCall(line, 0);
		if (call != null && call[0] == line.length()) {
			return callPlugin(line, call);
		}
		return null;
	}

	/**
	 * インライン要素だけを変換する。
	 */
	public String convertInline(String text) throws UnsupportedEncodingException {
		StringBuffer out = new StringBuffer();
		Matcher m = INLINE.matcher(text);
		int pos = 0;
		while (pos < text.length() && m.find(pos)) {
			out.append(escape(text.substring(pos, m.start())));
			pos = m.end();
			// The groups are: 1 and 2, the alias and target of a bracket link; 3, &br;; 4, a
			// plugin name; 5, a WikiName such as FrontPage. &br; comes first in the pattern, so it
			// is never taken as a plugin.
			if (m.group(2) != null) {
				String name = m.group(2).trim();
				String alias = m.group(1) != null ? m.group(1) : name;
				out.append(processLinkBraketName(alias, AbstractPageManager.parsePath(name, page)));
			} else if (m.group(3) != null) {
				out.append("<br />");
			} else if (m.group(5) != null) {
				out.append(processLinkBraketName(m.group(5), m.group(5)));
			} else {
				// parseCall starts at the '&' and may run past the match over (params){text};. If
				// the call is malformed or no plugin answers, only the matched &name is written
				// and scanning resumes right after it.
				int[] call = parseCall(text, m.start());
				String html = call == null ? null : callPlugin(text, call);
				if (html != null) {
					out.append(html);
					pos = call[0];
				} else {
					out.append(escape(m.group()));
				}
			}
		}
		if (pos < text.length()) {
			out.append(escape(text.substring(pos)));
		}
		return out.toString();
	}

	/**
	 * &amp;名前(引数){テキスト}; を読み取る。{終わりの位置, 名前, 引数, テキスト の開始・終了} を返す。
	 * 引数とテキストは省略でき、テキストは '{…}' とも書ける。
	 */
	private static int[] parseCall(String text, int start) {
		// Returns {index after ';', name start, name end, params start, params end, text start,
		// text end}, with -1 for an absent part. For "&b(x){y};" at 0 the result is {9, 1, 2, 3,
		// 4, 6, 7}.
		int len = text.length();
		int p = start + 1;
		while (p < len && (Character.isLetterOrDigit(text.charAt(p)) || text.charAt(p) == '_')) {
			p++;
		}
		int[] call = new int[] {0, start + 1, p, -1, -1, -1, -1};
		if (p < len && text.charAt(p) == '(') {
			int close = matchClose(text, p, '(', ')');
			if (close < 0) {
				return null;
			}
			call[3] = p + 1;
			call[4] = close;
			p = close + 1;
		}
		boolean quoted = p + 1 < len && text.charAt(p) == '\'' && text.charAt(p + 1) == '{';
		int q = quoted ? p + 1 : p;
		if (q < len && text.charAt(q) == '{') {
			int close = matchClose(text, q, '{', '}');
			if (close < 0) {
				return null;
			}
			call[5] = q + 1;
			call[6] = close;
			p = close + 1;
			if (quoted && p < len && text.charAt(p) == '\'') {
				p++;
			}
		}
		if (p >= len || text.charAt(p) != ';') {
			return null;
		}
		call[0] = p + 1;
		return call;
	}

	/**
	 * Counts nesting to find the bracket that closes the one at open; for "(a(b))" from 0 it
	 * returns 5, and -1 if the bracket is never closed.
	 */
	private static int matchClose(String text, int open, char o, char c) {
		int depth = 0;
		for (int i = open; i < text.length(); i++) {
			if (text.charAt(i) == o) {
				depth++;
			} else if (text.charAt(i) == c && --depth == 0) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * プラグインを呼び出す。該当するビーンがなければ null を返す。
	 */
	private String callPlugin(String text, int[] call) {
		String beanName = "plugin_" + text.substring(call[1], call[2]);
		// A missing context, a missing bean or a bean that is not a NestPlugin each give null, and
		// callers then leave the text as written.
		if (context == null || !context.containsBean(beanName)) {
			return null;
		}
		Object bean = context.getBean(beanName);
		if (!(bean instanceof NestPlugin)) {
			return null;
		}
		NestPlugin plugin = (NestPlugin) bean;
		plugin.setUserAgent(userAgent);
		plugin.setSessionUtil(sessionUtil);
		plugin.setContextPath(contextPath);
		plugin.setConverter(this);
		plugin.setPage(page);
		// Params and text are escaped for <, > and " before the plugin sees them; an absent part
		// is passed as null.
		plugin.setParams(call[3] < 0 ? null : escape(text.substring(call[3], call[4])));
		plugin.setText(call[5] < 0 ? null : escape(text.substring(call[5], call[6])));
		try {
			return plugin.toHTML();
		} catch (PluginException e) {
			// A PluginException, subclasses included, becomes an errormsg span with its message
			// HTML-escaped. Unchecked exceptions propagate.
			return "<span class=\"errormsg\">" + HtmlUtils.htmlEscape(e.getMessage()) + "</span>";
		}
	}

	/**
	 * ページへのリンクを作る。
	 */
	public String processLinkBraketName(String alias, String page)
			throws UnsupportedEncodingException {
		// The page name is encoded with the configured charset: contextPath "/wiki" and page "Foo
		// Bar" under UTF-8 give /wiki/view.do?page=Foo+Bar. An unknown charset throws
		// UnsupportedEncodingException.
		JaJaWikiConfig config = (JaJaWikiConfig) context.getBean("config");
		String url = contextPath + "/view.do?page=" + URLEncoder.encode(page, config.getUrlEncode());
		if (sessionUtil != null) {
			url = sessionUtil.encodeURL(url);
		}
		return "<a href=\"" + url + "\">" + escape(alias) + "</a>";
	}

	private static String escape(String text) {
		// Only <, > and " are replaced; & is left alone, so entity references written in the page
		// reach the output unchanged.
		return text.replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	/**
	 * 変換中の文書。見出しの一覧を持つ。
	 */
	public static class Body {
		/** {レベル, アンカー, 見出し} */
		private List headings = new ArrayList();

		/**
		 * 見出しへのリンクを入れ子のリストにした目次を返す。
		 */
		public String createTOC() {
			StringBuffer out = new StringBuffer();
			Nest nest = new Nest(out);
			for (int idx = 0; idx < headings.size(); idx++) {
				String[] h = (String[]) headings.get(idx);
				nest.item("ul", Integer.parseInt(h[0]), "",
						"<a href=\"#" + h[1] + "\">" + h[2] + "</a>");
			}
			nest.closeAll();
			return out.toString();
		}
	}

	/**
	 * 入れ子のリスト (ul, ol, dl) を書き出す。
	 */
	private static class Nest {
		private StringBuffer out;
		private List tags = new ArrayList();

		Nest(StringBuffer out) {
			this.out = out;
		}

		/**
		 * Closes deeper lists, or a list of another tag at the same depth. At the same depth with
		 * the same tag it just closes the previous item, then opens lists down to level. ("ul",1)
		 * followed by ("ul",2) writes <ul><li>a<ul><li>b. level must be at least 1.
		 */
		void item(String tag, int level, String head, String content) {
			while (tags.size() > level || (tags.size() == level && !tag.equals(tags.get(level - 1)))) {
				pop();
			}
			if (tags.size() == level) {
				out.append(itemTag(tag, true)).append('\n');
			}
			while (tags.size() < level) {
				out.append('<').append(tag).append('>');
				tags.add(tag);
				if (tags.size() < level) {
					out.append(itemTag(tag, false));
				}
			}
			out.append(head).append(itemTag(tag, false)).append(content);
		}

		void closeAll() {
			while (tags.size() > 0) {
				pop();
			}
		}

		private void pop() {
			String tag = (String) tags.remove(tags.size() - 1);
			out.append(itemTag(tag, true)).append("</").append(tag).append(">\n");
		}

		private static String itemTag(String tag, boolean close) {
			return (close ? "</" : "<") + ("dl".equals(tag) ? "dd" : "li") + ">";
		}
	}
}
