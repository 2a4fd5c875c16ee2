package com.fenvoto.niurentang.model;

/**
 * One object of slider.list or search.hot. Only the title, picture and url are read.
 */
public class BannerInfoList {
	private String title;
	private String picture;
	private String url;

	public BannerInfoList(String id, String title, String picture, String url,
			String description, String weight, String enabled, String creatorId,
			String createdAt, String updaterId, String updatedAt) {
		this.title = title;
		this.picture = picture;
		this.url = url;
	}

	public String getTitle() {
		return title;
	}

	public String getPicture() {
		return picture;
	}

	public String getUrl() {
		return url;
	}
}
