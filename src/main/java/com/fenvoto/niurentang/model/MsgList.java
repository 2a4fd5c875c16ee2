/*
 * Holds a totalCount and a list of messages, each holding text, a creation string and an id.
 */
package com.fenvoto.niurentang.model;

import java.util.List;

public class MsgList {
	public Integer totalCount;
	public List<Msg> objects;
	
	
	public static class Msg{
		public String message;
		public String created_at;
		public String id;
	}
}
