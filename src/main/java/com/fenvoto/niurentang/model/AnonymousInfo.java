/*
 * Plain holder for three values: a partner id, a user id and a string ks.
 */
package com.fenvoto.niurentang.model;

public class AnonymousInfo {
	public Integer partnerId;
	public Integer userId;
	public String ks;
}
