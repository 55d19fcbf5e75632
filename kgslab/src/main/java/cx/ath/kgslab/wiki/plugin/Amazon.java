/*
 * Renders an inline Amazon product link. toHTML reads up to four plugin parameters (ASIN, image
 * size, float and command) and builds a lookup URL from the associate id and the encoded ASIN.
 * getAmazonInfos fetches that URL and SAX-parses the XML reply into ProductionInfo objects through
 * AmazonHandler. Each product becomes an HTML fragment whose parts are picked by the command
 * string, and the fragments are joined. The associate id is per-instance state set through
 * setAssociateId and read when the URL is built.
 */
package cx.ath.kgslab.wiki.plugin;

import cx.ath.kgslab.wiki.plugin.amazon.AmazonHandler;
import cx.ath.kgslab.wiki.plugin.amazon.ProductionInfo;
import cx.ath.kgslab.wiki.plugin.exception.PluginException;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.text.MessageFormat;
import java.util.Iterator;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class Amazon extends PluginBase {

	protected static final String DEV_TOKEN = "YOUR_DEV_TOKEN";

	protected static final String SIZE_SMALL = "small";

	protected static final String SIZE_MIDIUM = "midium";

	protected static final String SIZE_LARGE = "large";

	protected static final String SIZE_DEFAULT = SIZE_MIDIUM;

	protected static final String FLT_NONE = "none";

	protected static final String FLT_RIGHT = "right";

	protected static final String FLT_LEFT = "left";

	protected static final String FLT_DEFAULT = FLT_NONE;

	protected static final String CMD_IMAGE = "image";

	protected static final String CMD_PRODNAME = "prodname";

	protected static final String CMD_AUTHOR = "author";

	protected static final String CMD_MANUFACTURER = "manufacturer";

	protected static final String CMD_RELEASE = "release";

	protected static final String CMD_DEFAULT = CMD_IMAGE;

	/**
	 * Argument {0} receives the associate id and {1} the URL-encoded ASIN; the pattern holds no
	 * single quotes, which MessageFormat would treat as quoting.
	 */
	protected MessageFormat AMAZON_URL_FORMAT = new MessageFormat(
			"http://xml.amazon.co.jp/onca/xml3?t={0}&dev-t="
					+ DEV_TOKEN
					+ "&type=lite&page=1&f=xml&locale=jp&AsinSearch={1}");

	protected String associateId = "YOUR_ASSOCIATE_ID";

	public String toHTML() throws PluginException {
		String[] params = getParams();

		if (params != null && params.length > 0) {
			String asin = params[0];

			String imageSize = SIZE_DEFAULT;
			String floating = FLT_DEFAULT;
			String command = CMD_DEFAULT;

			// Optional parameters are read by position and only when present and non-empty, so a
			// null or empty slot keeps its default; for example (X, , right) keeps size "midium",
			// sets float to right and leaves the command as image.
			if (params.length >= 2) {
				if (params[1] != null && params[1].length() > 0) {
					imageSize = params[1];
				}

				if (params.length >= 3) {
					if (params[2] != null && params[2].length() > 0) {
						floating = params[2];
					}

					if (params.length >= 4) {
						if (params[3] != null && params[3].length() > 0) {
							command = params[3];
						}
					}
				}
			}
			// MalformedURLException is a subclass of IOException, so its catch must come before
			// the IOException one; each checked failure is wrapped in a PluginException.
			try {
				String urlString = AMAZON_URL_FORMAT.format(new Object[] {
						this.associateId, URLEncoder.encode(asin, "UTF-8") });
				return parseAmazonInfo(imageSize, floating, command, urlString);
			} catch (MalformedURLException e) {
				throw new PluginException(e);
			} catch (IOException e) {
				throw new PluginException(e);
			} catch (ParserConfigurationException e) {
				throw new PluginException(e);
			} catch (SAXException e) {
				throw new PluginException(e);
			}
		}
		// Reached when getParams returns null or an empty array, since the ASIN is required.
		throw new PluginException("第一引数は必須です。ISBNコードかASINコードを入力してください。");
	}

	/**
	 * Builds one fragment per product returned for the URL and concatenates them; an empty result
	 * list yields an empty string.
	 */
	protected String parseAmazonInfo(String imageSize, String floating,
			String command, String urlString) throws MalformedURLException,
			IOException, ParserConfigurationException, SAXException {
		List infos = getAmazonInfos(urlString);
		Iterator ite = infos.iterator();
		StringBuffer buf = new StringBuffer();

		while (ite.hasNext()) {
			ProductionInfo info = (ProductionInfo) ite.next();

			buf.append(parseAmazonInfo(imageSize, floating, command, info));

		}
		return buf.toString();
	}

	protected String parseAmazonInfo(String imageSize, String floating,
			String command, ProductionInfo info) {
		StringBuffer buf = new StringBuffer();

		buf.append("<a href=\"").append(info.getUrl()).append("\">");

		// Commands are matched with indexOf, so they combine as substrings: "image|prodname"
		// matches both CMD_IMAGE and CMD_PRODNAME, and the separator itself is never checked.
		if (command.indexOf(CMD_IMAGE) >= 0) {
			parseImage(imageSize, floating, info, buf);
		}
		if (command.indexOf(CMD_PRODNAME) >= 0) {
			buf.append(info.getProductName()).append("\n");

		}

		// The anchor closes here, so only the image and the product name are clickable; author,
		// manufacturer and release text follow outside the link.
		buf.append("</a>");

		if (command.indexOf(CMD_AUTHOR) >= 0) {
			// Artists are listed before authors, each on its own line; a null list adds nothing.
			appendList(buf, info.getArtists());
			appendList(buf, info.getAuthors());
		}

		if (command.indexOf(CMD_MANUFACTURER) >= 0) {
			buf.append(info.getManufacturer()).append("\n");

		}

		if (command.indexOf(CMD_RELEASE) >= 0) {
			buf.append(info.getReleaseDate()).append("\n");

		}

		return buf.toString();
	}

	protected void parseImage(String imageSize, String floating,
			ProductionInfo info, StringBuffer buf) {
		buf.append("<img ");
		// Float and size are compared case-insensitively; an unrecognized float adds no style
		// attribute, and an unrecognized size leaves the src attribute empty.
		if (FLT_RIGHT.equalsIgnoreCase(floating)) {
			buf.append("style=\"float:").append(FLT_RIGHT).append("\" ");
		} else if (FLT_LEFT.equalsIgnoreCase(floating)) {
			buf.append("style=\"float:").append(FLT_LEFT).append("\" ");
		}
		buf.append("src=\"");
		if (SIZE_SMALL.equalsIgnoreCase(imageSize)) {
			buf.append(info.getImageUrlSmall());
		} else if (SIZE_MIDIUM.equalsIgnoreCase(imageSize)) {
			buf.append(info.getImageUrlMedium());
		} else if (SIZE_LARGE.equalsIgnoreCase(imageSize)) {
			buf.append(info.getImageUrlLarge());
		}
		buf.append("\" alt=\"").append(info.getProductName()).append(
				"\"/>\n");
	}

	/**
	 * Casts each element to String, so a list holding any other type fails with a
	 * ClassCastException.
	 */
	private void appendList(StringBuffer buf, List list) {
		if (list != null) {
			Iterator ite = list.iterator();

			while (ite.hasNext()) {
				String element = (String) ite.next();

				buf.append(element).append("\n");
			}
		}
	}

	protected List getAmazonInfos(String urlString)
			throws MalformedURLException, IOException,
			ParserConfigurationException, SAXException {
		// Opens the URL stream directly and parses it with a non-validating, non-namespace-aware
		// parser; AmazonHandler gathers the products during the parse, and getInfos is read only
		// after parse returns.
		URL url = new URL(urlString);
		InputSource is = new InputSource(url.openStream());
		SAXParserFactory factory = SAXParserFactory.newInstance();
		factory.setNamespaceAware(false);
		factory.setValidating(false);
		// do not resolve external entities from the fetched document
		factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);

		SAXParser parser = factory.newSAXParser();
		AmazonHandler handler = new AmazonHandler();

		parser.parse(is, handler);

		return handler.getInfos();
	}

	public String getPluginHelp() {
		return "***{0}:Amazonプラグイン \n &amp;{0}(ASINコード);\n"
				+ "行中で&#38;{0}を記述すると、\n指定されたASIN(Amazon Standard Item Number)コードまたはISBNコードに対応するAmazon上の商品画像と、\n商品紹介サイトへのリンクを貼り付けることができます。\n"
				+ "&#38;{0}には、カンマで区切って下記のパラメタを指定できます。\n"
				+ "パラメタを省略した場合はデフォルト値となります。\n"
				+ " &amp;{0}(ASINコード, 画像サイズ, 回りこみ, コマンド);\n"
				+ ":画像サイズ|画像サイズは、small、midium、largeの3種類です。デフォルトは'midium'です\n"
				+ ":回りこみ|文章に対する画像の回りこみかたを指定できます。デフォルトはnoneです。\n"
				+ "::none|回りこみ指定無し。\n"
				+ "::right|文章の右側に画像が回り込みます。\n"
				+ "::left|文章の左側に画像が回り込みます\n"
				+ ":コマンド|表示する情報を指定できます。以下のコマンドを'|'で連結して指定します。デフォルトはimageです。\n"
				+ "::image|商品の画像を表示します。\n" + "::prodname|商品名を表示します。\n"
				+ "::author|作者名、アーティスト名を表示します。\n"
				+ "::manufacturer|出版社名、レーベル名、製造、販売会社名を表示します。\n"
				+ "::release|発売日を表示します。\n" + "-Amazonプラグインは、インライン要素として扱われるべきです。\n"
				+ "-Amazonプラグインは、他の要素の子要素になることができます。\n"
				+ "-Amazonプラグインは、他の要素を子要素にすることはできません。\n"
				+ "Amazonプラグインは、Amazon.co.jpのサービスを使用しています。"
				+ "Amazon.com/uk/deのサービスには対応しません。";
	}

	public String getAssociateId() {
		return associateId;
	}

	public void setAssociateId(String id) {
		this.associateId = id;
	}
}
