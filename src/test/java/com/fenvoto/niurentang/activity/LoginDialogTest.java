/*
 * Exercises the third-party login choices in the dialog that MeActivity shows. The first case
 * reads the Weibo and WeChat profiles from the Intents the dialog starts, then signs up through
 * VerifyPhoneActivity. The second case gives a server user a Weibo uid beforehand and expects a
 * direct login.
 */
package com.fenvoto.niurentang.activity;

import static org.junit.Assert.assertEquals;

import android.app.Dialog;
import android.content.Intent;

import com.fenvoto.niurentang.AppTestCase;
import com.fenvoto.niurentang.Config;
import com.fenvoto.niurentang.Const;
import com.fenvoto.niurentang.R;
import com.google.gson.JsonObject;
import com.my.androidutils.ConfigUtil;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class LoginDialogTest extends AppTestCase {

	/** Weibo and WeChat profiles read under their own keys; the sign-up binds the right field. */
	@Test
	public void weiboAndWechatSignUpWithTheirProfiles() {
		MeActivity me = start(MeActivity.class);
		// With no user logged in, tapping the head shows the dialog that holds the login choices.
		click(me, R.id.rlHead);
		Dialog login = ShadowDialog.getLatestDialog();
		login.findViewById(R.id.llWeixinLogin).performClick();
		// An unbound account leads to a new screen that carries the profile in extras; the wait
		// returns that Intent.
		Intent wechat = waitForStarted(me);
		assertEquals("微信用户 男 广东 深圳", wechat.getStringExtra("name") + " " + wechat.getStringExtra("gender")
				+ " " + wechat.getStringExtra("addr"));
		// The same dialog is still open. getNextStartedActivity consumed the earlier Intent, so
		// the next one belongs to this click.
		login.findViewById(R.id.llSinaLogin).performClick();
		Intent weibo = waitForStarted(me);
		assertEquals("微博用户 男 广东 深圳", weibo.getStringExtra("name") + " " + weibo.getStringExtra("gender")
				+ " " + weibo.getStringExtra("addr"));
		// Built by hand with the extras the Weibo Intent carried: gender as the int 1 and an empty
		// avatar path.
		VerifyPhoneActivity verify = start(VerifyPhoneActivity.class, new Intent(me, VerifyPhoneActivity.class)
				.putExtra("name", "微博用户").putExtra("addr", "广东 深圳").putExtra("gender", 1).putExtra("path", ""));
		type(verify, R.id.etPhone, "13700000005", R.id.etPwd, "abc123");
		click(verify, R.id.tvNext);
		waitForToast("注册成功");
		// The new user has the uid in its weibo field and an empty qq field, so the sign-up bound
		// the account under the right type.
		assertEquals("sina_uid_1", server.user("13700000005").get("weibo").getAsString());
		assertEquals("", server.user("13700000005").get("qq").getAsString());
	}

	/** A bound Weibo account logs in by its uid, saved for the next launch. */
	@Test
	public void boundWeiboLogsInByUid() {
		JsonObject bind = new JsonObject();
		bind.addProperty("id", "13900000002");
		bind.addProperty("weibo", "sina_uid_1");
		// Gives the existing user with that id a Weibo uid on the server.
		server.put("users", bind);
		MeActivity me = start(MeActivity.class);
		click(me, R.id.rlHead);
		// A null activity means the latest dialog, the login dialog opened just before.
		click(null, R.id.llSinaLogin);
		waitForToast("登录成功");
		assertEquals("小红", Config.userInfo.screenName);
		// The saved user id is the Weibo uid, not the phone, so the next launch can log in with
		// it.
		assertEquals("sina_uid_1", ConfigUtil.get(Const.KEY_USER_ID, ""));
	}
}
