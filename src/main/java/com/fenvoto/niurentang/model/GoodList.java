/*
 * Holds a success flag and a list of items, each with a link, title, credit count and image.
 */
package com.fenvoto.niurentang.model;

import java.util.List;

public class GoodList {
	public Boolean success;
	public List<GoodInfo> data;
	
	public static class GoodInfo{
		public String url;
		public String title;
		public Integer credits;
		public String small_image;
	}
		
}
