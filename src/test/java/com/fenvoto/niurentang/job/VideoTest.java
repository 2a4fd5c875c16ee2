/*
 * Covers recording, publishing and the recorder engine on a faked device. camera() registers a
 * back and a front camera and a 480p camcorder profile. startRecorder clears the shared videos
 * rows and registers VideoStore under the media store's authority before building
 * MediaRecorderActivity. hold presses the record button, writes an MP4 at the output path the
 * shadow MediaRecorder was given, and advances the main looper for the chosen time. The static
 * videos list is what VideoStore.query returns, so tests fill it only after startRecorder has
 * cleared it. BusyCamera makes camera 0 refuse to open, so that the recorder's fallback to the
 * front camera can be checked.
 */
package com.fenvoto.niurentang.job;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore.Video.Media;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;

import com.fenvoto.niurentang.AppTestCase;
import com.fenvoto.niurentang.Config;
import com.fenvoto.niurentang.R;
import com.fenvoto.niurentang.activity.LocalVideoActivity;
import com.fenvoto.niurentang.activity.MainActivity;
import com.fenvoto.niurentang.activity.MediaRecorderActivity;
import com.fenvoto.niurentang.activity.ShareVideoActivity;
import com.fenvoto.niurentang.common.DraftDao;
import com.fenvoto.niurentang.common.MyMediaRecorder;
import com.fenvoto.niurentang.model.DraftInfo;
import com.google.gson.JsonObject;
import com.yixia.camera.model.MediaObject;
import com.yixia.camera.view.CameraNdkView;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.mp4parser.muxer.Track;
import org.mp4parser.muxer.container.mp4.MovieCreator;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamcorderProfile;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** Jobs 29-31: record, publish, the recorder engine. */
public class VideoTest extends AppTestCase {

	@Test
	public void job29_recordDeleteConfirmImportAndClose() throws Exception {
		loginAs("13900000001");
		mediaStore(); // its query gives no cursor, as with storage unavailable: nothing to import
		assertEquals(0, start(LocalVideoActivity.class).<GridView>findViewById(R.id.gv).getCount());
		MainActivity main = start(MainActivity.class);
		main.findViewById(R.id.llPaishe).performClick();
		// The recorder is built from the intent that MainActivity launched when its record button
		// was tapped.
		MediaRecorderActivity rec = startRecorder(waitForStarted(main));
		// Mistake: before any clip, delete and confirm take no tap.
		assertFalse(rec.findViewById(R.id.ivDelete).isClickable());
		assertFalse(rec.findViewById(R.id.ivConfirm).isClickable());
		rec.findViewById(R.id.ivSwitchCam).performClick();
		// Id 1 is the camera that camera() registers with facing 1, the front one.
		assertEquals(1, ShadowCamera.getLastOpenedCameraId());
		// Clearing the profiles leaves the device recorder with no output set, so hold gets a null
		// path and writes no clip.
		ShadowCamcorderProfile.reset();
		assertNull(hold(rec, 5, "丢")); // the device's recorder cannot start: no clip
		camera();
		// Sixty ticks of 100 ms record 6 s into the first part file, named 0.ts.
		assertEquals("0.ts", hold(rec, 60, "一").getName());
		assertFalse(rec.findViewById(R.id.ivConfirm).isClickable()); // below 10 s
		// 6 s + 4 s + 0.5 s gives 10.5 s, which is enough to enable confirm. extra is the 0.5 s
		// clip.
		hold(rec, 40, "二");
		File extra = hold(rec, 5, "三");
		assertTrue(rec.findViewById(R.id.ivConfirm).isClickable());
		rec.findViewById(R.id.ivDelete).performClick(); // marks the last clip
		assertTrue(extra.exists());
		// The strip's marks stay where they are put: the 10 s tag, the first clip's end, and
		// the marked clip from there on.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		ViewGroup strip = rec.findViewById(R.id.flProgressBar);
		assertEquals(strip.getWidth() / 18, rec.findViewById(R.id.vTag).getX(), 0);
		assertTrue(strip.getChildAt(2).getX() > 0);
		// Child 3 starts at the same X as the view tagged 2, the marked clip.
		assertEquals(strip.getChildAt(3).getX(), strip.findViewWithTag(2).getX(), 0);
		rec.findViewById(R.id.ivDelete).performClick();
		// Deleting the 0.5 s clip leaves 10 s, so confirm still joins the two remaining clips.
		assertFalse(extra.exists()); // the second tap deletes it
		rec.findViewById(R.id.ivConfirm).performClick();
		Intent share = waitForStarted(rec);
		assertEquals(ShareVideoActivity.class.getName(), share.getComponent().getClassName());
		File joined = new File(share.getStringExtra("path"));
		// duration * 1000 / timescale converts track units to milliseconds. For example, 180000
		// units at a 90000 timescale give 2000 ms, matching the two kept clips.
		Track track = MovieCreator.build(joined.getPath()).getTracks().get(0);
		assertEquals(2, track.getSamples().size());
		assertEquals(2000, track.getDuration() * 1000 / track.getTrackMetaData().getTimescale());
		assertEquals(joined.getParentFile().getName() + ".mp4", joined.getName()); // one name per session
		// A cancelled share returns to the recorder, which must stay open with its clips.
		shadowOf(rec).receiveResult(share, Activity.RESULT_CANCELED, null);
		assertFalse(rec.isFinishing());
		// The first tap marks the 4 s clip and the second deletes it, leaving only the 6 s first
		// clip.
		rec.findViewById(R.id.ivDelete).performClick();
		rec.findViewById(R.id.ivDelete).performClick(); // 6 s left: below 10 s again
		assertFalse(rec.findViewById(R.id.ivDelete).isClickable());
		assertFalse(rec.findViewById(R.id.ivConfirm).isClickable());
		// Import: the newest local video is over 30 MB and refused, the next one is handed on.
		File small = writeMp4(new File(Config.getTempDir(), "local.mp4"), "x");
		// Each row follows VideoStore's column order: id, title, display name, date modified, data
		// path, duration in ms and size in bytes. 31L << 20 is 31 MB, one above the 30 MB limit.
		videos.add(new Object[] { 1, "大", "big.mp4", 200L, "/sdcard/big.mp4", 60000, 31L << 20 });
		videos.add(new Object[] { 2, "小", "local.mp4", 100L, small.getPath(), 1000, small.length() });
		rec.findViewById(R.id.ivAdd).performClick();
		Intent pick = waitForStarted(rec);
		LocalVideoActivity local = start(LocalVideoActivity.class, pick);
		GridView grid = local.findViewById(R.id.gv);
		// Position 0 is the 31 MB video, which is refused with the size toast.
		grid.performItemClick(null, 0, 0);
		waitForToast("导入视频文件不能超过30M");
		grid.performItemClick(null, 1, 0);
		// Robolectric does not pass results between activities built separately, so the pick
		// screen's result code and intent are handed back to the recorder by hand.
		shadowOf(rec).receiveResult(pick, shadowOf(local).getResultCode(), shadowOf(local).getResultIntent());
		Intent imported = waitForStarted(rec);
		assertEquals(small.getPath(), imported.getStringExtra("path"));
		// RESULT_OK from the share screen means the video was published, and the recorder
		// finishes.
		shadowOf(rec).receiveResult(imported, Activity.RESULT_OK, null);
		assertTrue(rec.isFinishing()); // published: the recorder closes
		MediaRecorderActivity closed = startRecorder(new Intent(RuntimeEnvironment.getApplication(), MediaRecorderActivity.class));
		closed.findViewById(R.id.ivClose).performClick();
		assertTrue(closed.isFinishing());
	}

	@Test
	@org.robolectric.annotation.Config(shadows = BusyCamera.class)
	public void job29_busyBackCameraLeavesTheFrontOne() {
		MediaRecorderActivity rec = startRecorder(new Intent(RuntimeEnvironment.getApplication(), MediaRecorderActivity.class));
		SurfaceView surface = rec.findViewById(R.id.surface);
		// Firing surfaceCreated on every registered callback is what makes the recorder open its
		// camera. With BusyCamera, camera 0 throws there.
		for (SurfaceHolder.Callback callback : shadowOf(surface).getFakeSurfaceHolder().getCallbacks())
			callback.surfaceCreated(surface.getHolder());
		rec.findViewById(R.id.ivSwitchCam).performClick();
		// After the switch the recorder must hold a camera that is previewing, which can only be
		// camera 1.
		assertTrue(shadowOf((Camera) ReflectionHelpers.getField(rec, "mCamera")).isPreviewing());
	}

	/** The device's camera 0 is held by another app. */
	@Implements(Camera.class)
	public static class BusyCamera extends ShadowCamera {
		@Implementation
		protected static Camera open(int cameraId) {
			// Only id 0 throws; every other id goes to ShadowCamera's usual open.
			if (cameraId == 0)
				throw new RuntimeException("Fail to connect to camera service");
			return ShadowCamera.open(cameraId);
		}
	}

	@Test
	public void job30_publishUploadsCopiesSharesAndSavesDraft() throws Exception {
		loginAs("13900000001");
		File video = writeMp4(new File(Config.getTempDir(), "clip.mp4"), "你好", "牛人堂");
		ShareVideoActivity share = start(ShareVideoActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), ShareVideoActivity.class).putExtra("path", video.getPath()));
		share.findViewById(R.id.tvShare).performClick();
		waitForToast("标题不能为空");
		((EditText) share.findViewById(R.id.etTitle)).setText("第一条视频");
		share.findViewById(R.id.rb2).performClick();
		share.findViewById(R.id.llSina).performClick();
		share.findViewById(R.id.llQQ).performClick();
		share.findViewById(R.id.tvRight).performClick();
		waitForToast("已保存至草稿箱");
		DraftInfo draft = new DraftDao(share).getDraftList().get(0);
		assertEquals("第一条视频", draft.title);
		assertEquals(23, draft.cid);
		assertEquals(Config.getDraftDir(), new File(draft.videoPath).getParentFile());
		assertArrayEquals(bytes(video), bytes(new File(draft.videoPath)));
		share.findViewById(R.id.tvShare).performClick();
		waitFor(share::isFinishing);
		waitForToast("QQ分享成功.");
		assertTrue(ShadowToast.showedToast("SINA分享成功."));
		JsonObject entry = null;
		for (JsonObject e : server.table("entries"))
			if ("第一条视频".equals(e.get("name").getAsString())) entry = server.entry(e.get("id").getAsString());
		assertEquals("23", entry.get("categoriesIds").getAsString());
		assertEquals("13900000001", entry.get("creatorId").getAsString());
		try (InputStream in = new URL(entry.get("dataUrl").getAsString()).openStream()) {
			assertArrayEquals(bytes(video), in.readAllBytes());
		}
		assertArrayEquals(bytes(video), bytes(new File(Config.getCameraDir(), "clip.mp4")));
	}

	@Test
	public void job31_recorderEngineWritesThePartFiles() throws Exception {
		camera();
		MyMediaRecorder recorder = new MyMediaRecorder();
		// One-element arrays let the lambdas record what the listeners receive.
		int[] error = new int[1];
		recorder.setOnErrorListener((what, extra) -> error[0] = what);
		recorder.prepare();
		// Without a preview view, prepare reports this error code through the listener instead of
		// calling the prepared listener.
		assertEquals(102, error[0]); // no preview view set: the camera cannot show
		recorder = new MyMediaRecorder();
		recorder.setSurfaceView(new CameraNdkView(RuntimeEnvironment.getApplication(), null));
		boolean[] prepared = new boolean[1];
		recorder.setOnPreparedListener(() -> prepared[0] = true);
		recorder.prepare();
		assertTrue(prepared[0]);
		Camera camera = ReflectionHelpers.getField(recorder, "camera");
		assertTrue(shadowOf(camera).isPreviewing());
		// startRecord returns the part whose mediaPath and audioPath receive the frames and audio
		// written while recording.
		MediaObject.MediaPart part = recorder.startRecord();
		shadowOf(camera).invokePreviewCallback(new byte[] { 1, 2, 3 });
		recorder.receiveAudioData(new byte[] { 7, 8 }, 2);
		// The second argument is a length, so a length of 0 writes nothing and the audio file
		// stays {7, 8}.
		recorder.receiveAudioData(new byte[] { 9 }, 0);
		recorder.stopRecord();
		// This frame arrives after stopRecord, so it must not reach the part file.
		shadowOf(camera).invokePreviewCallback(new byte[] { 4 });
		assertArrayEquals(new byte[] { 1, 2, 3 }, bytes(new File(part.mediaPath)));
		assertArrayEquals(new byte[] { 7, 8 }, bytes(new File(part.audioPath)));
	}

	/** The device's part: a back and a front camera with a 480p profile. */
	public static void camera() {
		for (int i = 0; i < 2; i++) {
			Camera.CameraInfo info = new Camera.CameraInfo();
			// Facing 0 is CAMERA_FACING_BACK and facing 1 is CAMERA_FACING_FRONT.
			info.facing = i;
			ShadowCamera.addCameraInfo(i, info);
		}
		// The profile is registered for camera 0 only: 2 Mbit/s, 30 fps, 720x480 video, with 96
		// kbit/s, 44.1 kHz mono audio.
		ShadowCamcorderProfile.addProfile(0, CamcorderProfile.QUALITY_480P,
				ShadowCamcorderProfile.createProfile(0, CamcorderProfile.QUALITY_480P, 2, 2, 2000000, 30, 720, 480, 3, 96000, 44100, 1));
	}

	/** Builds the recorder screen on the device of camera(), with its local videos in the media store. */
	public static MediaRecorderActivity startRecorder(Intent intent) {
		camera();
		// videos is static, so rows left by an earlier test are dropped before the store is
		// registered.
		videos.clear();
		// "media" is the authority MediaStore uses, so the activity's media queries reach
		// VideoStore.
		Robolectric.setupContentProvider(VideoStore.class, "media");
		return Robolectric.buildActivity(MediaRecorderActivity.class, intent).setup().get();
	}

	/** Holds the record button for ticks of 100 ms while the device writes the clip's MP4 (null: no clip started). */
	public static File hold(MediaRecorderActivity rec, int ticks, String... lines) throws IOException {
		View button = rec.findViewById(R.id.ivPaishe);
		long now = SystemClock.uptimeMillis();
		button.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 0, 0, 0));
		// The output path is read from the shadow of the activity's device recorder. It is null
		// when the recorder could not be set up, and then no clip is written.
		MediaRecorder device = ReflectionHelpers.getField(rec, "mMediaRecorder");
		String out = shadowOf(device).getOutputPath();
		File clip = out == null ? null : writeMp4(new File(out), lines);
		// Idling ticks * 100 + 50 ms runs every tick, so 60 ticks idle 6050 ms before the button
		// is released.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ticks * 100L + 50));
		button.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 0, 0, 0));
		return clip;
	}

	public static byte[] bytes(File f) throws IOException {
		return Files.readAllBytes(f.toPath());
	}

	/**
	 * Each row is one media-store video. The list order is the cursor order, with index 0 the
	 * first row.
	 */
	static final List<Object[]> videos = new ArrayList<>();

	/** The media store's videos: the rows of videos. */
	public static class VideoStore extends ContentProvider {
		@Override
		public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
			MatrixCursor c = new MatrixCursor(new String[] { Media._ID, Media.TITLE, Media.DISPLAY_NAME,
					Media.DATE_MODIFIED, Media.DATA, Media.DURATION, Media.SIZE });
			for (Object[] row : videos) c.addRow(row);
			return c;
		}

		@Override
		public boolean onCreate() { return true; }

		@Override
		public String getType(Uri uri) { return null; }

		@Override
		public Uri insert(Uri uri, ContentValues v) { return null; }

		@Override
		public int delete(Uri uri, String s, String[] a) { return 0; }

		@Override
		public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
	}
}
