/*
 * Checks the invite-code screen for a logged-in user. A code the server lacks leaves the form in
 * place, a known code switches to the done button, and a fresh instance opens in that done state.
 */
package com.fenvoto.niurentang.activity;

import static org.junit.Assert.assertEquals;

import android.view.View;

import com.fenvoto.niurentang.AppTestCase;
import com.fenvoto.niurentang.R;

import org.junit.Test;

public class InputInvideCodeActivityTest extends AppTestCase {

	/** An unknown code is named as such; once one is accepted the screen opens done. */
	@Test
	public void unknownCodeThenDoneOnReopen() {
		// The screen needs a session; loginAs sets the one the server issued for this user.
		loginAs("13900000003");
		InputInvideCodeActivity input = start(InputInvideCodeActivity.class);
		type(input, R.id.inputInvideCode_et, "ZZZ999");
		click(input, R.id.commit_invideCode);
		waitForToast("邀请码未找到");
		// The server knows this code, so the submit is accepted.
		type(input, R.id.inputInvideCode_et, "NRT101");
		click(input, R.id.commit_invideCode);
		waitFor(() -> input.findViewById(R.id.commit_invideCode2).getVisibility() == View.VISIBLE);
		// A second, separate activity shows the finished state, so that state must come from
		// storage or the server and not from the first instance's views.
		InputInvideCodeActivity again = start(InputInvideCodeActivity.class);
		assertEquals(View.GONE, again.findViewById(R.id.commit_invideCode).getVisibility());
		assertEquals(View.VISIBLE, again.findViewById(R.id.commit_invideCode2).getVisibility());
	}
}
