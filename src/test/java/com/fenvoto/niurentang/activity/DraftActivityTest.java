package com.fenvoto.niurentang.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;
import android.widget.TextView;

import com.fenvoto.niurentang.AppTestCase;
import com.fenvoto.niurentang.Config;
import com.fenvoto.niurentang.R;
import com.fenvoto.niurentang.common.DraftDao;
import com.fenvoto.niurentang.model.DraftInfo;

import java.io.File;
import java.io.IOException;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class DraftActivityTest extends AppTestCase {

	/** A resend that cannot reach the server keeps the draft and offers the button again. */
	@Test
	public void failedResendKeepsTheDraft() throws IOException {
		loginAs("13900000001");
		DraftInfo draft = new DraftInfo();
		draft.title = "草稿";
		draft.cid = 18;
		draft.isFailed = true;
		draft.videoPath = Config.getDraftDir() + "/1.mp4";
		writeMp4(new File(draft.videoPath), "草稿");
		new DraftDao(RuntimeEnvironment.getApplication()).insertDraft(draft);
		DraftActivity list = start(DraftActivity.class);
		ListView lv = (ListView) list.findViewById(R.id.lvList);
		TextView resend = (TextView) lv.getAdapter().getView(0, null, lv).findViewById(R.id.tvResend);
		goOffline();
		resend.performClick();
		assertEquals("正在发送", resend.getText().toString());
		waitForToast("网络异常");
		assertEquals("重新上传", resend.getText().toString());
		assertTrue(resend.isClickable());
		assertEquals(1, new DraftDao(list).getTotalNum());
		assertTrue(new File(draft.videoPath).exists());
	}
}
