/*
 * Holds the data for one entry of an ad order list as a plain serializable bean: name, link, image
 * URL, description, category, rank, a featured flag and a badge. Package code fills it through the
 * full constructor or the setters, and callers read it back through the getters. Category can only
 * be read and changed from inside the package.
 */
package net.cyvenor.sdk;

import java.io.Serializable;

/**
 * <pre>
 * 広告オーダーリストの各個別広告を扱うクラス
 *      
 * <b>=====概要=====</b>
 * <blockquote>
 * 広告オーダーリストの各個別広告を扱うクラス
 * </blockquote>
 * </pre>
 */
public class AdItem implements Serializable {
	
	/**
	 * An explicit serialVersionUID keeps serialized instances readable for as long as the class
	 * stays compatible.
	 */
	private static final long serialVersionUID = 1L;
	
	private String name;
	private String link;
	private String imageUrl;
	private String description;
	private String category;
	/**
	 * Stays 0 when the no-argument constructor is used and setRank is never called.
	 */
	private int rank = 0;
	private boolean featured;
	private String badge;
	
	/**
	 * Leaves every field at its default: null strings, rank 0 and featured false.
	 */
	protected AdItem() {
		super();
	}
	
	protected AdItem(String name, String link, String imageUrl, String description, String category,
			int rank, boolean featured, String badge) {
		this.name = name;
		this.link = link;
		this.imageUrl = imageUrl;
		this.description = description;
		this.category = category;
		this.rank = rank;
		this.featured = featured;
		this.badge = badge;
	}
	
	public String getLink() {
		return link;
	}
	
	public void setRank(int rank) {
		this.rank = rank;
	}
	
	public void setLink(String link) {
		this.link = link;
	}
	
	public void setFeatured(boolean featured) {
		this.featured = featured;
	}
	
	public String getImageUrl() {
		return imageUrl;
	}
	
	public void setImageUrl(String imageUrl) {
		this.imageUrl = imageUrl;
	}
	
	public String getName() {
		return name;
	}
	
	public void setName(String name) {
		this.name = name;
	}
	
	public String getDescription() {
		return description;
	}
	
	public void setDescription(String description) {
		this.description = description;
	}
	
	public int getRank() {
		return rank;
	}
	
	public void setBadge(String badge) {
		this.badge = badge;
	}
	
	public boolean getFeatured() {
		return featured;
	}
	
	protected void setCategory(String category) {
		this.category = category;
	}
	
	public String getBadge() {
		return badge;
	}
	
	protected String getCategory() {
		return category;
	}
	
}
