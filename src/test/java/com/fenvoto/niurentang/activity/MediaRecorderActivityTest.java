package com.fenvoto.niurentang.activity;

import static com.fenvoto.niurentang.job.VideoTest.hold;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.fenvoto.niurentang.AppTestCase;
import com.fenvoto.niurentang.R;
import com.fenvoto.niurentang.job.VideoTest;

import java.util.List;

import org.junit.Test;
import org.mp4parser.muxer.Track;
import org.mp4parser.muxer.container.mp4.MovieCreator;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamcorderProfile;

/** MediaRecorderActivity's clip list: failed clips, the 10 s minimum, the join order, the share's result. */
public class MediaRecorderActivityTest extends AppTestCase {

	@Test
	public void clipsAreKeptInOrderAndTheRecorderClosesOnceShared() throws Exception {
		MediaRecorderActivity rec = VideoTest.startRecorder(new Intent(RuntimeEnvironment.getApplication(), MediaRecorderActivity.class));
		ShadowCamcorderProfile.reset();
		assertNull(hold(rec, 5, "丢")); // the device's recorder cannot start: no clip
		VideoTest.camera();
		assertEquals("0.ts", hold(rec, 60, "一").getName());
		assertFalse(rec.findViewById(R.id.ivConfirm).isClickable());
		hold(rec, 40, "二", "三");
		assertTrue(rec.findViewById(R.id.ivConfirm).isClickable());
		rec.findViewById(R.id.ivConfirm).performClick();
		Intent share = shadowOf(rec).getNextStartedActivity();
		List<Track> tracks = MovieCreator.build(share.getStringExtra("path")).getTracks();
		assertEquals(3, tracks.get(0).getSamples().size());
		assertEquals(3000, tracks.get(0).getDuration() * 1000 / tracks.get(0).getTrackMetaData().getTimescale());
		shadowOf(rec).receiveResult(share, Activity.RESULT_CANCELED, null);
		assertFalse(rec.isFinishing());
		shadowOf(rec).receiveResult(share, Activity.RESULT_OK, null);
		assertTrue(rec.isFinishing());
	}
}
