/*
 * Builds the HTML that embeds a Java applet in a wiki page. It reads positional parameters in this
 * order: jar name, class name, an optional attach flag, width, height, then any number of
 * name:value applet parameters. The jar must exist under the servlet context before any markup is
 * made. One of three templates is chosen by the inherited userAgent and filled by MessageFormat,
 * with escaped applet parameters rendered both as param elements and as embed attributes.
 */
package cx.ath.kgslab.wiki.plugin;

import cx.ath.kgslab.webutil.UserAgentUtil;
import cx.ath.kgslab.wiki.PageManager;
import cx.ath.kgslab.wiki.plugin.exception.JarNotFoundException;
import cx.ath.kgslab.wiki.plugin.exception.PluginException;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.springframework.web.context.WebApplicationContext;

/**
 * アプレットプラグイン。
 * アプレットの貼り付けを行う。
 * ユーザエージェントによって出力するタグの形式を変えている。
 * 
 */
public class Applet extends PluginBase {

	/**
	 * Placeholders shared by all templates: {0} text, {1} width, {2} height, {3} archive, {4}
	 * class, {5} codebase URL, {6} param elements. The patterns contain no apostrophes, because
	 * MessageFormat would treat one as a quote.
	 */
	static final String MSIE_FORMAT = "<object classid=\"clsid:8AD9C840-044E-11D1-B3E9-00805F499D93\" "
			+ "codebase=\"http://java.sun.com/products/plugin/autodl/jinstall-1_4_0-win.cab#Version=1,4,0_mn\" "
			+ "alt=\"{0}\" width=\"{1}\" height=\"{2}\">\n<param name=\"java_type\" value=\"application/x-java-applet\">\n"
			+ "<param name=\"java_archive\" value=\"{3}\">\n<param name=\"java_code\" value=\"{4}\">\n"
			+ "<param name=\"java_codebase\" value=\"{5}\">\n{6}{0}</object>\n";

	static final String OPERA_MOZILLA_FORMAT = "<object codetype=\"application/x-java-applet\" "
			+ "width=\"{1}\" height=\"{2}\" " + "archive=\"{3}\" " + "classid=\"java:{4}\" " + "codebase=\"{5}\">\n"
			+ "{6}{0}<br/>動作させるには、Java pluginをインストールしてください。"
			+ "<a href=\"http://www.java.com/\">Get Java!</a>" + "</object>\n";

	/**
	 * Only this template uses {7}, since embed takes applet parameters as attributes rather than
	 * child elements.
	 */
	static final String NETSCAPE_FORMAT = "<embed type=\"application/x-java-applet;jpi-version=1.4\" "
			+ "width=\"{1}\" height=\"{2}\" " + "archive=\"{3}\" " + "code=\"{4}\" " + "codebase=\"{5}\" {7}"
			+ "pluginspage=\"http://www.java.com/\">\n"
			+ "{6}<noembed>{0}<br/>"
			+ "動作させるには、Java pluginをインストールしてください。"
			+ "</noembed></embed>\n";

	/**
	 * {@inheritDoc}
	 */
	public String toHTML() throws PluginException {
		// Null parameters become an empty list, so they fail the size check below instead of
		// throwing NullPointerException.
		List params = Arrays.asList(this.getParams() == null ? new String[0] : this.getParams());
		String width = "300";
		String height = "200";
		if (params.size() < 2) {
			throw new PluginException("パラメータの数が足りません。jarファイル名とクラス名は必須です。");
		}

		Iterator ite = params.iterator();
		String archive = (String) ite.next();
		String code = (String) ite.next();

		// The codebase starts at the web application root and is used both for the file lookup
		// and, prefixed with contextPath, for the URL.
		String codebase = "/";
		// The archive must be a bare file name, so the jar is looked up directly in the codebase
		// directory.
		if (archive.indexOf('/') >= 0 || archive.indexOf('\\') >= 0) {
			throw new PluginException("jarファイル名が不正です。'/'や'\\'を含むことは出来ません。");
		} else if (!archive.endsWith(".jar") && !archive.endsWith(".JAR")) {
			throw new PluginException("jarファイル名が不正です。拡張子は'jar'である必要があります。");
		}

		StringBuffer paramElements = new StringBuffer();
		StringBuffer embedAttributes = new StringBuffer();

		// Width, height and applet parameters are read only if an attach flag is present. Any flag
		// other than "true" (case-insensitive) keeps the codebase at "/".
		if (ite.hasNext()) {
			String upload = (String) ite.next();
			if ("true".equalsIgnoreCase(upload)) {
				try {
					codebase += "upload/" + ((PageManager) context.getBean("pageManager")).encodePath(page);
				} catch (UnsupportedEncodingException e) {
					throw new PluginException(e.getMessage(), e);
				}
			}

			if (ite.hasNext()) {
				String temp = (String) ite.next();
				checkInt(temp, "パラメータが不正です。アプレットの幅には正の整数を与えてください。");
				width = temp;
			}

			if (ite.hasNext()) {
				String temp = (String) ite.next();
				checkInt(temp, "パラメータが不正です。アプレットの高さには正の整数を与えてください。");
				height = temp;
			}

			// Each extra parameter is split at its first colon, so "bg:#fff:x" gives name "bg" and
			// value "#fff:x". A missing colon or an empty name (idx <= 0) is rejected.
			while (ite.hasNext()) {
				String param = (String) ite.next();
				int idx = param.indexOf(':');
				if (idx <= 0) {
					throw new PluginException(
							"アプレットパラメータの書式が間違っています。[パラメータ名]:[値]の書式で記述してください。");
				}
				String name = param.substring(0, idx);
				String value = param.substring(idx + 1);
				createParamElement(paramElements, embedAttributes, name, value);
			}
		}
		// The cast gives access to the servlet context, whose getRealPath maps the codebase to a
		// directory on disk.
		WebApplicationContext appctx = (WebApplicationContext) context;
		File jar = new File(appctx.getServletContext().getRealPath(codebase), archive);
		if (!jar.exists()) {
			throw new JarNotFoundException("Jarファイルが見つかりません。Jarファイル名が間違っているか、"
					+ "Jarファイルの場所が間違っている可能性があります。");
		}

		// Any agent other than the two checked below gets the object form without a classid.
		String formatString = OPERA_MOZILLA_FORMAT;
		if (this.userAgent == UserAgentUtil.UA_MSIE) {
			formatString = MSIE_FORMAT;
		} else if (this.userAgent == UserAgentUtil.UA_OldNetscape) {
			formatString = NETSCAPE_FORMAT;
		}
		// Width and height are passed as Strings, so MessageFormat inserts them as written rather
		// than applying locale number formatting.
		MessageFormat format = new MessageFormat(formatString);
		return format.format(new Object[] { text, width, height, escapeAttribute(archive), escapeAttribute(code),
				contextPath + codebase, paramElements.toString(), embedAttributes.toString() });
	}

	/**
	 * Every pair is written to both buffers. paramElements appears in all templates, while
	 * embedAttributes appears only in the embed form.
	 */
	private void createParamElement(StringBuffer paramElements, StringBuffer embedAttributes, String name, String value) {
		String escapedName = escapeAttribute(name);
		String escapedValue = escapeAttribute(value);
		paramElements.append("<param name='").append(escapedName).append("' value='").append(escapedValue).append("' />\n");
		embedAttributes.append(escapedName).append("=\"").append(escapedValue).append("\" ");
	}

	/**
	 * Replaces the five markup characters with entities, so "a<'b" becomes "a&lt;&#39;b". The
	 * result fits inside both single- and double-quoted attributes.
	 */
	private static String escapeAttribute(String value) {
		StringBuffer sb = new StringBuffer(value.length());
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			switch (c) {
			case '&':
				sb.append("&amp;");
				break;
			case '<':
				sb.append("&lt;");
				break;
			case '>':
				sb.append("&gt;");
				break;
			case '"':
				sb.append("&quot;");
				break;
			case '\'':
				sb.append("&#39;");
				break;
			default:
				sb.append(c);
			}
		}
		return sb.toString();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String getPluginHelp() {
		// The usage text lists the same positional order that toHTML reads.
		return "***{0}:アプレット貼り付け\n"
				+ " &amp;{0}(jarファイル名, アプレットクラス名[, attachフラグ, [width, [height[, params[...]]]]]);\n"
				+ "&#38;{0}を記述すると、その場所にJavaアプレットが挿入される。\n"
				+ ":jarファイル名|アプレットを格納しているJarファイルの名前(必須)\n"
				+ ":アプレットクラス名|アプレットのクラス名(必須)\n"
				+ ":attachフラグ|Jarファイルがページに添付されたものかどうかを示すフラグ。\n"
				+ ":|true:ページ添付されている。\n"
				+ ":|false:システムに含まれている。\n"
				+ ":width|アプレットの表示領域の幅。\n"
				+ ":height|アプレットの表示領域の高さ。\n"
				+ ":params|アプレット固有のパラメータ。\n"
				+ ":|「<パラメータ名>:<パラメータ値>」の形式で記述する。\n"
				+ "-アプレットプラグインは、ブロック要素として扱われるべきです。\n"
				+ "-アプレットプラグインは、他の要素の子要素になることはできません。\n"
				+ "-アプレットプラグインは、他の要素を子要素にすることはできません。";
	}
}
