/*
 * Exercises the wallet, earn and detail screens against the test server: each test starts
 * activities, clicks their views, and then checks both what the screen shows and the rows the
 * server stored. Moves between screens are checked by assertOpens, which clicks a view and reads
 * the next intent the activity started. withdraw refills all three form fields before each submit.
 * touch sends raw touch events so that pressing and releasing a menu row can be checked apart.
 */
package com.fenvoto.niurentang.job;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.fenvoto.niurentang.AppTestCase;
import com.fenvoto.niurentang.Config;
import com.fenvoto.niurentang.Const;
import com.fenvoto.niurentang.R;
import com.fenvoto.niurentang.activity.ApplyNiurenActivity;
import com.fenvoto.niurentang.activity.DrawMoneyActivity;
import com.fenvoto.niurentang.activity.DrawMoneyResultActivity;
import com.fenvoto.niurentang.activity.EarnNiuwanActivity;
import com.fenvoto.niurentang.activity.InviteActivity;
import com.fenvoto.niurentang.activity.MainActivity;
import com.fenvoto.niurentang.activity.MediaRecorderActivity;
import com.fenvoto.niurentang.activity.NiuwanDetailActivity;
import com.fenvoto.niurentang.activity.NiuwanHelpActivity;
import com.fenvoto.niurentang.activity.SettingActivity;
import com.fenvoto.niurentang.activity.WalletActivity;
import com.google.gson.JsonObject;
import com.my.androidutils.ConfigUtil;

import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** Jobs 26-28: my niuwan, earn niuwan, niuwan detail. */
public class NiuwanTest extends AppTestCase {

	@Test
	public void job26_myNiuwanSignsInOpensTasksAndWithdraws() {
		loginAs("13900000001");
		MainActivity main = start(MainActivity.class);
		main.findViewById(R.id.llEarn).performClick();
		WalletActivity wallet = start(WalletActivity.class, waitForStarted(main));
		// The wallet shows 1500 before the sign-in; the sign-in then adds 10, so the server holds
		// 1510.
		assertEquals("1500", text(wallet, R.id.tvNiuwan));
		wallet.findViewById(R.id.llToSign).performClick();
		waitFor(() -> wallet.findViewById(R.id.llSigned).getVisibility() == View.VISIBLE);
		assertEquals(View.GONE, wallet.findViewById(R.id.llToSign).getVisibility());
		assertEquals(1510, server.user("13900000001").get("balance").getAsInt());
		assertTrue(ConfigUtil.get(Const.KEY_LAST_SIGN_DATE, 0L) > 0);
		assertTrue(Config.ks.matches("[A-Za-z0-9]+")); // the reply, unquoted, is the session now
		// QQ is bound (done row), WeChat is not (its prompt opens the settings).
		assertEquals(View.VISIBLE, wallet.findViewById(R.id.tvBindQQ2).getVisibility());
		assertOpens(wallet, R.id.tvBindWeixin, SettingActivity.class);
		assertOpens(wallet, R.id.tvInvide, InviteActivity.class);
		assertOpens(wallet, R.id.tvRight, NiuwanHelpActivity.class);
		// assertOpens returns the intent it saw, so the draw screen is started with the very
		// intent the wallet sent.
		DrawMoneyActivity draw = start(DrawMoneyActivity.class, assertOpens(wallet, R.id.tvDrawMoney, DrawMoneyActivity.class));
		// Each refusal here is checked only by its toast: 9 is under the 10-yuan floor, 16 would
		// need 1600 against 1510, 10.5 is not a whole amount, and an amount far beyond int range
		// is still reported as too little balance rather than failing.
		withdraw(draw, "9");
		waitForToast("10元起提");
		withdraw(draw, "16");
		waitForToast("余额不足");
		withdraw(draw, "10.5");
		waitForToast("请输入整数金额");
		withdraw(draw, "99999999999");
		waitForToast("余额不足");
		// 15 yuan passes: the stored row records 1500 credits, 100 per yuan, leaving 1510 - 1500 =
		// 10. Only one withdrawal row exists, so none of the refused tries stored a row.
		withdraw(draw, "15");
		assertEquals(DrawMoneyResultActivity.class.getName(), waitForStarted(draw).getComponent().getClassName());
		List<JsonObject> rows = server.table("withdrawals");
		assertEquals(1, rows.size());
		assertEquals("xm@alipay.example", rows.get(0).get("alipay").getAsString());
		assertEquals(1500, rows.get(0).get("credit").getAsInt());
		assertEquals(10, server.user("13900000001").get("balance").getAsInt());
	}

	@Test
	public void job27_earnNiuwanSignsInOncePerDay() {
		loginAs("13900000002");
		// Both screens are started before the sign-in, so the second one still shows the sign-in
		// button that the first one hides.
		EarnNiuwanActivity earn = start(EarnNiuwanActivity.class), again = start(EarnNiuwanActivity.class);
		// For this user every bind prompt is shown.
		assertEquals(View.VISIBLE, earn.findViewById(R.id.tvBindQQ).getVisibility());
		assertEquals(View.VISIBLE, earn.findViewById(R.id.tvBindWeixin2).getVisibility());
		assertEquals(View.VISIBLE, earn.findViewById(R.id.tvBindSina2).getVisibility());
		earn.findViewById(R.id.tvSign).performClick();
		waitFor(() -> earn.findViewById(R.id.tvSign2).getVisibility() == View.VISIBLE);
		// The sign-in raises the server balance from 300 to 310, and the local user info records
		// when it happened.
		assertEquals(310, server.user("13900000002").get("balance").getAsInt());
		assertTrue(Config.userInfo.signinedAt > 0);
		// The screen opened before still offers the sign-in: the server refuses a second one today.
		again.findViewById(R.id.tvSign).performClick();
		waitForToast("今天已经签到过了");
		assertEquals(View.VISIBLE, again.findViewById(R.id.tvSign2).getVisibility());
		assertEquals(310, server.user("13900000002").get("balance").getAsInt());
		assertOpens(earn, R.id.tvPubVideo, MediaRecorderActivity.class);
		assertOpens(earn, R.id.tvNiuren, ApplyNiurenActivity.class);
	}

	@Test
	public void job28_niuwanDetailFiltersByType() {
		NiuwanDetailActivity detail = start(NiuwanDetailActivity.class);
		TextView title = detail.findViewById(R.id.tvBarTitle);
		detail.findViewById(R.id.llTitle).performClick();
		// The latest popup the application saw is the type menu opened by the title click. pop and
		// its content view are reused for every later reopening, so the test relies on the
		// activity keeping one PopupWindow.
		PopupWindow pop = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		View types = pop.getContentView();
		// Pressing a row already switches the title and clears the mark on "all"; only the release
		// closes the menu.
		touch(types.findViewById(R.id.llIn), MotionEvent.ACTION_DOWN);
		assertEquals("收入", title.getText().toString());
		assertEquals(View.INVISIBLE, types.findViewById(R.id.ivAll).getVisibility());
		touch(types.findViewById(R.id.llIn), MotionEvent.ACTION_UP);
		assertFalse(pop.isShowing());
		// Reopened, it marks the kept choice; a tap beside the rows closes it unchanged.
		detail.findViewById(R.id.llTitle).performClick();
		assertEquals(View.VISIBLE, types.findViewById(R.id.ivIn).getVisibility());
		types.performClick();
		assertFalse(pop.isShowing());
		assertEquals("收入", title.getText().toString());
		detail.findViewById(R.id.llTitle).performClick();
		// Only the press is sent here, which is enough to switch the title to the expense type.
		touch(types.findViewById(R.id.llOut), MotionEvent.ACTION_DOWN);
		assertEquals("支出", title.getText().toString());
	}

	/**
	 * Clicks the view, takes the next intent the source activity started, checks its target class
	 * and returns the intent so a caller can start that screen.
	 */
	private Intent assertOpens(Activity from, int id, Class<?> cls) {
		from.findViewById(id).performClick();
		Intent next = waitForStarted(from);
		assertEquals(cls.getName(), next.getComponent().getClassName());
		return next;
	}

	/**
	 * Sets account, name and amount anew on each call, then submits through the draw screen's own
	 * tvDrawMoney.
	 */
	private void withdraw(DrawMoneyActivity draw, String yuan) {
		((EditText) draw.findViewById(R.id.etAccountId)).setText("xm@alipay.example");
		((EditText) draw.findViewById(R.id.etName)).setText("小明");
		((EditText) draw.findViewById(R.id.etMoney)).setText(yuan);
		draw.findViewById(R.id.tvDrawMoney).performClick();
	}

	/**
	 * Builds one event with both down time and event time set to now, at (0, 0) with no meta
	 * state, and dispatches it straight to the view so its touch handling sees ACTION_DOWN and
	 * ACTION_UP as separate events.
	 */
	private static void touch(View v, int action) {
		long now = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(now, now, action, 0, 0, 0));
	}
}
