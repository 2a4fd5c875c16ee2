/*
 * Runs the settings screen through the cache size, a bind the server refuses, and logout. It then
 * checks what the wallet and the next launch see.
 */
package com.fenvoto.niurentang.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.view.View;

import com.fenvoto.niurentang.AppTestCase;
import com.fenvoto.niurentang.Config;
import com.fenvoto.niurentang.Const;
import com.fenvoto.niurentang.R;
import com.google.gson.JsonObject;
import com.my.androidutils.ConfigUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.junit.Test;

public class SettingActivityTest extends AppTestCase {

	/** A cache in megabytes; an account bound to someone else is refused; after logout of a QQ login the next launch is anonymous. */
	@Test
	public void cacheInMegabytesBindConflictAndLogout() throws IOException {
		// 3 << 20 is 3,145,728 bytes, three MiB, which the cache label shows as 3.00M.
		new FileOutputStream(new File(Config.getImageDir(), "cached")).write(new byte[3 << 20]);
		// Another user already holds this WeChat openid, so binding it to the logged-in user is
		// refused.
		JsonObject other = new JsonObject();
		other.addProperty("id", "13900000001");
		other.addProperty("weixin", "weixin_openid_1");
		server.put("users", other);
		// On the server, the logged-in user is bound to QQ.
		JsonObject qq = new JsonObject();
		qq.addProperty("id", "13900000003");
		qq.addProperty("qq", "qq_openid_3");
		server.put("users", qq);
		loginAs("13900000003");
		// Stores login type 1 with the QQ openid as the user id, as a QQ login leaves them.
		ConfigUtil.set(Const.KEY_LOGIN_TYPE, 1);
		ConfigUtil.set(Const.KEY_USER_ID, "qq_openid_3");
		SettingActivity settings = start(SettingActivity.class);
		assertEquals("3.00M", text(settings, R.id.tvCache));
		click(settings, R.id.tvBindWeixin);
		waitForToast("该账号已绑定其他用户");
		assertEquals("未绑定", text(settings, R.id.tvWeixin));
		// The server left the user's weixin field empty, so the refusal changed nothing.
		assertEquals("", server.user("13900000003").get("weixin").getAsString());
		// MainActivity is already open when logout happens, as it would be in the app.
		MainActivity main = start(MainActivity.class);
		click(settings, R.id.tvLogout);
		click(main, R.id.llEarn);
		WalletActivity wallet = startNext(main, WalletActivity.class);
		// After logout, the wallet offers to bind QQ again.
		assertEquals(View.VISIBLE, wallet.findViewById(R.id.tvBindQQ).getVisibility());
		// Clears the session, so only saved preferences could let the splash log in.
		Config.ks = null;
		// Once the splash starts its next screen, its start-up work has run, and the flag shows no
		// login.
		waitForStarted(start(SplashActivity.class));
		assertFalse(Config.isLogin);
	}
}
