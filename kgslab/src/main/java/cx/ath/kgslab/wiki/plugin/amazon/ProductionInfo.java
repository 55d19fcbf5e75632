/*
 * Holds one product record filled by AmazonHandler. Fields absent from the response stay null, and
 * the release date is kept as text. The artists and authors lists have no setters; callers add to
 * the lists the getters return. Repeated Artist or Author elements therefore pile up in order,
 * while a repeated single-value element such as ProductName keeps the last value.
 */
package cx.ath.kgslab.wiki.plugin.amazon;

import java.util.ArrayList;
import java.util.List;

/**
 * 商品情報 (Details 要素一つ分)。
 */
public class ProductionInfo {
	private String url;
	private String productName;
	private List artists = new ArrayList();
	private List authors = new ArrayList();
	private String manufacturer;
	private String releaseDate;
	private String imageUrlSmall;
	private String imageUrlMedium;
	private String imageUrlLarge;

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getProductName() {
		return productName;
	}

	public void setProductName(String productName) {
		this.productName = productName;
	}

	public List getArtists() {
		return artists;
	}

	public List getAuthors() {
		return authors;
	}

	public String getManufacturer() {
		return manufacturer;
	}

	public void setManufacturer(String manufacturer) {
		this.manufacturer = manufacturer;
	}

	public String getReleaseDate() {
		return releaseDate;
	}

	public void setReleaseDate(String releaseDate) {
		this.releaseDate = releaseDate;
	}

	public String getImageUrlSmall() {
		return imageUrlSmall;
	}

	public void setImageUrlSmall(String imageUrlSmall) {
		this.imageUrlSmall = imageUrlSmall;
	}

	public String getImageUrlMedium() {
		return imageUrlMedium;
	}

	public void setImageUrlMedium(String imageUrlMedium) {
		this.imageUrlMedium = imageUrlMedium;
	}

	public String getImageUrlLarge() {
		return imageUrlLarge;
	}

	public void setImageUrlLarge(String imageUrlLarge) {
		this.imageUrlLarge = imageUrlLarge;
	}
}
