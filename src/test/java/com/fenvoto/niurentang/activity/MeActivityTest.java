/*
 * Checks that MeActivity's draft badge follows the draft table while the screen stays open.
 */
package com.fenvoto.niurentang.activity;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.View;

import com.fenvoto.niurentang.AppTestCase;
import com.fenvoto.niurentang.Const;
import com.fenvoto.niurentang.R;
import com.fenvoto.niurentang.common.DraftDao;
import com.fenvoto.niurentang.model.DraftInfo;

import org.junit.Test;

public class MeActivityTest extends AppTestCase {

	/** A draft saved while the tab shows updates its badge through ACTION_DRAFT_UPDATE. */
	@Test
	public void draftUpdateRefreshesTheBadge() {
		loginAs("13900000001");
		MeActivity me = start(MeActivity.class);
		// There are no drafts at the start, so the badge is hidden.
		assertEquals(View.GONE, me.findViewById(R.id.tvUnreadDraft).getVisibility());
		DraftInfo draft = new DraftInfo();
		draft.videoPath = "/draft/1.mp4";
		// Writes the draft through the same DAO the app uses; on its own this does not update the
		// open screen.
		new DraftDao(me).insertDraft(draft);
		// This broadcast is what makes the screen count the drafts again.
		me.sendBroadcast(new Intent(Const.ACTION_DRAFT_UPDATE));
		// Waits until the badge shows the new count, 1.
		waitFor(() -> "1".equals(text(me, R.id.tvUnreadDraft)));
	}
}
