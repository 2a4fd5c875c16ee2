/*
 * Shows one screen at a time. start runs the server on the port parsed from Const.HOST and shows
 * the launcher activity. It then polls the main looper until that activity starts another screen,
 * shows it, and finally shows NiuRenTangActivity. show builds each activity and lets its looper
 * run, then passes the decor view to collect for the text dump and draws it into a bitmap for the
 * PNG. screens numbers the files across calls.
 */
package com.fenvoto.niurentang;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.fenvoto.niurentang.activity.NiuRenTangActivity;
import com.fenvoto.niurentang.server.StandInServer;

import java.io.FileOutputStream;
import java.net.URL;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app on its Android host, Robolectric, with the stand-in server in-process on
 * Const.HOST's port: the launcher activity, then what it opens, then the first tab's activity as
 * MainActivity's TabHost would. Prints each screen's visible texts and saves it as
 * target/screen-N-Activity.png. Run: mvn -B test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
	/**
	 * Counts the screens shown so far; show increments it before use, so file numbers start at 1.
	 */
	private int screens;

	@Test
	public void start() throws Exception {
		// The server has to listen on the port Const.HOST already names, because this test, unlike
		// AppTestCase, leaves Const.HOST as the app sets it.
		StandInServer server = StandInServer.start(new URL(Const.HOST).getPort());
		try {
			Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
					.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
			Activity splash = show(launch);
			Intent next = null;
			// Polls for at most 20 s of wall time. Each round moves the main looper's clock 50 ms
			// so the launcher's delayed work can run, and the 5 ms sleep gives background threads
			// such as network calls time to finish.
			long end = System.currentTimeMillis() + 20000;
			while (next == null && System.currentTimeMillis() < end) {
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
				next = shadowOf(splash).getNextStartedActivity();
				Thread.sleep(5);
			}
			// The error names the launcher activity's class when it started nothing in time.
			if (next == null) {
				throw new AssertionError(splash.getClass().getSimpleName() + " opened nothing");
			}
			show(next);
			show(new Intent(RuntimeEnvironment.getApplication(), NiuRenTangActivity.class));
		} finally {
			server.stop();
		}
	}

	private Activity show(Intent intent) throws Exception {
		// The class comes from the Intent's component name; asSubclass throws ClassCastException
		// if that class is not an Activity.
		Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		Activity activity = Robolectric.buildActivity(cls, intent).setup().get();
		// 40 rounds of 50 ms move the looper clock 2 s, with 1 s of real sleep in between, before
		// the screen is read and drawn.
		for (int i = 0; i < 40; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			Thread.sleep(25);
		}
		View root = activity.getWindow().getDecorView();
		StringBuilder texts = new StringBuilder();
		collect(root, texts);
		System.out.println("== " + cls.getSimpleName() + ":" + texts);
		// The bitmap takes the decor view's laid-out size; a width or height of zero makes
		// createBitmap throw.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		// For example, the second screen of a class named X is saved as target/screen-2-X.png. The
		// target folder must already exist, or FileOutputStream fails.
		String file = "target/screen-" + (++screens) + "-" + cls.getSimpleName() + ".png";
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("   saved " + file);
		return activity;
	}

	/**
	 * Walks the tree depth first and appends the text of each shown, non-empty TextView in
	 * brackets. A view that is not shown is skipped along with its whole subtree.
	 */
	private void collect(View view, StringBuilder texts) {
		if (!view.isShown()) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			texts.append(" [").append(((TextView) view).getText()).append(']');
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collect(((ViewGroup) view).getChildAt(i), texts);
			}
		}
	}
}
