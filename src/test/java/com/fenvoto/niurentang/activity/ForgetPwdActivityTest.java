/*
 * Drives the forgotten-password screen through a code request, a wrong code and a full countdown.
 * It checks the server's record of sent codes and which of the screen's views show.
 */
package com.fenvoto.niurentang.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import com.fenvoto.niurentang.AppTestCase;
import com.fenvoto.niurentang.R;

import java.time.Duration;

import org.junit.Test;

public class ForgetPwdActivityTest extends AppTestCase {

	/** The number is checked as typed, less spaces; a wrong code opens no reset; the timer gives the button back. */
	@Test
	public void codeRequestVerifyAndCountdown() {
		ForgetPwdActivity forget = start(ForgetPwdActivity.class);
		// The trailing space has to be stripped; the wait below looks up the code under the number
		// without it.
		type(forget, R.id.etPhone, "13900000003 ");
		click(forget, R.id.tvGetYmz);
		waitFor(() -> server.lastSmsCode("13900000003") != null);
		assertEquals(View.GONE, forget.findViewById(R.id.tvGetYmz).getVisibility());
		// Picks whichever of the two codes differs from the one the server sent, so the typed code
		// is always wrong.
		type(forget, R.id.etYzm, "000000".equals(server.lastSmsCode("13900000003")) ? "111111" : "000000");
		click(forget, R.id.tvNext);
		waitForToast("验证码错误");
		assertNull(shadowOf(forget).getNextStartedActivity());
		// Moves the looper clock 60 s, long enough for the countdown to run out.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
		assertEquals(View.VISIBLE, forget.findViewById(R.id.tvGetYmz).getVisibility());
		// Once the countdown ends, its label is reset to the starting text and hidden.
		assertEquals("60S", text(forget, R.id.tvTime));
		assertEquals(View.GONE, forget.findViewById(R.id.tvTime).getVisibility());
	}
}
