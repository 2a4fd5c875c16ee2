package com.fenvoto.niurentang;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.fenvoto.niurentang.common.DBHelper;
import com.fenvoto.niurentang.model.UserInfo;
import com.fenvoto.niurentang.server.StandInServer;
import com.fenvoto.niurentang.utils.HttpUtil;
import com.google.gson.Gson;
import com.my.androidutils.ConfigUtil;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.mp4parser.muxer.Movie;
import org.mp4parser.muxer.builder.DefaultMp4Builder;
import org.mp4parser.muxer.tracks.TextTrackImpl;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * Base of the job tests: a fresh stand-in server per test with Const.HOST pointed at it, and the
 * app's static state as a fresh start leaves it (App.onCreate runs again on clean preferences).
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {
	protected StandInServer server;

	@Before
	public void startApp() throws Exception {
		server = StandInServer.start(0);
		Const.HOST = server.apiHost();
		Const.GEOCODER = server.baseUrl() + "/geocoder";
		Config.ks = null;
		Config.isLogin = false;
		Config.userInfo = new UserInfo();
		Config.openId = null;
		Config.ACCOUNT_TYPE = 0;
		App.main = null;
		// ConfigUtil and the image loader keep the first test's application: start them anew.
		Field sd = ConfigUtil.class.getDeclaredField("sd");
		sd.setAccessible(true);
		sd.set(null, null);
		ImageLoader.getInstance().destroy();
		// DBHelper keeps the first test's database open: let it open this test's anew.
		Field db = DBHelper.class.getDeclaredField("dbHelper");
		db.setAccessible(true);
		db.set(null, null);
		// A mounted SD card, so that the app's folders lie in this test's own external storage.
		org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
		RuntimeEnvironment.getApplication().onCreate();
	}

	@After
	public void stopServer() {
		server.stop();
	}

	@After
	public void stopRecordingCalls() {
		HttpUtil.mOkHttpClient.interceptors().clear();
	}

	/** Records the url of each call the app sends on HttpUtil's shared client, from now to the test's end. */
	protected List<String> recordCalls() {
		List<String> calls = new CopyOnWriteArrayList<>();
		HttpUtil.mOkHttpClient.interceptors().add(chain -> {
			calls.add(chain.request().urlString());
			return chain.proceed(chain.request());
		});
		return calls;
	}

	/** Runs the main looper, 50 ms of its clock at a time, until the condition holds (10 s at most). */
	protected void waitFor(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			if (condition.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out");
			}
			try {
				Thread.sleep(5);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** Runs the main looper until the last toast reads text. */
	protected void waitForToast(String text) {
		waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
	}

	protected <T extends Activity> T start(Class<T> cls) {
		return start(cls, new Intent(RuntimeEnvironment.getApplication(), cls));
	}

	protected <T extends Activity> T start(Class<T> cls, Intent intent) {
		return Robolectric.buildActivity(cls, intent).setup().get();
	}

	/** Waits for the activity to start another one and returns its Intent. */
	protected Intent waitForStarted(Activity activity) {
		Intent[] next = new Intent[1];
		waitFor(() -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null);
		return next[0];
	}

	/** Waits for the activity to start cls and builds that screen from the Intent, as the system would. */
	protected <T extends Activity> T startNext(Activity from, Class<T> cls) {
		Intent next = waitForStarted(from);
		org.junit.Assert.assertEquals(cls.getName(), next.getComponent().getClassName());
		return start(cls, next);
	}

	/** Hands the result the child set to the activity that started it for a result. */
	protected void handBack(Activity child, Activity parent) {
		shadowOf(parent).receiveResult(child.getIntent(), shadowOf(child).getResultCode(),
				shadowOf(child).getResultIntent());
	}

	/** The view of that id in the activity, or in the latest dialog when activity is null. */
	protected android.view.View view(Activity activity, int id) {
		return activity != null ? activity.findViewById(id)
				: org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(id);
	}

	protected void click(Activity activity, int id) {
		view(activity, id).performClick();
	}

	/** The text of that view (see view), or null when there is no such view. */
	protected String text(Activity activity, int id) {
		android.widget.TextView v = (android.widget.TextView) view(activity, id);
		return v == null ? null : v.getText().toString();
	}

	/** Sets the text of each id in turn (id, text, id, text, ...). */
	protected void type(Activity activity, Object... idsAndTexts) {
		for (int i = 0; i < idsAndTexts.length; i += 2) {
			((android.widget.TextView) view(activity, (Integer) idsAndTexts[i])).setText((String) idsAndTexts[i + 1]);
		}
	}

	/** Takes the network away: Const.HOST then names a port that nothing listens on. */
	protected void goOffline() throws java.io.IOException {
		try (java.net.ServerSocket socket = new java.net.ServerSocket(0)) {
			Const.HOST = "http://127.0.0.1:" + socket.getLocalPort() + "/api_v3/index.php?";
		}
	}

	/** A url whose one-shot server sends the headers and the first of 100 body bytes, then drops the connection. */
	protected String dropsInTheBody() throws IOException {
		java.net.ServerSocket listener = new java.net.ServerSocket(0);
		new Thread(() -> {
			try (java.net.ServerSocket s = listener; java.net.Socket c = s.accept()) {
				java.io.BufferedReader in = new java.io.BufferedReader(new java.io.InputStreamReader(c.getInputStream()));
				while (!in.readLine().isEmpty()) {
				}
				c.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: 100\r\n\r\n[".getBytes());
			} catch (IOException e) {
				throw new java.io.UncheckedIOException(e);
			}
		}).start();
		return "http://127.0.0.1:" + listener.getLocalPort() + "/";
	}

	/** Drags the view down 600 px from its top and lets go, as a finger pulling to refresh. */
	protected void pullDown(android.view.View view) {
		long t = android.os.SystemClock.uptimeMillis();
		int[] actions = { android.view.MotionEvent.ACTION_DOWN, android.view.MotionEvent.ACTION_MOVE,
				android.view.MotionEvent.ACTION_MOVE, android.view.MotionEvent.ACTION_UP };
		for (int i = 0; i < actions.length; i++) {
			android.view.MotionEvent e = android.view.MotionEvent.obtain(t, t, actions[i], 10, Math.min(i, 2) * 300, 0);
			view.dispatchTouchEvent(e);
			e.recycle();
		}
	}

	/**
	 * Registers the device's media store as far as a camera Intent asks it: for apps targeting
	 * below R, a file:// EXTRA_OUTPUT is scanned and handed over as content://media/external/file/PATH.
	 */
	protected void mediaStore() {
		Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
	}

	/** Sets an avatar as a user would: opener, the dialog's camera row, the photo, ClipActivity's confirm. */
	protected void avatarFromCamera(Activity activity, int opener) {
		mediaStore();
		click(activity, opener);
		click(null, R.id.tvPaizhao);
		takePhoto(activity);
		com.fenvoto.niurentang.activity.ClipActivity clip = startNext(activity, com.fenvoto.niurentang.activity.ClipActivity.class);
		click(clip, R.id.tvRight);
		waitFor(clip::isFinishing);
		handBack(clip, activity);
	}

	/** Plays the camera app: writes a JPEG to the EXTRA_OUTPUT of the activity's capture Intent. */
	protected void takePhoto(Activity activity) {
		Intent camera = waitForStarted(activity);
		String path = ((android.net.Uri) camera.getParcelableExtra(android.provider.MediaStore.EXTRA_OUTPUT)).getPath();
		try (java.io.FileOutputStream out = new java.io.FileOutputStream(path.substring("/external/file".length()))) {
			android.graphics.Bitmap.createBitmap(200, 150, android.graphics.Bitmap.Config.ARGB_8888)
					.compress(android.graphics.Bitmap.CompressFormat.JPEG, 90, out);
		} catch (java.io.IOException e) {
			throw new AssertionError(e);
		}
		shadowOf(activity).receiveResult(camera, Activity.RESULT_OK, null);
	}

	public static class MediaStoreProvider extends android.content.ContentProvider {
		@Override
		public android.os.Bundle call(String method, String arg, android.os.Bundle extras) {
			android.os.Bundle out = new android.os.Bundle();
			out.putParcelable(Intent.EXTRA_STREAM, android.net.Uri.parse("content://media/external/file" + arg));
			return out;
		}

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public android.database.Cursor query(android.net.Uri uri, String[] p, String s, String[] a, String o) {
			return null;
		}

		@Override
		public String getType(android.net.Uri uri) {
			return null;
		}

		@Override
		public android.net.Uri insert(android.net.Uri uri, android.content.ContentValues values) {
			return null;
		}

		@Override
		public int delete(android.net.Uri uri, String s, String[] a) {
			return 0;
		}

		@Override
		public int update(android.net.Uri uri, android.content.ContentValues v, String s, String[] a) {
			return 0;
		}
	}

	/** Signs the user in as a finished login leaves the app: session, profile and flag. */
	protected UserInfo loginAs(String userId) {
		Config.ks = server.session(userId);
		Config.userInfo = new Gson().fromJson(server.user(userId), UserInfo.class);
		Config.isLogin = true;
		return Config.userInfo;
	}

	/** Writes a real small MP4 to file: one text track, a line a second (a clip as a device records it). */
	protected static File writeMp4(File file, String... lines) throws IOException {
		TextTrackImpl track = new TextTrackImpl();
		for (int i = 0; i < lines.length; i++) {
			track.getSubs().add(new TextTrackImpl.Line(i * 1000, i * 1000 + 1000, lines[i]));
		}
		Movie movie = new Movie();
		movie.addTrack(track);
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			new DefaultMp4Builder().build(movie).writeContainer(out.getChannel());
		}
		return file;
	}
}
