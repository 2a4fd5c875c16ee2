/*
 * Checks launch through SplashActivity. An anonymous start must reach MainActivity without a
 * login, with a letters-and-digits ks and the tab names and ids stored in preferences. Saved phone
 * and QQ logins whose multirequest replies are cut short must also fall through to MainActivity
 * anonymously. When the server refuses the anonymous login, a legible exit dialog must appear, and
 * confirming it must finish the splash screen without starting anything.
 */
package com.fenvoto.niurentang.job;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.util.TypedValue;
import android.widget.TextView;

import com.fenvoto.niurentang.AppTestCase;
import com.fenvoto.niurentang.R;
import com.fenvoto.niurentang.Config;
import com.fenvoto.niurentang.Const;
import com.fenvoto.niurentang.activity.MainActivity;
import com.fenvoto.niurentang.activity.SplashActivity;
import com.fenvoto.niurentang.utils.HttpUtil;
import com.google.gson.JsonObject;
import com.my.androidutils.ConfigUtil;
import com.squareup.okhttp.Response;
import com.squareup.okhttp.ResponseBody;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** Job 1: launch. */
public class StartTest extends AppTestCase {

	@Test
	public void anonymousStartStoresTabsAndOpensMain() {
		SplashActivity splash = start(SplashActivity.class);
		Intent next = waitForStarted(splash);
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
		assertFalse(Config.isLogin);
		// The "+" requires ks to be non-empty, and every character must be an ASCII letter or
		// digit.
		assertTrue(Config.ks.matches("[A-Za-z0-9]+"));
		// Names and ids are stored as comma lists in matching order, so the first two tabs share
		// the id 0.
		assertEquals("最热,最新,美食控,乐生活,幽默家,运动派,旅行家", ConfigUtil.get(Const.KEY_TAB_NAME, ""));
		assertEquals("0,0,18,23,24,25,26", ConfigUtil.get(Const.KEY_TAB_ID, ""));
	}

	/** Job 1, mistake: a saved phone or QQ login whose reply is cut short goes on anonymously. */
	@Test
	public void cutShortLoginReplyGoesOnAnonymously() {
		HttpUtil.mOkHttpClient.interceptors().add(chain -> {
			Response reply = chain.proceed(chain.request());
			// Only multirequest replies are altered; every other request passes through untouched.
			if (!chain.request().urlString().contains("multirequest")) {
				return reply;
			}
			// The body can be read only once, so it is kept as a string. It is then cut at its
			// first comma and closed with "]", so [{"a":1,"b":2}] becomes [{"a":1].
			String whole = reply.body().string();
			return reply.newBuilder().body(ResponseBody.create(reply.body().contentType(),
					whole.substring(0, whole.indexOf(',')) + "]")).build();
		});
		// Type 0 pairs the saved login with a phone id and type 1 with a QQ open id. Both must end
		// anonymous.
		for (int type = 0; type < 2; type++) {
			ConfigUtil.set(Const.KEY_LOGIN_TYPE, type);
			ConfigUtil.set(Const.KEY_USER_ID, type == 0 ? "13900000001" : "QQOPENID0001");
			ConfigUtil.set(Const.KEY_PASSWORD, "123456");
			Intent next = waitForStarted(start(SplashActivity.class));
			assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
			assertFalse(Config.isLogin);
		}
	}

	/** Job 1, mistake: the anonymous login is refused, so the exit dialog shows and confirming ends the app. */
	@Test
	public void failedAnonymousLoginShowsExitDialog() {
		JsonObject guest = new JsonObject();
		guest.addProperty("id", "10000000000");
		// The server's record for this id is replaced with a changed password, so the anonymous
		// login it backs is refused.
		guest.addProperty("password", "changed");
		server.put("users", guest);
		SplashActivity splash = start(SplashActivity.class);
		waitFor(() -> ShadowDialog.getLatestDialog() != null);
		Dialog dialog = ShadowDialog.getLatestDialog();
		TextView tip = dialog.findViewById(R.id.tvTip);
		assertEquals("密码错误,应用将退出", tip.getText().toString());
		TypedValue panel = new TypedValue();
		dialog.getContext().getTheme().resolveAttribute(android.R.attr.colorBackground, panel, true);
		// The theme background must be more than 0.5 brighter than the tip's text. For example, a
		// white panel (1.0) with black text (0.0) gives 1.0.
		assertTrue(Color.luminance(panel.data) - Color.luminance(tip.getCurrentTextColor()) > 0.5); // it reads
		dialog.findViewById(R.id.btnConfirm).performClick();
		// Confirming finishes the splash screen, and because no intent was started, the app ends
		// there.
		assertTrue(splash.isFinishing());
		assertEquals(null, shadowOf(splash).getNextStartedActivity());
	}
}
