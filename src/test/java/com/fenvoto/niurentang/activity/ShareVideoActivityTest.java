/*
 * Makes the upload fail by stopping the server before sharing. It compares a screen left open,
 * where the failure is toasted and sharing can be retried, with one destroyed right after the
 * click, where the video is kept as a failed draft.
 */
package com.fenvoto.niurentang.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.fenvoto.niurentang.AppTestCase;
import com.fenvoto.niurentang.Config;
import com.fenvoto.niurentang.R;
import com.fenvoto.niurentang.common.DraftDao;
import com.fenvoto.niurentang.job.VideoTest;
import com.fenvoto.niurentang.model.DraftInfo;

import java.io.File;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** ShareVideoActivity's failed upload: shown while the screen is open, kept as a draft once it is closed. */
public class ShareVideoActivityTest extends AppTestCase {

	@Test
	public void failedUploadIsToastedOrKeptAsFailedDraft() throws Exception {
		loginAs("13900000001");
		// A real MP4 with one caption line, so the draft's copy can be compared byte for byte.
		File video = writeMp4(new File(Config.getTempDir(), "lost.mp4"), "断网");
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ShareVideoActivity.class).putExtra("path", video.getPath());
		// Stopped before either activity is built, so every request of both fails to connect.
		server.stop();
		ShareVideoActivity open = share(Robolectric.buildActivity(ShareVideoActivity.class, intent).setup());
		waitForToast("网络异常");
		assertTrue(open.findViewById(R.id.tvShare).isEnabled()); // the user can try again
		assertEquals("分享", ((TextView) open.findViewById(R.id.tvShare)).getText().toString());
		DraftDao dao = new DraftDao(open);
		// No draft is saved while the screen stays open.
		assertEquals(0, dao.getTotalNum());
		ActivityController<ShareVideoActivity> closed = Robolectric.buildActivity(ShareVideoActivity.class, intent).setup();
		share(closed);
		// Destroying the screen while the upload is pending makes the later failure save a draft
		// instead of toasting on the screen.
		closed.pause().stop().destroy();
		waitForToast("上传失败，已保存至草稿箱");
		DraftInfo draft = dao.getDraftList().get(0);
		assertTrue(draft.isFailed);
		assertEquals("断网了", draft.title);
		// The test picks no category, so 18 comes from the screen's own choice.
		assertEquals(18, draft.cid);
		// The draft's video file holds the same bytes as the recorded clip.
		assertArrayEquals(VideoTest.bytes(video), VideoTest.bytes(new File(draft.videoPath)));
	}

	/**
	 * Fills the title and clicks share on the controller's activity, then returns that activity.
	 */
	private static ShareVideoActivity share(ActivityController<ShareVideoActivity> c) {
		((EditText) c.get().findViewById(R.id.etTitle)).setText("断网了");
		c.get().findViewById(R.id.tvShare).performClick();
		return c.get();
	}
}
