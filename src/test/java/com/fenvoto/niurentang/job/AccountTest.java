/*
 * Drives the account screens end to end under Robolectric, using the AppTestCase helpers start,
 * click, type, startNext and handBack, and reading toasts on the way. Each test then checks three
 * things: the global Config state, the values saved through ConfigUtil, and the records kept by
 * the test server. The me tab, held in a field, is the shared starting point for these flows.
 * openLogin depends on openLoginDialog running first, because its second click targets the dialog
 * that the head row shows.
 */
package com.fenvoto.niurentang.job;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.CompoundButton;
import android.widget.ListView;

import com.fenvoto.niurentang.AppTestCase;
import com.fenvoto.niurentang.Config;
import com.fenvoto.niurentang.Const;
import com.fenvoto.niurentang.R;
import com.fenvoto.niurentang.activity.FinishPersonalInfoActivity;
import com.fenvoto.niurentang.activity.ForgetPwdActivity;
import com.fenvoto.niurentang.activity.LoginActivity;
import com.fenvoto.niurentang.activity.MainActivity;
import com.fenvoto.niurentang.activity.MeActivity;
import com.fenvoto.niurentang.activity.RegistActivity;
import com.fenvoto.niurentang.activity.ResetPwdActivity;
import com.fenvoto.niurentang.activity.SelectAddressActivity;
import com.fenvoto.niurentang.activity.SplashActivity;
import com.fenvoto.niurentang.activity.VerifyPhoneActivity;
import com.google.gson.JsonObject;
import com.my.androidutils.ConfigUtil;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** Jobs 13-17: phone login, third-party login, registration, forgotten password, auto-login. */
public class AccountTest extends AppTestCase {
	/**
	 * Set by openLoginDialog and used as the origin for startNext and handBack; it stays null in
	 * tests that never open the dialog.
	 */
	private MeActivity me;

	/** The me tab logged out: its head row opens the login dialog. */
	private void openLoginDialog() {
		me = start(MeActivity.class);
		click(me, R.id.rlHead);
	}

	private LoginActivity openLogin() {
		openLoginDialog();
		// As in pick, a null root looks in the latest dialog rather than an activity, here the
		// login dialog the head row opened.
		click(null, R.id.tvPhoneLogin);
		// The dialog starts LoginActivity on behalf of the me tab, so the started intent is read
		// from me.
		return startNext(me, LoginActivity.class);
	}

	private void login(LoginActivity login, String phone, String pwd) {
		// type takes alternating view ids and texts, so both fields are filled before the login
		// tap.
		type(login, R.id.etPhone, phone, R.id.etPwd, pwd);
		click(login, R.id.tvLogin);
	}

	/** Job 13. */
	@Test
	public void phoneLoginChecksLogsInAndSaves() {
		LoginActivity login = openLogin();
		// Each failing attempt breaks one rule only: ten digits fails the phone check with a valid
		// password, then a valid phone fails the six-character minimum with 12345.
		login(login, "1390000001", "123456");
		assertEquals("请输入正确的手机号", ShadowToast.getTextOfLatestToast());
		login(login, "13900000001", "12345");
		assertEquals("密码长度至少6位", ShadowToast.getTextOfLatestToast());
		login(login, "13900000001", "123456");
		// A successful login answers asynchronously, so its toast is awaited instead of read at
		// once.
		waitForToast("登录成功");
		handBack(login, me);
		assertEquals("小明", text(me, R.id.tvName));
		assertEquals("3", text(me, R.id.tvUnreadMsg));
		// Type 0 is the phone login, the same value launch(0, ...) seeds below.
		assertEquals(0, ConfigUtil.get(Const.KEY_LOGIN_TYPE, -1));
		assertEquals("123456", ConfigUtil.get(Const.KEY_PASSWORD, ""));
		assertEquals("QQOPENID0001", ConfigUtil.get(Const.KEY_QQ_ID, ""));
		// A freshly started LoginActivity fills its phone field from the last successful login.
		assertEquals("13900000001", text(start(LoginActivity.class), R.id.etPhone));
	}

	/** Job 14: an unbound QQ account signs up with a phone, then logs in as a bound one. */
	@Test
	public void thirdPartySignUpThenLogin() {
		openLoginDialog();
		// This QQ account belongs to no user yet, so instead of logging in, the app opens the
		// personal-info screen prefilled from the third-party profile.
		click(null, R.id.llQQLogin);
		FinishPersonalInfoActivity info = startNext(me, FinishPersonalInfoActivity.class);
		assertEquals("QQ用户", text(info, R.id.etNickname));
		assertTrue(((CompoundButton) info.findViewById(R.id.rbBoy)).isChecked());
		click(info, R.id.tvNext);
		VerifyPhoneActivity verify = startNext(info, VerifyPhoneActivity.class);
		// 2370000001 has ten digits; only the phone is retyped next, so the password abc123 stays
		// in place.
		type(verify, R.id.etPhone, "2370000001", R.id.etPwd, "abc123");
		click(verify, R.id.tvNext);
		assertEquals("请输入正确的手机号", ShadowToast.getTextOfLatestToast());
		type(verify, R.id.etPhone, "13700000001");
		click(verify, R.id.tvNext);
		waitForToast("注册成功");
		handBack(verify, info);
		handBack(info, me);
		// The login after sign-up finishes in the background, so the flag is polled.
		waitFor(() -> Config.isLogin);
		assertEquals("QQ用户", text(me, R.id.tvName));
		JsonObject user = server.user("13700000001");
		assertEquals("qq_openid_1", user.get("qq").getAsString());
		// Gender 1 matches the boy button that was checked by default and never changed.
		assertEquals(1, user.get("gender").getAsInt());

		// Clearing the flag makes the me tab treat the user as logged out, so the head row shows
		// the dialog again and the now-bound QQ id logs straight in.
		Config.isLogin = false;
		click(me, R.id.rlHead);
		click(null, R.id.llQQLogin);
		waitForToast("登录成功");
		assertEquals("13700000001", Config.userInfo.id);
		// Type 1 marks a QQ login, and the saved user id is the open id rather than the phone.
		assertEquals(1, ConfigUtil.get(Const.KEY_LOGIN_TYPE, -1));
		assertEquals("qq_openid_1", ConfigUtil.get(Const.KEY_USER_ID, ""));
	}

	/** Job 14, mistake: an account still unknown when the sign-up screen returns is named; nobody is logged in. */
	@Test
	public void thirdPartyLoginErrorIsShown() {
		openLoginDialog();
		click(null, R.id.llQQLogin);
		// The sign-up screen is made to return RESULT_OK with no data, without any sign-up being
		// done.
		shadowOf(me).receiveResult(waitForStarted(me), Activity.RESULT_OK, null);
		waitForToast("该账号未绑定");
		assertFalse(Config.isLogin);
	}

	/** Job 15. */
	@Test
	public void registerWithAvatarGenderAddressThenAutoLogin() {
		start(MainActivity.class);
		LoginActivity login = openLogin();
		click(login, R.id.tvRegist);
		RegistActivity regist = startNext(login, RegistActivity.class);
		// The 12345 password is five characters, one short of the minimum.
		type(regist, R.id.etPhone, "13700000002", R.id.etPwd, "12345");
		click(regist, R.id.tvNext);
		assertEquals("密码长度至少6位", ShadowToast.getTextOfLatestToast());
		type(regist, R.id.etPwd, "pass1234");
		click(regist, R.id.tvNext);
		FinishPersonalInfoActivity info = startNext(regist, FinishPersonalInfoActivity.class);
		// The located address uses two spaces between province and city, while one picked from the
		// list uses one, as the later assertion shows.
		waitFor(() -> "广东  深圳".equals(text(info, R.id.tvAddress)));

		avatarFromCamera(info, R.id.tvSetHead);

		click(info, R.id.tvBoy);
		click(info, R.id.llAddress);
		SelectAddressActivity address = startNext(info, SelectAddressActivity.class);
		// Province row 3, then its city row 0, gives 浙江 杭州 from the address data.
		pick(3);
		pick(0);
		handBack(address, info);
		assertEquals("浙江 杭州", text(info, R.id.tvAddress));

		type(info, R.id.etNickname, "小明");
		click(info, R.id.tvNext);
		// 小明 is already the name of 13900000001, so the nickname check refuses it.
		waitForToast("昵称已被使用");
		type(info, R.id.etNickname, "阿新");
		click(info, R.id.tvNext);
		// The success message is shown in a dialog (null root), whose confirm button leads back
		// through the screens to an automatic login.
		waitFor(() -> "注册成功".equals(text(null, R.id.tvTip)));
		click(null, R.id.btnConfirm);
		handBack(info, regist);
		handBack(regist, login);
		waitForToast("登录成功");
		assertEquals("阿新", Config.userInfo.screenName);
		JsonObject user = server.user("13700000002");
		assertEquals("pass1234", user.get("password").getAsString());
		assertEquals(1, user.get("gender").getAsInt());
		assertEquals("浙江 杭州", user.get("city").getAsString());
		// The avatar taken from the camera was uploaded to the test server, so its stored url
		// starts with the server's base url.
		assertTrue(user.get("thumbnailUrl").getAsString().startsWith(server.baseUrl()));
	}

	/** Job 15: a located province and city of three characters keep their whole names. */
	@Test
	public void locatedAddressKeepsWholeNames() {
		// The server's city lookup is seeded with this point, and the two system properties are
		// set to the same coordinates for the location lookup.
		JsonObject city = new JsonObject();
		city.addProperty("province", "黑龙江省");
		city.addProperty("city", "哈尔滨市");
		city.addProperty("lat", 45.80);
		city.addProperty("lng", 126.53);
		server.put("cities", city);
		System.setProperty("baidu.latitude", "45.80");
		System.setProperty("baidu.longitude", "126.53");
		// The finally block clears the properties so that later tests in the same JVM do not see
		// this location.
		try {
			FinishPersonalInfoActivity info = start(FinishPersonalInfoActivity.class);
			// The trailing 省 and 市 are dropped, but three-character names are not cut down to two.
			waitFor(() -> "黑龙江  哈尔滨".equals(text(info, R.id.tvAddress)));
		} finally {
			System.clearProperty("baidu.latitude");
			System.clearProperty("baidu.longitude");
		}
	}

	/** Taps a row of the latest list dialog. */
	private void pick(int row) {
		((ListView) view(null, R.id.lvList)).performItemClick(null, row, 0);
	}

	/** Job 16. */
	@Test
	public void forgottenPasswordIsResetAndWorks() {
		LoginActivity login = openLogin();
		click(login, R.id.tvForgetPwd);
		ForgetPwdActivity forget = startNext(login, ForgetPwdActivity.class);
		type(forget, R.id.etPhone, "13700000009");
		click(forget, R.id.tvGetYmz);
		waitForToast("用户不存在");
		type(forget, R.id.etPhone, "13900000003");
		click(forget, R.id.tvGetYmz);
		// The code is sent asynchronously; the test reads it from the server the way a user would
		// read the SMS.
		waitFor(() -> server.lastSmsCode("13900000003") != null);
		type(forget, R.id.etYzm, server.lastSmsCode("13900000003"));
		click(forget, R.id.tvNext);
		ResetPwdActivity reset = startNext(forget, ResetPwdActivity.class);
		type(reset, R.id.etPwd, "newpass1", R.id.etPwd2, "newpass2");
		click(reset, R.id.tvNext);
		// The mismatch is caught before any request is made, so the toast can be read at once.
		assertEquals("两次输入的密码不一致", ShadowToast.getTextOfLatestToast());
		type(reset, R.id.etPwd2, "newpass1");
		click(reset, R.id.tvNext);
		waitForToast("密码已重置");
		handBack(reset, forget);
		// Resetting also finishes the forget-password screen, leaving the original login screen to
		// try the new password.
		assertTrue(forget.isFinishing());
		assertEquals("newpass1", server.user("13900000003").get("password").getAsString());
		login(login, "13900000003", "newpass1");
		waitForToast("登录成功");
	}

	/** Job 17: saved phone and Weibo logins; a changed password or an unbound id goes on anonymously. */
	@Test
	public void savedLoginsSignInAtLaunch() {
		// Each launch seeds a saved login and returns the screen name signed in with. Type 0 uses
		// a phone and password, while type 2 uses a Weibo uid with no password.
		assertEquals("小红", launch(0, "13900000002", "123456"));
		assertEquals("小红", launch(2, "WEIBOUID0002", ""));
		// After a password change, the saved 654321 fails and the launch goes on anonymously, so
		// null comes back.
		assertNull(launch(0, "13900000002", "654321"));
		assertNull(launch(1, "QQ_UNKNOWN", ""));
		// launch clears ks each time, so this alphanumeric ks was set by the last, anonymous
		// launch.
		assertTrue(Config.ks.matches("[A-Za-z0-9]+"));
		assertTrue(server.user("10000000000").has("lastLoginTime")); // the guest signed in instead
	}

	/** The screen name the launch signed in with, or null when it went on anonymously. */
	private String launch(int type, String id, String pwd) {
		// The saved login is seeded as a previous session would leave it, and the in-memory state
		// is cleared so only SplashActivity's own sign-in can set it.
		ConfigUtil.set(Const.KEY_LOGIN_TYPE, type);
		ConfigUtil.set(Const.KEY_USER_ID, id);
		ConfigUtil.set(Const.KEY_PASSWORD, pwd);
		Config.isLogin = false;
		Config.ks = null;
		// The splash's sign-in attempt has settled once it starts its next screen, so isLogin is
		// read only after that.
		waitForStarted(start(SplashActivity.class));
		return Config.isLogin ? Config.userInfo.screenName : null;
	}
}
