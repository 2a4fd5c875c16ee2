/*
 * Shows a share sheet anchored to the bottom of the screen, spanning its full width. It wires six
 * share options and a cancel view to onClick. Callers set the title and url with setShareInfo
 * before the user taps an option, because onClick reads them then. Five options map to a
 * SHARE_MEDIA target and fire a Umeng ShareAction with the title, the launcher icon and the url.
 * The SMS option shares plain text instead. Every click, cancel included, dismisses the dialog.
 */
package com.fenvoto.niurentang.activity;

import android.app.Activity;
import android.app.Dialog;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fenvoto.niurentang.R;
import com.umeng.socialize.ShareAction;
import com.umeng.socialize.UMShareListener;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMImage;

public class ShareInviteDialog extends Dialog implements android.view.View.OnClickListener {
	private Activity context;
	private String title;
	private String url;
	private UMShareListener listener;
	private Handler handler;

	/**
	 * The listener can be replaced later with setShareListener. Whichever listener is stored when
	 * onClick runs is the one handed to ShareAction.setCallback.
	 */
	public ShareInviteDialog(Activity context, UMShareListener listener) {
		super(context, R.style.dialog_noframe);
		this.context = context;
		this.listener = listener;
		init();
	}

	public void setShareListener(UMShareListener listener) {
		this.listener = listener;
	}

	private void init() {
		handler = new Handler();
		// Android requires window features to be requested before setContentView adds content, so
		// this order cannot be swapped.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dlg_share_invite);
		LinearLayout llSina = (LinearLayout) findViewById(R.id.llSina);
		LinearLayout llWeixin = (LinearLayout) findViewById(R.id.llWeixin);
		LinearLayout llWXFriends = (LinearLayout) findViewById(R.id.llWXFriends);
		LinearLayout llQQ = (LinearLayout) findViewById(R.id.llQQ);
		LinearLayout llQQSpace = (LinearLayout) findViewById(R.id.llQQSpace);
		LinearLayout llMsg = (LinearLayout) findViewById(R.id.llMsg);
		TextView tvCancel = (TextView) findViewById(R.id.tvCancel);
		llSina.setOnClickListener(this);
		llWeixin.setOnClickListener(this);
		llWXFriends.setOnClickListener(this);
		llQQ.setOnClickListener(this);
		llQQSpace.setOnClickListener(this);
		llMsg.setOnClickListener(this);
		tvCancel.setOnClickListener(this);
		Window window = getWindow();
		WindowManager.LayoutParams params = window.getAttributes();
		// Using the display's pixel width makes the sheet span the whole screen, while its height
		// wraps the option row.
		params.width = context.getResources().getDisplayMetrics().widthPixels;
		params.height = WindowManager.LayoutParams.WRAP_CONTENT;
		params.gravity = Gravity.BOTTOM;
		window.setAttributes(params);
		window.setGravity(Gravity.BOTTOM);
		window.setWindowAnimations(R.style.anim_bottom_up);
	}

	/**
	 * Both values are read only when an option is clicked, so they can still change after the
	 * dialog is created.
	 */
	public void setShareInfo(String title, String url) {
		this.title = title;
		this.url = url;
	}

	@Override
	public void onClick(View v) {
		// This stays null for SMS, cancel and any other id, so the generic share below is skipped
		// in those cases.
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
			ShareAction msg = new ShareAction(context);
			msg.setPlatform(SHARE_MEDIA.SMS);
			msg.setCallback(listener);
			// SMS gets text only, with title and url joined by one space, e.g. title "Hi" and url
			// "u" give "Hi u".
			msg.withText(title + " " + url);
			msg.share();
			break;
		default:
			break;
		}
		// This runs only when one of the five platform cases set a type.
		if (v.getId() != R.id.tvCancel && type != null) {
			ShareAction action = new ShareAction(context);
			action.setPlatform(type);
			action.setCallback(listener);
			action.withText(title);
			action.withMedia(new UMImage(context, R.drawable.ic_launcher));
			action.withTargetUrl(url);
			action.share();
		}
		dismiss();
	}
}
