// Stand-in for the Umeng share SDK's UMVideo: keeps nothing.
package com.umeng.socialize.media;

/**
 * A video link attached to a share.
 */
public class UMVideo {
	public UMVideo(String url) {
	}

	public void setTitle(String title) {
	}

	public void setThumb(UMImage thumb) {
	}
}
