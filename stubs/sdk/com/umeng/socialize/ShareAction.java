// Stand-in for the Umeng share SDK's ShareAction: nothing is sent; share() reports success
// to the callback on the main looper.
package com.umeng.socialize;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMImage;
import com.umeng.socialize.media.UMVideo;

/**
 * One share to a platform, built with chained setters.
 */
public class ShareAction {
	private SHARE_MEDIA platform;
	private UMShareListener callback;

	public ShareAction(Activity activity) {
	}

	public ShareAction setPlatform(SHARE_MEDIA platform) {
		this.platform = platform;
		return this;
	}

	public ShareAction setCallback(UMShareListener callback) {
		this.callback = callback;
		return this;
	}

	public ShareAction withText(String text) {
		return this;
	}

	public ShareAction withTitle(String title) {
		return this;
	}

	public ShareAction withTargetUrl(String url) {
		return this;
	}

	public ShareAction withMedia(UMImage image) {
		return this;
	}

	public ShareAction withMedia(UMVideo video) {
		return this;
	}

	public void share() {
		UMShareListener listener = callback;
		SHARE_MEDIA media = platform;
		if (listener != null) {
			new Handler(Looper.getMainLooper()).post(() -> listener.onResult(media));
		}
	}
}
