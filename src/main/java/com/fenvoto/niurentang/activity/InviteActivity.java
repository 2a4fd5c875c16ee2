/*
 * Shows the user's invite code and opens a share dialog carrying a message built around that code.
 * The message is built once in onCreate from the cached Config.userInfo. The dialog is created on
 * the first share click and reused after that, so later shares keep the first message.
 * umShareListener reports each share's result as a toast. onActivityResult hands results on to
 * UMShareAPI so the share library can finish shares that return through another activity.
 */
package com.fenvoto.niurentang.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.fenvoto.niurentang.Config;
import com.fenvoto.niurentang.R;
import com.fenvoto.niurentang.utils.DefaultCallback;
import com.fenvoto.niurentang.utils.HttpUtil;
import com.my.androidutils.DialogUtil;
import com.umeng.socialize.UMShareAPI;
import com.umeng.socialize.UMShareListener;
import com.umeng.socialize.bean.SHARE_MEDIA;

import java.util.HashMap;
import java.util.Map;

public class InviteActivity extends BaseActivity {

	private ShareInviteDialog dialog;
	/**
	 * Filled once in onCreate. The callbacks in share() take their own msg parameter, which hides
	 * this field inside them.
	 */
	private String msg;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_invite);
		setBarTitle("邀请好友");
		TextView tvInviteCode = (TextView) findViewById(R.id.tvInviteCode);

		// The invite code is read only here. A change to Config.userInfo after the screen opens
		// does not reach the message or the label.
		msg = "牛人堂，助每一个草根牛人成为英雄。我的邀请码：" + Config.userInfo.invitecode + ",输入领取10牛丸";
		tvInviteCode.setText("我的邀请码： " + Config.userInfo.invitecode);
		TextView tvShare = (TextView) findViewById(R.id.tvShare);
		tvShare.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tvShare:
			showShareDlg();
			break;
		}
		super.onClick(v);
	}

	private void initShare() {

	}

	private void showShareDlg() {
		// Lazy creation ties the share text and link to the first click; the same dialog and
		// listener serve every later show().
		if (dialog == null) {
			dialog = new ShareInviteDialog(this, umShareListener);
			dialog.setShareInfo(msg, "http://a.app.qq.com/o/simple.jsp?pkgname=com.fenvoto.niurentang&g_f=991653");
		}
		dialog.show();
	}

	private void share() {
		Map<String, String> map = new HashMap<>();
		map.put("step", "1");
		HttpUtil.postForm("service=user&action=apply", map, new DefaultCallback() {

			@Override
			public void onSuccess(String str) {

			}

			@Override
			public void onFailed(String code, String msg) {
				// A failure with the SHOW_APPLY_FORM code is not reported; every other failure
				// shows the server message.
				if (!"SHOW_APPLY_FORM".equals(code))
					DialogUtil.toast(InviteActivity.this, msg);
			}

			@Override
			public void onException(String code, String msg) {
				DialogUtil.toast(InviteActivity.this, msg);
			}
		});
	}

	private UMShareListener umShareListener = new UMShareListener() {
		@Override
		public void onResult(SHARE_MEDIA platform) {
			// Compares the enum names: an SMS share gets no success toast, while every other
			// platform does.
			if (!platform.name().equals(SHARE_MEDIA.SMS.name())){
				Toast.makeText(InviteActivity.this, "分享成功.", Toast.LENGTH_SHORT).show();
			}
		}

		@Override
		public void onError(SHARE_MEDIA platform, Throwable t) {
			Toast.makeText(InviteActivity.this, platform + " 分享失败啦", Toast.LENGTH_SHORT).show();

		}

		@Override
		public void onCancel(SHARE_MEDIA platform) {
			Toast.makeText(InviteActivity.this, platform + " 分享取消了", Toast.LENGTH_SHORT).show();
		}
	};

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Runs after super, so the share library sees every result this activity receives.
		UMShareAPI.get(this).onActivityResult(requestCode, resultCode, data);
	}
}
