/*
 * Upload record: ids, token, file name, total and uploaded sizes as floats, status and two int
 * timestamps.
 */
package com.fenvoto.niurentang.model;

public class VideoInfo {
	public String id;
	public String partnerId;
	public String userId;
	public String tokenId;

	public float fileSize;
	public float uploadedFileSize;
	public String fileName;
	public int status;

	
	public int createdAt;
	public int updatedAt;
}
