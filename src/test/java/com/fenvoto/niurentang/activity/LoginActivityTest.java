/*
 * Checks that a refused phone login leaves the app logged out, with the screen still open.
 */
package com.fenvoto.niurentang.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.fenvoto.niurentang.AppTestCase;
import com.fenvoto.niurentang.Config;
import com.fenvoto.niurentang.Const;
import com.fenvoto.niurentang.R;
import com.my.androidutils.ConfigUtil;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class LoginActivityTest extends AppTestCase {

	/** A wrong password shows the server's message and saves nothing. */
	@Test
	public void failedLoginSavesNothing() {
		LoginActivity login = start(LoginActivity.class);
		// A known account with a wrong password, so the server's refusal text is toasted.
		type(login, R.id.etPhone, "13900000001", R.id.etPwd, "1234567");
		click(login, R.id.tvLogin);
		waitForToast("密码错误");
		// The last dialog shown is closed again after the failure arrives.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertFalse(login.isFinishing());
		assertFalse(Config.isLogin);
		// -1 is only the default here: no login type was stored.
		assertEquals(-1, ConfigUtil.get(Const.KEY_LOGIN_TYPE, -1));
	}
}
