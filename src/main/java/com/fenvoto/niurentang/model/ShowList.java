/*
 * Holds a totalCount as a primitive int, so it is 0 rather than null when never set, plus a list
 * of ShowInfo records.
 */
package com.fenvoto.niurentang.model;

import java.io.Serializable;
import java.util.List;

public class ShowList {
	public int totalCount;
	public List<ShowInfo> objects;
	
	/**
	 * Serializable record for one media item. Its counters are primitive ints, so each starts at 0
	 * rather than null. It keeps duration and msDuration side by side, and categories and
	 * categoriesIds side by side as strings, with no logic linking them.
	 */
	public static class ShowInfo implements Serializable{
		public String id;
		public String name;
		public String dataUrl;
		public String thumbnailUrl;
		public int duration;
		public int plays;
		public int intId;
		public int width;
		public int height;
		public int type;
		public long createdAt;
		public String categories;
		public String categoriesIds;
		public int status ;
		public int moderationStatus ;
		public int msDuration ;
		public String creatorId;
		public String creator;
		public String short_url;
		public String creater_role;
		public String creator_picture;
		public int votes;
		public int comment_cnt;
		public int favorite_cnt;
	}
}
