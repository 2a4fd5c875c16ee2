// Stand-in for the Umeng share SDK's UMShareListener.
package com.umeng.socialize;

import com.umeng.socialize.bean.SHARE_MEDIA;

/**
 * Outcome of ShareAction.share().
 */
public interface UMShareListener {
	void onResult(SHARE_MEDIA platform);

	void onError(SHARE_MEDIA platform, Throwable t);

	void onCancel(SHARE_MEDIA platform);
}
