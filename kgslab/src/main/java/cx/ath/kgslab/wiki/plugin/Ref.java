/*
 * Renders a reference to an attached file or an http/https URL as an image tag, an SVG object
 * element or a plain link, choosing by file extension. Attachments are looked up under the
 * configured upload directory, in the page named after the first comma. They are rejected if their
 * canonical path leaves that directory or the file does not exist. SVG sources are parsed with
 * SVGHandler to read the width and height for the object element, and a remote SVG is fetched only
 * after every address of its host is checked against loopback and internal ranges.
 */
package cx.ath.kgslab.wiki.plugin;

import cx.ath.kgslab.wiki.plugin.exception.PluginException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.URL;
import java.util.zip.GZIPInputStream;

import javax.xml.parsers.FactoryConfigurationError;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class Ref extends PluginBase {

	public Ref() {
	}

	public String toHTML() throws PluginException {
		boolean isImage = false;
		String href = params;
		File path = null;

		// http,httpsから始まっていなかったら添付ファイルと判断
		if (!params.startsWith("http://") && !params.startsWith("https://")) {
			// カンマ以降は添付ファイルのページ名
			int idx = params.indexOf(',');
			// The test is idx > 0, so "a.png,Other" sets page to "Other" and params to "a.png",
			// while ",x" is left whole.
			if(idx > 0) {
				page = params.substring(idx + 1);
				params = params.substring(0, idx);
			}

			String dir = page;
			try {
				dir = pageManager.encodePath(page);
			} catch (UnsupportedEncodingException ex) {
				throw new PluginException(ex);
			}

			href = "/upload/" + dir + "/" + params;
			// The file path and the link are built from the same encoded page directory, so both
			// point at the same upload entry.
			path = new File(config.getUploadPath(), dir + "/" + params);
			href = encodeURL(contextPath + href);
			boolean inside = false;
			try {
				// Canonical paths resolve ".." segments, so a name such as "../x" lands outside
				// the upload directory and is reported as not found.
				inside = isInside(new File(config.getUploadPath(), ""), path);
			} catch (IOException ex) {
				throw new PluginException(ex);
			}
			if (!inside || !path.exists()) {
				throw new PluginException("添付ファイル '" + params
						+ "' は見つかりませんでした。");
			}
		}
		String[] imgExt = config.getImgExt();
		for (int i = 0; i < imgExt.length; i++) {
			// Stops at the first configured extension that matches, ignoring case.
			if (isImage = checkExt(params, imgExt[i])) {
				break;
			}
		}

		// The setters never leave text null, so an empty body falls back to the file name or URL.
		String alt = (text != null && text.length() > 0) ? text : params;
		if (isImage) {
			// 画像ファイル
			return "<img src=\"" + href + "\" alt=\"" + alt + "\" />";
		}

		// Object要素に変換
		boolean svgz = checkExt(params, ".svgz");
		// Both flags are needed because ".svgz" does not end with ".svg".
		boolean svg = checkExt(params, ".svg");
		if (svg || svgz) {
			return makeSvgView(href, path, alt, svgz);
		} else {
			return "<a href=\"" + href + "\">" + alt + "</a>";
		}

	}

	private String makeSvgView(String href, File path, String alt, boolean svgz)
			throws FactoryConfigurationError, PluginException {

		try {
			SAXParserFactory factory = SAXParserFactory.newInstance();
			factory.setNamespaceAware(true);
			// 外部エンティティ・外部DTDは読み込まない
			disableFeature(factory, "http://xml.org/sax/features/external-general-entities");
			disableFeature(factory, "http://xml.org/sax/features/external-parameter-entities");
			disableFeature(factory, "http://apache.org/xml/features/nonvalidating/load-external-dtd");
			SAXParser parser = factory.newSAXParser();

			InputStream is = null;
			// path is null only for http/https references, so attachments are read from disk and
			// URLs over the network.
			if (path != null) {
				is = new FileInputStream(path);
			} else {
				URL url = new URL(href);
				// サーバ自身や内部のネットワークのアドレスは読みに行かない
				InetAddress[] addresses = InetAddress.getAllByName(url.getHost());
				for (int i = 0; i < addresses.length; i++) {
					InetAddress address = addresses[i];
					// Every address the host resolves to is checked, not just the first. The last
					// test masks the first IPv6 byte with 0xfe, so first bytes 0xfc and 0xfd are
					// both refused.
					if (address.isLoopbackAddress() || address.isSiteLocalAddress()
							|| address.isLinkLocalAddress() || address.isAnyLocalAddress()
							|| (address instanceof Inet6Address && (address.getAddress()[0] & 0xfe) == 0xfc)) {
						throw new PluginException("内部のアドレスにあるSVG画像は参照できません。: " + href);
					}
				}
				HttpURLConnection connection = (HttpURLConnection) url.openConnection();
				// Redirects are not followed, so the body is read only from the host whose
				// addresses were checked above.
				connection.setInstanceFollowRedirects(false);
				is = connection.getInputStream();
			}

			SVGHandler handler = new SVGHandler(this);
			try {
				if (svgz) {
					is = new GZIPInputStream(is);
				}

				parser.parse(new InputSource(is), handler);
			} finally {
				// Closes the outermost stream; if the gzip wrapper fails to open, is still refers
				// to the raw stream, and that one is closed.
				is.close();
			}

			StringBuffer res = new StringBuffer();
			// width and height stay 0 when the parse met no svg element in the SVG namespace.
			res.append("<object data=\"").append(href).append(
					"\" type=\"image/svg+xml\" width=\"").append(handler.width)
					.append("\" height=\"").append(handler.height).append("\">")
					.append(alt);
			res.append("<br/>").append("ここに表示しようとしている画像はSVGです。")
					.append("表示するには、SVG Pluginを入手してください。");
			res.append(
					"<a href=\"http://www.adobe.co.jp/svg/viewer/install/\">")
					.append("Get SVG Plugin!</a>");
			res.append("</object>");
			return res.toString();
		} catch (ParserConfigurationException e) {
			throw new PluginException("SVG画像の解析に失敗しました。: " + href, e);
		} catch (SAXException e) {
			throw new PluginException("SVG画像の解析に失敗しました。: " + href, e);
		} catch (FileNotFoundException e) {
			throw new PluginException("SVG画像の解析に失敗しました。: " + href, e);
		} catch (IOException e) {
			throw new PluginException("SVG画像の解析に失敗しました。: " + href, e);
		}
	}

	/**
	 * Parsers that do not recognise a feature throw a SAXException subclass, which is ignored so
	 * the parser can still be created.
	 */
	private void disableFeature(SAXParserFactory factory, String name)
			throws ParserConfigurationException {
		try {
			factory.setFeature(name, false);
		} catch (SAXException e) {
			// 未対応のパーサでは無視する
		}
	}

	private boolean isInside(File base, File target) throws IOException {
		String basePath = base.getCanonicalPath();
		// The trailing separator turns "/data/upload" into "/data/upload/", so a sibling such as
		// "/data/upload2/x" fails the prefix test.
		if (!basePath.endsWith(File.separator)) {
			basePath = basePath + File.separator;
		}
		return target.getCanonicalPath().startsWith(basePath);
	}

	private boolean checkExt(String param, String ext) {
		return param.toLowerCase().endsWith(ext.toLowerCase());
	}

	public String getPluginHelp() {
		StringBuffer res = new StringBuffer();
		res.append("***{0}:参照(添付ファイル・画像の貼り付け) \n");

		res.append(" &amp;{0}(添付ファイル名);\n");

		res
				.append("行中で&#38;{0}を記述すると、\n添付ファイルまたは指定されたURLにあるファイルへのリンクを貼り付けることができます。\n");
		res.append("ファイルが画像ファイルの場合は、その画像を表示します。&br;\n");

		res.append("&#38;{0}には、カンマで区切って下記のパラメタを指定できます。\n");
		res.append("パラメタを省略した場合はデフォルト値となります。\n");

		res.append(" &amp;{0}(添付ファイル名, 添付ファイルのページ)'{代替文字列}';\n");

		res
				.append(":添付ファイルのページ|添付ファイルが存在するページ名(WikiName、 BracketName)を指定します。デフォルトは現在のページです。\n");
		res
				.append(":代替文字列|ファイル名の代わりに表示する文字列や画像の代替文字列を指定できます。指定しない場合は、ファイル名になります。\n");
		res.append(":|代替文字列には文字列以外のインライン要素を含めることはできません。WikiNameやBracketName、文字列以外のインライン要素を記述しても文字列として扱われます。\n");

		res
				.append("-参照プラグインは、インライン要素として扱われるべきです。\n");
		res.append("-参照プラグインは、他の要素の子要素になることができます。\n");
		res
				.append("-参照プラグインは、他のインライン要素を子要素にすることができます。");
		return res.toString();
	}

	/**
	 * Takes width and height from each svg element in the SVG namespace, so a later nested svg
	 * element overwrites the earlier values.
	 */
	public static class SVGHandler extends DefaultHandler {

		static final String SVG_NS = "http://www.w3.org/2000/svg";

		int width = 0;

		int height = 0;

		final Ref owner;

		public SVGHandler(Ref owner) {
			this.owner = owner;
		}

		public void startElement(String uri, String localName, String qName,
				Attributes attributes) throws SAXException {
			if (SVG_NS.equals(uri)) {
				if ("svg".equals(localName)) {
					String width = attributes.getValue("", "width");
					String height = attributes.getValue("", "height");
					// Only plain integers pass: "100px" or a missing attribute makes parseInt
					// throw, which ends the parse and becomes a PluginException in makeSvgView.
					try {
						this.width = Integer.parseInt(width);
						this.height = Integer.parseInt(height);
					} catch (NumberFormatException e) {
						throw new SAXException(e);
					}
				}
			}
		}
	}

}
