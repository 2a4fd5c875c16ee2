/*
 * Tests the profile step of phone sign-up. signUp opens the screen with phone and password extras
 * and types the nickname; each case then clicks next and checks the user the server stored or the
 * toast shown.
 */
package com.fenvoto.niurentang.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.CompoundButton;

import com.fenvoto.niurentang.AppTestCase;
import com.fenvoto.niurentang.Const;
import com.fenvoto.niurentang.R;
import com.my.androidutils.ConfigUtil;

import org.junit.Test;

public class FinishPersonalInfoActivityTest extends AppTestCase {

	/**
	 * Each call builds a fresh activity; only the phone and the nickname change, and the password
	 * extra stays fixed.
	 */
	private FinishPersonalInfoActivity signUp(String phone, String name) {
		FinishPersonalInfoActivity info = start(FinishPersonalInfoActivity.class,
				new Intent().putExtra("phone", phone).putExtra("pwd", "abc123"));
		type(info, R.id.etNickname, name);
		return info;
	}

	/** The gender sent is the one shown (girl until changed, the radio itself too); a registered phone saves nothing. */
	@Test
	public void sendsTheGenderShownAndRefusesARegisteredPhone() {
		FinishPersonalInfoActivity girl = signUp("13700000011", "阿甲");
		assertTrue(((CompoundButton) girl.findViewById(R.id.rbGirl)).isChecked());
		click(girl, R.id.tvNext);
		FinishPersonalInfoActivity boy = signUp("13700000012", "阿乙");
		click(boy, R.id.rbBoy);
		click(boy, R.id.tvNext);
		// Both sign-ups are sent before this wait, so it blocks until the server holds both new
		// users.
		waitFor(() -> server.user("13700000011") != null && server.user("13700000012") != null);
		// The gender arrives as the server stores it: the default girl choice as 2, the boy radio
		// as 1.
		assertEquals(2, server.user("13700000011").get("gender").getAsInt());
		assertEquals(1, server.user("13700000012").get("gender").getAsInt());
		// This phone already belongs to a server user, so the screen toasts that it is registered.
		click(signUp("13900000001", "阿丙"), R.id.tvNext);
		waitForToast("该手机号已注册");
		// The empty default means no user id was saved to preferences after the refusal.
		assertEquals("", ConfigUtil.get(Const.KEY_USER_ID, ""));
	}
}
