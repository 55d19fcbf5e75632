/*
 * Checks the wiki markup converter end to end. Each test stores pages through the real
 * FilePageManager in a temporary folder and compares the HTML that ConvertHtml produces. The tests
 * cover block and inline syntax, the table of contents, and plugins such as insert, navi, comment,
 * ref, the applets and the product lookup. setUp opens a new Spring context for every test and
 * tearDown closes it, so pages and files stay within one test. The comment plugin is posted
 * through PluginAction as a form would post it, and InsertTag is rendered into a mock JSP
 * response.
 */
package cx.ath.kgslab.wiki.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import cx.ath.kgslab.wiki.ConvertHtml;
import cx.ath.kgslab.wiki.WikiContext;
import cx.ath.kgslab.wiki.pageman.FilePageManager;
import cx.ath.kgslab.wiki.pages.Page;
import cx.ath.kgslab.wiki.plugin.exception.PluginException;
import cx.ath.kgslab.wiki.struts.action.PluginAction;
import cx.ath.kgslab.wiki.struts.form.PluginForm;
import cx.ath.kgslab.wiki.taglib.InsertTag;

import java.io.File;
import java.io.FileOutputStream;
import java.text.MessageFormat;

import javax.servlet.ServletContext;

import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionServlet;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockPageContext;
import org.springframework.web.context.support.XmlWebApplicationContext;

public class ConvertHtmlTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Rebuilt in setUp for each test; manager and converter are beans taken from this context.
	 */
	XmlWebApplicationContext context;
	FilePageManager manager;
	ConvertHtml converter;

	@Before
	public void setUp() {
		context = WikiContext.open(folder.getRoot());
		manager = (FilePageManager) context.getBean("pageManager");
		converter = (ConvertHtml) context.getBean("converter");
		// Every link in the expected HTML starts with /wiki because of this context path.
		converter.setContextPath("/wiki");
	}

	@After
	public void tearDown() {
		context.close();
	}

	/**
	 * Stores the page before converting it, so plugins that look pages up by name (insert, navi,
	 * comment) can find it, and later calls can reach it through the manager.
	 */
	String convert(String name, String content) throws Exception {
		Page page = WikiContext.page(name, content);
		manager.putPage(page);
		return converter.convert(page);
	}

	/**
	 * Writes UTF-8 text at a path relative to the context root and creates parent folders; used
	 * for attachments, applet jars and product XML answers.
	 */
	void write(String name, String content) throws Exception {
		File file = new File(folder.getRoot(), name);
		file.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(file);
		out.write(content.getBytes("UTF-8"));
		out.close();
	}

	@Test
	public void blocksAndInlineMarkupConvert() throws Exception {
		// The input covers a heading, HTML escaping, WikiName and bracket links with an alias and
		// relative paths, nested bullet and definition lists, preformatted lines and entities.
		String html = convert("Book/Chapter", "*Title\n"
				+ "Some <text> with \"quotes\"\n"
				+ "and WikiName, [[Other]], [[alias>./Sub]], [[../Up]]&br;end\n"
				+ "\n"
				+ "-one\n"
				+ "--two\n"
				+ "-three\n"
				+ "+first\n"
				+ ":term|desc\n"
				+ "::inner|deep\n"
				+ ":|more\n"
				+ " pre <b> &amp;\n"
				+ " second\n"
				+ "&amp; &#38; &nothing; &nothing(x){y}; AT&T\n"
				+ "&color(red){block};");
		// Relative links resolve against the page path: under Book/Chapter, ./Sub becomes
		// Book/Chapter/Sub and ../Up becomes Book/Up, and the slash is encoded as %2F. The entity
		// line comes out unchanged, including &nothing; and the bare & in AT&T.
		assertEquals("<h2 id=\"h0\">Title</h2>\n"
				+ "<p>Some &lt;text&gt; with &quot;quotes&quot;\n"
				+ "and <a href=\"/wiki/view.do?page=WikiName\">WikiName</a>, "
				+ "<a href=\"/wiki/view.do?page=Other\">Other</a>, "
				+ "<a href=\"/wiki/view.do?page=Book%2FChapter%2FSub\">alias</a>, "
				+ "<a href=\"/wiki/view.do?page=Book%2FUp\">../Up</a><br />end</p>\n"
				+ "<ul><li>one<ul><li>two</li></ul>\n</li>\n<li>three</li></ul>\n"
				+ "<ol><li>first</li></ol>\n"
				+ "<dl><dt>term</dt><dd>desc<dl><dt>inner</dt><dd>deep</dd></dl>\n</dd>\n<dd>more</dd></dl>\n"
				+ "<pre>pre &lt;b&gt; &amp;\nsecond\n</pre>\n"
				+ "<p>&amp; &#38; &nothing; &nothing(x){y}; AT&T</p>\n"
				+ "<span style=\"color:red;\">block</span>\n", html);
	}

	@Test
	public void contentsListsTheHeadingsOfThePage() throws Exception {
		// &contents; comes before the headings yet lists all three of them; ** nests B under A,
		// and the ids h0, h1 and h2 follow heading order.
		String html = convert("Toc", "&contents;\n*A\n**B\n*C\n&comment;");
		assertTrue(html, html.startsWith("<ul><li><a href=\"#h0\">A</a><ul><li><a href=\"#h1\">B</a></li></ul>\n"
				+ "</li>\n<li><a href=\"#h2\">C</a></li></ul>\n\n<h2 id=\"h0\">A</h2>"));
		// After conversion, createTOC on the converter's body returns an empty string.
		assertEquals("", converter.getBody().createTOC());
	}

	@Test
	public void insertShowsAnotherPageOrItsMessage() throws Exception {
		// Other is stored first so &insert(Other) finds it, while Missing is never stored.
		convert("Other", "*Inserted\n&contents;");
		String html = convert("Host", "*Host\n&insert(Other);\n&insert(Missing);\n&contents;");
		// The inserted page keeps its own heading ids, starting again at h0, and its own contents
		// list.
		assertTrue(html, html.indexOf("<h2 id=\"h0\">Inserted</h2>\n<ul><li><a href=\"#h0\">Inserted</a>") > 0);
		assertTrue(html, html.indexOf("<span class=\"errormsg\">この部分に挿入しようとしたページ &#39;Missing&#39; は見つかりませんでした。</span>") > 0);
		// The host's contents list at the end names only Host, not the inserted heading.
		assertTrue(html, html.endsWith("<ul><li><a href=\"#h0\">Host</a></li></ul>\n\n"));
	}
	@Test
	public void inlinePluginsAndTheirErrors() throws Exception {
		// 1x fails aname's rule that a name must start with a letter, and bad! and x are rejected
		// by color and size. The body of size still has its bracket link converted.
		String html = convert("Inline", "&aname(top);&aname(1x); &color(#f00){c}; &color(bad!){c}; "
				+ "&size(12){s [[P]]}; &size(x){s}; &style(color:blue){t}; &ruby(yomi){漢字};");
		assertEquals("<p><a name=\"top\" /><span class=\"errormsg\">"
				+ "パラメータは半角アルファベットから始まる半角アルファベット・数字・ハイフン・アンダースコアからなる文字列である必要があります</span> "
				+ "<span style=\"color:#f00;\">c</span> <span class=\"errormsg\">パラメータが不正です。(bad!)</span> "
				+ "<span style=\"font-size:12px;\">s <a href=\"/wiki/view.do?page=P\">P</a></span> "
				+ "<span class=\"errormsg\">パラメータが不正です。フォントのサイズ(単位はピクセル)を正の整数値で指定してください。</span> "
				+ "<span style=\"color:blue\">t</span> "
				+ "<ruby><rb>漢字</rb><rp>(</rp><rt>yomi</rt><rp>)</rp></ruby></p>\n", html);
	}

	@Test
	public void naviLinksThePagesOfItsIndex() throws Exception {
		convert("Book", "-[[./Ch1]]\n-[[Second>./Ch2]]\n-ThirdPage\n--[[./Nested]]\ntext");
		String head = convert("Book/Ch2", "&navi(Book);");
		// In Book's list, ./Ch1 resolves to Book/Ch1, and Ch2 sits between it and ThirdPage, so
		// these two become Prev and Next.
		assertEquals("<ul class=\"navi\">\n"
				+ " <li class=\"navi_left\"><a href=\"/wiki/view.do?page=Book%2FCh1\">Prev</a></li>\n"
				+ " <li class=\"navi_right\"><a href=\"/wiki/view.do?page=ThirdPage\">Next</a></li>\n"
				+ " <li class=\"navi_none\"><a href=\"/wiki/view.do?page=Book\">Book</a></li>\n"
				+ "</ul><hr class=\"full_hr\"/>\n", head);
		// foot with Home as the third argument adds a Home link and labels the index link Up; each
		// neighbour link shows the page name under Prev or Next.
		String foot = convert("Book/Ch2", "&navi(Book,foot,Home);");
		assertTrue(foot, foot.indexOf("Prev</a><br /><a href=\"/wiki/view.do?page=Book%2FCh1\">Book/Ch1</a>") > 0);
		assertTrue(foot, foot.indexOf("Next</a><br /><a href=\"/wiki/view.do?page=ThirdPage\">ThirdPage</a>") > 0);
		assertTrue(foot, foot.indexOf("<a href=\"/wiki/view.do?page=Home\">Home</a><br /><a href=\"/wiki/view.do?page=Book\">Up</a>") > 0);
		// A page that the index does not list gets no navigation at all.
		assertEquals("", convert("Elsewhere", "&navi(Book);").trim());
		// A missing index name and an unaccepted position such as middle both produce error
		// messages instead of navigation.
		assertEquals("<span class=\"errormsg\">第1引数(目次ページ名)は必須です。</span>\n", convert("Book/Ch1", "&navi;"));
		assertTrue(convert("Book/Ch1", "&navi(Book,middle);").indexOf("第2引数には") > 0);
	}

	@Test
	public void commentPostsThroughPluginActionAndShowsTheLatest() throws Exception {
		// The page and plugin name go into hidden fields so a post reaches PluginAction; the
		// argument 2 limits how many comments are shown, and the form states that limit.
		String form = convert("FrontPage", "&comment(2);");
		assertTrue(form, form.indexOf("<input type=\"hidden\" name=\"page\" value=\"FrontPage\" />") > 0);
		assertTrue(form, form.indexOf("<input type=\"hidden\" name=\"plugin\" value=\"comment\" />") > 0);
		assertTrue(form, form.indexOf("最新の2件のみ表示しています") > 0);

		// Three posts: the first falls outside the limit of two, the second has an empty name, and
		// the third has markup in its message.
		post("comment", "FrontPage", null, "太郎", "first");
		post("comment", "FrontPage", null, "", "second");
		post("comment", "FrontPage", null, "花子", "third <b>");
		// With no id, comments go to the child page コメント, whose content starts with a heading and
		// adds one list item per comment, with the name as a bracket link.
		assertTrue(manager.getPage("FrontPage").containChild("コメント"));
		Page log = manager.getPage("FrontPage/コメント");
		assertTrue(log.getContent(), log.getContent().startsWith("*コメントログ\n-first : [[太郎]] "));

		String html = converter.convert(manager.getPage("FrontPage"));
		// Only the two latest comments appear: the empty name stays as the literal [[]], the <b>
		// in the message is escaped, and 花子 becomes a link with its name percent-encoded.
		assertTrue(html, html.indexOf("first") < 0);
		assertTrue(html, html.indexOf("<li>second : [[]] ") > 0);
		assertTrue(html, html.indexOf("<li>third &lt;b&gt; : <a href=\"/wiki/view.do?page=%E8%8A%B1%E5%AD%90\">花子</a> ") > 0);

		// A non-null id picks another child page, here ログ, to hold the log.
		post("comment", "FrontPage", "ログ", "次郎", "named");
		assertTrue(manager.getPage("FrontPage/ログ").getContent().indexOf("-named : [[次郎]]") > 0);
		String quoted = convert("a\"b<c>", "&comment;");
		// The page name is escaped as &quot;, &lt; and &gt; inside the hidden field's value.
		assertTrue(quoted, quoted.indexOf("<input type=\"hidden\" name=\"page\" value=\"a&quot;b&lt;c&gt;\" />") > 0);
		// A first argument that is not a positive number is rejected, so a log name must come
		// second, as in &comment(5,ログ).
		assertEquals("<span class=\"errormsg\">パラメータが不正です。最大表示数には正の整数を与えてください。</span>\n",
				convert("Bad", "&comment(ログ);"));
		String named = convert("FrontPage", "&comment(5,ログ);");
		assertTrue(named, named.indexOf("<input type=\"hidden\" name=\"id\" value=\"ログ\" />") > 0);
		assertTrue(named, named.indexOf("<li>named : ") > 0);

		// insert is not an action plugin, so PluginAction throws a PluginException instead of
		// returning a forward.
		try {
			post("insert", "FrontPage", null, "x", "y");
			fail();
		} catch (PluginException e) {
			assertEquals("プラグイン <insert> は、アクションプラグインではありません。", e.getMessage());
		}
	}

	/**
	 * Runs PluginAction as a form post would: the plugin, page and id go into the form, options
	 * hold the name and message, and the action must return the reload forward. A null id uses the
	 * default log page.
	 */
	void post(String plugin, String page, String id, String name, String message) throws Exception {
		final ServletContext servletContext = context.getServletContext();
		PluginAction action = new PluginAction();
		action.setServlet(new ActionServlet() {
			public ServletContext getServletContext() {
				return servletContext;
			}
		});
		ActionMapping mapping = new ActionMapping();
		mapping.addForwardConfig(new ActionForward("reload", "/view.jsp", false));
		PluginForm form = new PluginForm();
		form.setPage(page);
		form.setPlugin(plugin);
		form.setId(id);
		form.setOptions(new Object[] {name, message});
		ActionForward forward = action.execute(mapping, form, new MockHttpServletRequest(), new MockHttpServletResponse());
		assertEquals("/view.jsp", forward.getPath());
	}

	@Test
	public void refShowsAttachedImagesFilesAndSvg() throws Exception {
		// Files under upload/<page> act as that page's attachments.
		write("upload/FrontPage/a.png", "png");
		write("upload/FrontPage/doc.txt", "text");
		write("upload/FrontPage/d.svg", "<svg xmlns='http://www.w3.org/2000/svg' width='120' height='80'/>");
		String html = convert("FrontPage", "&ref(a.png); &ref(doc.txt){文書}; &ref(d.svg); &ref(none.txt); &ref(../../x.txt);");
		// A .png becomes an img, another file becomes a link whose text is the braced label, and
		// an .svg becomes an object sized from the file's width and height attributes.
		assertTrue(html, html.startsWith("<p><img src=\"/wiki/upload/FrontPage/a.png\" alt=\"a.png\" /> "
				+ "<a href=\"/wiki/upload/FrontPage/doc.txt\">文書</a> "
				+ "<object data=\"/wiki/upload/FrontPage/d.svg\" type=\"image/svg+xml\" width=\"120\" height=\"80\">d.svg"));
		assertTrue(html, html.indexOf("<span class=\"errormsg\">添付ファイル &#39;none.txt&#39; は見つかりませんでした。</span>") > 0);
		// A name that climbs out of the folder with ../ also gets an attachment error naming it.
		assertTrue(html, html.indexOf("添付ファイル &#39;../../x.txt&#39;") > 0);

		// Sizes given in cm are not plain numbers, so the SVG analysis fails and the message names
		// the file's URL.
		write("upload/FrontPage/cm.svg", "<svg xmlns='http://www.w3.org/2000/svg' width='10cm' height='5cm'/>");
		assertEquals("<span class=\"errormsg\">SVG画像の解析に失敗しました。: /wiki/upload/FrontPage/cm.svg</span>\n",
				convert("FrontPage", "&ref(cm.svg);"));
		// An SVG at an internal address such as localhost is refused with its own message.
		assertEquals("<span class=\"errormsg\">内部のアドレスにあるSVG画像は参照できません。: http://localhost:1/d.svg</span>\n",
				convert("FrontPage", "&ref(http://localhost:1/d.svg);"));
	}

	@Test
	public void appletsNeedTheirJarAtTheRoot() throws Exception {
		// Without SVGEditor.jar and BBSPainter.jar at the context root, whiteboard and paint each
		// print an error instead of an object tag.
		String missing = convert("Draw", "&whiteboard;\n&paint;");
		assertEquals("<span class=\"errormsg\">SVGEditor.jarがコンテキストのルートに存在しません。</span>\n"
				+ "<span class=\"errormsg\">BBSPainter.jarがコンテキストのルートに存在しません。</span>\n", missing);
		write("SVGEditor.jar", "");
		write("BBSPainter.jar", "");
		// whiteboard uses 640x480 and passes page, name and compress, plus overwrite=true as
		// param1. applet takes a jar, a class, a flag, a width, a height and key:value parameters.
		String html = convert("Draw", "&whiteboard(pic,true);\n&paint(320,240);\n&applet(SVGEditor.jar,x.Main,false,10,20,k:v);");
		assertTrue(html, html.startsWith("<object codetype=\"application/x-java-applet\" width=\"640\" height=\"480\" "
				+ "archive=\"SVGEditor.jar\" classid=\"java:cx.ath.kgslab.svgeditor.MainApplet\" codebase=\"/wiki/\">\n"
				+ "<param name='page' value='Draw' />\n<param name='name' value='pic' />\n<param name='compress' value='true' />\n"
				+ "<param name='param1' value='overwrite=true' />\n"));
		assertTrue(html, html.indexOf("width=\"320\" height=\"240\" archive=\"BBSPainter.jar\" classid=\"java:Main\"") > 0);
		assertTrue(html, html.indexOf("<param name='action' value='/wiki/upload.do' />") > 0);
		assertTrue(html, html.indexOf("width=\"10\" height=\"20\" archive=\"SVGEditor.jar\" classid=\"java:x.Main\" codebase=\"/wiki/\">\n<param name='k' value='v' />") > 0);
		// applet insists on a .jar extension and needs at least the jar and the class name.
		assertTrue(convert("Draw", "&applet(a.zip,Main);").indexOf("拡張子は&#39;jar&#39;である必要があります") > 0);
		assertEquals("<span class=\"errormsg\">パラメータの数が足りません。jarファイル名とクラス名は必須です。</span>\n",
				convert("Draw", "&applet;"));
		// Up.jar exists only under the page's upload folder, and the codebase then points there.
		// With user agent 3, the key:value pair becomes an attribute followed by pluginspage.
		write("upload/Draw/Up.jar", "");
		converter.setUserAgent(3);
		String embed = convert("Draw", "&applet(Up.jar,x.Main,true,10,20,k:v);");
		assertTrue(embed, embed.indexOf("codebase=\"/wiki/upload/Draw\" k=\"v\" pluginspage=") > 0);
	}

	@Test
	public void amazonReadsTheLiteAnswer() throws Exception {
		// Files named <ASIN>.xml in the temporary folder serve as the lookup answers, because
		// amazon() points the plugin's URL format at that folder.
		write("4000000001.xml", "<?xml version='1.0' encoding='UTF-8'?><ProductInfo>"
				+ "<Details url='http://shop/4000000001'><ProductName>本</ProductName>"
				+ "<Authors><Author>著者A</Author><Author>著者B</Author></Authors>"
				+ "<ReleaseDate>2004/01/01</ReleaseDate><Manufacturer>出版社</Manufacturer>"
				+ "<ImageUrlSmall>http://img/s.jpg</ImageUrlSmall><ImageUrlMedium>http://img/m.jpg</ImageUrlMedium>"
				+ "<ImageUrlLarge>http://img/l.jpg</ImageUrlLarge></Details></ProductInfo>");
		write("0000000000.xml", "<?xml version='1.0' encoding='UTF-8'?><ProductInfo><ErrorMsg>none</ErrorMsg></ProductInfo>");
		// With only the ASIN, the plugin shows the medium image linked to the product URL.
		assertEquals("<a href=\"http://shop/4000000001\"><img src=\"http://img/m.jpg\" alt=\"本\"/>\n</a>",
				amazon("4000000001"));
		// small and right pick the small image floated right; the pipe list adds the name, each
		// author, the manufacturer and the date, in that order.
		assertEquals("<a href=\"http://shop/4000000001\"><img style=\"float:right\" src=\"http://img/s.jpg\" alt=\"本\"/>\n"
				+ "本\n</a>著者A\n著者B\n出版社\n2004/01/01\n",
				amazon("4000000001,small,right,image|prodname|author|manufacturer|release"));
		// An answer without Details gives empty output, while an ASIN with no file behind it
		// throws PluginException.
		assertEquals("", amazon("0000000000"));
		try {
			amazon("9999999999");
			fail();
		} catch (PluginException e) {
		}
	}

	String amazon(String params) throws Exception {
		Amazon amazon = (Amazon) context.getBean("plugin_amazon");
		// The format's {1} receives the ASIN, as the file names 4000000001.xml and 0000000000.xml
		// show; setting it here sends every lookup on this bean to local files.
		amazon.AMAZON_URL_FORMAT = new MessageFormat(folder.getRoot().toURI() + "{1}.xml");
		amazon.setParams(params);
		return amazon.toHTML();
	}

	@Test
	public void insertTagWritesThePageIntoTheJsp() throws Exception {
		// The page is stored first so the tag can load it by name.
		convert("Shown", "*Shown\n&comment;");
		MockHttpServletRequest request = new MockHttpServletRequest(context.getServletContext());
		request.setContextPath("/wiki");
		request.addParameter("page", "Shown");
		request.addHeader("User-Agent", "Mozilla/5.0");
		MockHttpServletResponse response = new MockHttpServletResponse();
		response.setCharacterEncoding("UTF-8");
		InsertTag tag = new InsertTag();
		// The tag writes straight into the mock response, so both doStartTag calls append to it,
		// the second with the not-found message for Missing.
		tag.setPageContext(new MockPageContext(context.getServletContext(), request, response));
		tag.setPage("Shown");
		tag.doStartTag();
		tag.setPage("Missing");
		tag.doStartTag();
		String html = response.getContentAsString();
		assertTrue(html, html.startsWith("<h2 id=\"h0\">Shown</h2>\n<form method=\"post\" action=\"/wiki/plugin.do\">"));
		assertTrue(html, html.indexOf("<input type=\"hidden\" name=\"page\" value=\"Shown\" />") > 0);
		assertTrue(html, html.endsWith("<span class=\"errormsg\">この部分に挿入しようとしたページ &#39;Missing&#39; は見つかりませんでした。</span>\n"));
	}
}
