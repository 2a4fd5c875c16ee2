/*
 * Walks MainActivity's bottom bar. Three buttons switch the TabHost by tag, the earn button starts
 * WalletActivity, and the shoot button needs a login first. A QQ id is bound to a user on the test
 * server so that logging in from the dialog succeeds; the test then checks that the recorder
 * screen starts and ends with the double back press.
 */
package com.fenvoto.niurentang.job;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;

import com.fenvoto.niurentang.App;
import com.fenvoto.niurentang.AppTestCase;
import com.fenvoto.niurentang.Config;
import com.fenvoto.niurentang.R;
import com.fenvoto.niurentang.activity.LoginDialog;
import com.fenvoto.niurentang.activity.MainActivity;
import com.fenvoto.niurentang.activity.MediaRecorderActivity;
import com.fenvoto.niurentang.activity.WalletActivity;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Job 2: the bottom bar of MainActivity. */
public class MainTabsTest extends AppTestCase {

	@Test
	public void tabsEarnShootAfterLoginAndBackTwice() {
		MainActivity main = start(MainActivity.class);
		// MainActivity registers itself in App.main when it is created.
		assertEquals(main, App.main);
		main.findViewById(R.id.llSearch).performClick();
		assertEquals("发现", main.getTabHost().getCurrentTabTag());
		main.findViewById(R.id.llMy).performClick();
		assertEquals("我", main.getTabHost().getCurrentTabTag());
		main.findViewById(R.id.llHome).performClick();
		assertEquals("牛人堂", main.getTabHost().getCurrentTabTag());
		main.findViewById(R.id.llEarn).performClick();
		// Earn is not a tab: it starts WalletActivity as a separate screen.
		Intent earn = shadowOf(main).getNextStartedActivity();
		assertEquals(WalletActivity.class.getName(), earn.getComponent().getClassName());
		// changeBackIcon is set when the wallet is opened from the bar.
		assertTrue(earn.getBooleanExtra("changeBackIcon", false));
		WalletActivity wallet = start(WalletActivity.class, earn);
		assertEquals(View.VISIBLE, wallet.findViewById(R.id.tvInfo).getVisibility());
		assertEquals("0", text(wallet, R.id.tvNiuwan));

		// 小明 is bound to the QQ account the Umeng stand-in answers with.
		JsonObject bind = new JsonObject();
		bind.addProperty("id", "13900000001");
		bind.addProperty("qq", "qq_openid_1");
		server.put("users", bind);
		// Logged out, the shoot button shows the login dialog instead of starting the recorder.
		main.findViewById(R.id.llPaishe).performClick();
		Dialog login = ShadowDialog.getLatestDialog();
		assertTrue(login instanceof LoginDialog && login.isShowing());
		login.findViewById(R.id.llQQLogin).performClick();
		// After the dialog's login succeeds, the recorder starts without a second tap and the
		// dialog is closed.
		Intent shoot = waitForStarted(main);
		assertEquals(MediaRecorderActivity.class.getName(), shoot.getComponent().getClassName());
		assertTrue(Config.isLogin);
		assertEquals("小明", Config.userInfo.screenName);
		assertFalse(login.isShowing());

		// Mistake: one back press only warns; the second exits.
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		// The first press only shows a toast and leaves the activity running.
		assertEquals("再按一次返回键退出", ShadowToast.getTextOfLatestToast());
		assertFalse(main.isFinishing());
		// The second press comes straight after the first, inside the warning window, so the
		// activity finishes.
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(main.isFinishing());
	}
}
