/*
 * Serializable profile record. Counters such as entries and unread are kept as strings.
 */
package com.fenvoto.niurentang.model;

import java.io.Serializable;

public class UserInfo implements Serializable {
	public long signinedAt;
	public String lastLoginTime;
	public String roleIds;
	public String roleNames;
	public int profileStatus;
	public int balance;
	public long dateOfBirth;
	public String statusUpdatedAt;
	public String updatedAt;
	public String screenName;
	public String id;
	public String invitecode;
	public String status;
	public int gender;
	public String createdAt;
	public String fullName;
	/**
	 * These initializers give a new instance "0" for its count-like strings and "" for its text
	 * fields, so code reading them gets a value instead of null until something overwrites them.
	 * Fields declared above without initializers still start as null or 0.
	 */
	public String entries = "0";
	public String thumbnailUrl = "";
	public String unread = "0";

	public String tags = "";
	public String city = "";
	public String signature = "";
	public String weixin = "";
	public String qq = "";
	public String weibo = "";
	public String aboutMe = "";
	public String urlList = "";
	public String profession = "";
}
