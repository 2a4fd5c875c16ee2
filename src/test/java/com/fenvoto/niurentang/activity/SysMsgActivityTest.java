package com.fenvoto.niurentang.activity;

import static org.junit.Assert.assertEquals;

import android.widget.ListView;

import com.fenvoto.niurentang.AppTestCase;
import com.fenvoto.niurentang.R;

import java.io.IOException;

import org.junit.Test;

public class SysMsgActivityTest extends AppTestCase {

	private ListView list(String userId) {
		loginAs(userId);
		return (ListView) start(SysMsgActivity.class).findViewById(R.id.lvList);
	}

	private int rows(ListView list) {
		return list.getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
	}

	/** Stored messages are the signed-in user's only; a dead network stops the refresh with a message. */
	@Test
	public void messagesArePerUserAndAFailedPullSaysSo() throws IOException {
		ListView mine = list("13900000001");
		pullDown(mine);
		waitFor(() -> rows(mine) == 3);
		ListView hers = list("13900000002");
		assertEquals(0, rows(hers));
		goOffline();
		pullDown(hers);
		waitForToast("网络异常");
	}
}
