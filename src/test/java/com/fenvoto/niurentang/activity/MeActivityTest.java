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

	/** A rejected application opens its state; one approved since login shows the niuren tag at once. */
	@Test
	public void niurenRowOpensTheApplicationState() {
		loginAs("13900000003");
		MeActivity me = start(MeActivity.class);
		click(me, R.id.llNiuren);
		assertEquals(2, startNext(me, EditNiurenActivity.class).getIntent().getIntExtra("status", 0));
		loginAs("13900000002");
		me = start(MeActivity.class);
		assertEquals(View.GONE, me.findViewById(R.id.ivTag).getVisibility());
		server.review("13900000002", true);
		click(me, R.id.llNiuren);
		assertEquals(1, startNext(me, EditNiurenActivity.class).getIntent().getIntExtra("status", 0));
		assertEquals(View.VISIBLE, me.findViewById(R.id.ivTag).getVisibility());
	}

	/** A draft saved while the tab shows updates its badge through ACTION_DRAFT_UPDATE. */
	@Test
	public void draftUpdateRefreshesTheBadge() {
		loginAs("13900000001");
		MeActivity me = start(MeActivity.class);
		assertEquals(View.GONE, me.findViewById(R.id.tvUnreadDraft).getVisibility());
		DraftInfo draft = new DraftInfo();
		draft.videoPath = "/draft/1.mp4";
		new DraftDao(me).insertDraft(draft);
		me.sendBroadcast(new Intent(Const.ACTION_DRAFT_UPDATE));
		waitFor(() -> "1".equals(text(me, R.id.tvUnreadDraft)));
	}
}
