/*
 * Holds a totalCount and a list of Serializable VideoStatus entries.
 */
package com.fenvoto.niurentang.model;

import java.io.Serializable;
import java.util.List;

public class VideoStatusList {
	public Integer totalCount;
	public List<VideoStatus> objects;
	
	/**
	 * Each entry carries ids, an int status and two int timestamps, with no behaviour.
	 */
	public static class VideoStatus implements Serializable{
		public String id;
		public String partnerId;
		public String userId;
		public int status;
		public int created_at;
		public int updated_at;

	}
}
