/*
 * Maps the tapped option's view id to a share platform and sends one ShareAction, built from the
 * ShowInfo given at construction. The same listener goes to both the parent dialog and the share
 * call.
 */
package com.fenvoto.niurentang.activity;

import android.app.Activity;
import android.view.View;

import com.fenvoto.niurentang.R;
import com.fenvoto.niurentang.model.ShowList;
import com.umeng.socialize.ShareAction;
import com.umeng.socialize.UMShareListener;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMImage;
import com.umeng.socialize.media.UMVideo;

/**
 * ShareInviteDialog's bottom sheet, sharing one video: each option shares the video's short url
 * with its name and thumbnail, and any click closes the dialog.
 */
public class ShareDialog extends ShareInviteDialog {
	private Activity context;
	private ShowList.ShowInfo info;
	private UMShareListener listener;

	/**
	 * context and listener are kept here as well as passed to the parent, because onClick needs
	 * them to build the share.
	 */
	public ShareDialog(Activity context, ShowList.ShowInfo info, UMShareListener listener) {
		super(context, listener);
		this.context = context;
		this.info = info;
		this.listener = listener;
	}

	@Override
	public void onClick(View v) {
		SHARE_MEDIA type = null;
		switch (v.getId()) {
		case R.id.llSina:
			type = SHARE_MEDIA.SINA;
			break;
		case R.id.llWeixin:
			type = SHARE_MEDIA.WEIXIN;
			break;
		case R.id.llWXFriends:
			type = SHARE_MEDIA.WEIXIN_CIRCLE;
			break;
		case R.id.llQQ:
			type = SHARE_MEDIA.QQ;
			break;
		case R.id.llQQSpace:
			type = SHARE_MEDIA.QZONE;
			break;
		case R.id.llMsg:
			type = SHARE_MEDIA.SMS;
			break;
		}
		// Cancel leaves type null and only dismisses.
		if (type != null) {
			// The short url serves both as the video link and as the target url. The name fills
			// the title, the text and the video's title.
			UMVideo video = new UMVideo(info.short_url);
			video.setTitle(info.name);
			// The thumbnail is given by its url.
			video.setThumb(new UMImage(context, info.thumbnailUrl));
			new ShareAction(context).setPlatform(type)
					.setCallback(listener)
					.withTitle(info.name)
					.withText(info.name)
					.withTargetUrl(info.short_url)
					.withMedia(video)
					.share();
		}
		// dismiss runs after share() is called, whether or not a platform was chosen. The outcome
		// comes back through listener.
		dismiss();
	}
}
