/*
 * Pairs a totalCount with a list of CommentInfo records and has no logic of its own.
 */
package com.fenvoto.niurentang.model;

import java.io.Serializable;
import java.util.List;

public class CommentList {
	public Integer totalCount;
	public List<CommentInfo> objects;
	
	
	/**
	 * Implements Serializable so a comment can be written with Java serialization; every field is
	 * a String, including the ids and createdAt.
	 */
	public static class CommentInfo implements Serializable{
		public String id ;
		public String subjectId;
		public String comment;
		public String createdAt;
		public String creatorId ;
		public String creator;
		public String creatorPic ;
		public String kuserId;
	}
}
