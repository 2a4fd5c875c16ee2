/*
 * Drives three wallet screens against stored values. The first case moves the saved last sign-in
 * time and the profile's signinedAt across a day. The second triggers the withdrawal form's checks
 * one field at a time, then lets the server refuse a request the local balance would allow.
 */
package com.fenvoto.niurentang.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.EditText;

import com.fenvoto.niurentang.AppTestCase;
import com.fenvoto.niurentang.Config;
import com.fenvoto.niurentang.Const;
import com.fenvoto.niurentang.R;
import com.google.gson.JsonObject;
import com.my.androidutils.ConfigUtil;

import org.junit.Test;

/** The sign-in and withdrawal rules of WalletActivity, EarnNiuwanActivity and DrawMoneyActivity. */
public class NiuwanRulesTest extends AppTestCase {
	/**
	 * One day in milliseconds: 86,400,000.
	 */
	private static final long DAY = 24 * 3600 * 1000L;

	@Test
	public void signedStateLastsTheLocalDayOnly() {
		loginAs("13900000001");
		// A sign-in time 24 h back lies on the previous local day, so WalletActivity offers the
		// sign-in button.
		ConfigUtil.set(Const.KEY_LAST_SIGN_DATE, System.currentTimeMillis() - DAY);
		assertEquals(View.VISIBLE, start(WalletActivity.class).findViewById(R.id.llToSign).getVisibility());
		// The current time is today, so the signed view shows instead.
		ConfigUtil.set(Const.KEY_LAST_SIGN_DATE, System.currentTimeMillis());
		assertEquals(View.VISIBLE, start(WalletActivity.class).findViewById(R.id.llSigned).getVisibility());
		// EarnNiuwanActivity reads the profile's signinedAt, which is in seconds, so the day is
		// divided by 1000: 86,400 s.
		Config.userInfo.signinedAt = System.currentTimeMillis() / 1000 - DAY / 1000;
		assertEquals(View.VISIBLE, start(EarnNiuwanActivity.class).findViewById(R.id.tvSign).getVisibility());
		Config.userInfo.signinedAt = System.currentTimeMillis() / 1000;
		assertEquals(View.VISIBLE, start(EarnNiuwanActivity.class).findViewById(R.id.tvSign2).getVisibility());
	}

	@Test
	public void withdrawalIsCheckedInOrderAndTheServersRefusalShown() {
		loginAs("13900000002");
		// The hint shows the balance and the amount that can be withdrawn for each user's profile:
		// 300 gives 0, while 1500 below gives 15.
		assertEquals("共300牛丸，可提现0元", hint(start(DrawMoneyActivity.class)));
		loginAs("13900000001");
		DrawMoneyActivity draw = start(DrawMoneyActivity.class);
		assertEquals("共1500牛丸，可提现15元", hint(draw));
		String[] fields = { "xm@alipay.example", "小明", "15" };
		int[] ids = { R.id.etAccountId, R.id.etName, R.id.etMoney };
		String[] refusals = { "请输入帐号", "请输入姓名", "请输入提现金额" };
		// Each round clicks while the next field is still empty, expects that field's refusal and
		// then fills it. So the checks have to run account, then name, then amount.
		for (int i = 0; i < 3; i++) {
			draw.findViewById(R.id.tvDrawMoney).performClick();
			waitForToast(refusals[i]);
			((EditText) draw.findViewById(ids[i])).setText(fields[i]);
		}
		// Spent elsewhere since login: the local balance still allows it, the server refuses.
		JsonObject spent = new JsonObject();
		// Lowers only the server's balance; the profile loaded at login still holds 1500.
		spent.addProperty("id", "13900000001");
		spent.addProperty("balance", 1000);
		server.put("users", spent);
		draw.findViewById(R.id.tvDrawMoney).performClick();
		waitForToast("余额不足");
		// No next screen was started and the server recorded no withdrawal.
		assertNull(shadowOf(draw).getNextStartedActivity());
		assertTrue(server.table("withdrawals").isEmpty());
	}

	/**
	 * The amount field's hint holds the balance summary.
	 */
	private static String hint(DrawMoneyActivity draw) {
		return ((EditText) draw.findViewById(R.id.etMoney)).getHint().toString();
	}
}
