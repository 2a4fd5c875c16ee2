/*
 * Mutable record of one saved upload draft, with local paths and a failure flag.
 */
package com.fenvoto.niurentang.model;

public class DraftInfo{
		public String entryId;
		public String title;
		public String videoPath;
		public long time;
		public int cid;
		public boolean isFailed;
		public String picPath;
		public String tokenId;
	}
