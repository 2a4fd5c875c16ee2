// Stand-in for the Umeng share SDK's UMImage: keeps nothing.
package com.umeng.socialize.media;

import android.content.Context;

/**
 * An image attached to a share.
 */
public class UMImage {
	public UMImage(Context context, int resId) {
	}

	public UMImage(Context context, String url) {
	}
}
