/*
 * A SAX handler that gathers one ProductionInfo per Details element. startElement opens a record
 * on Details, taking its url attribute, and clears the text buffer at every tag. characters
 * appends text, since it may arrive in pieces. endElement stores the trimmed text by element name,
 * adding to the lists for Artist and Author. At the end of Details it appends the record. Elements
 * outside a Details are skipped because info is null.
 */
package cx.ath.kgslab.wiki.plugin.amazon;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 * 商品検索の "lite" 形式の応答から、Details 要素ごとに商品情報を読み取る。
 */
public class AmazonHandler extends DefaultHandler {
	private List infos = new ArrayList();
	private ProductionInfo info = null;
	private StringBuffer chars = new StringBuffer();

	public void startElement(String uri, String localName, String qName, Attributes attributes) {
		if ("Details".equals(qName)) {
			info = new ProductionInfo();
			info.setUrl(attributes.getValue("url"));
		}
		// Clearing at each start tag keeps only the text since the last tag, so a child's value
		// excludes its parent's earlier text.
		chars.setLength(0);
	}

	public void characters(char[] ch, int start, int length) {
		chars.append(ch, start, length);
	}

	public void endElement(String uri, String localName, String qName) {
		if (info == null) {
			return;
		}
		String value = chars.toString().trim();
		if ("Details".equals(qName)) {
			infos.add(info);
			info = null;
		} else if ("ProductName".equals(qName)) {
			info.setProductName(value);
		} else if ("Artist".equals(qName)) {
			info.getArtists().add(value);
		} else if ("Author".equals(qName)) {
			info.getAuthors().add(value);
		} else if ("Manufacturer".equals(qName)) {
			info.setManufacturer(value);
		} else if ("ReleaseDate".equals(qName)) {
			info.setReleaseDate(value);
		} else if ("ImageUrlSmall".equals(qName)) {
			info.setImageUrlSmall(value);
		} else if ("ImageUrlMedium".equals(qName)) {
			info.setImageUrlMedium(value);
		} else if ("ImageUrlLarge".equals(qName)) {
			info.setImageUrlLarge(value);
		}
		chars.setLength(0);
	}

	/**
	 * Returns the live list in document order.
	 */
	public List getInfos() {
		return infos;
	}
}
