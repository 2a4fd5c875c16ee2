package com.fenvoto.niurentang;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.fenvoto.niurentang.model.UserInfo;
import com.fenvoto.niurentang.server.StandInServer;
import com.google.gson.Gson;
import com.my.androidutils.ConfigUtil;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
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
		Config.userInfo = null;
		Config.openId = null;
		Config.ACCOUNT_TYPE = 0;
		App.main = null;
		// ConfigUtil and the image loader keep the first test's application: start them anew.
		Field sd = ConfigUtil.class.getDeclaredField("sd");
		sd.setAccessible(true);
		sd.set(null, null);
		ImageLoader.getInstance().destroy();
		RuntimeEnvironment.getApplication().onCreate();
	}

	@After
	public void stopServer() {
		server.stop();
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

	/** Signs the user in as a finished login leaves the app: session, profile and flag. */
	protected UserInfo loginAs(String userId) {
		Config.ks = server.session(userId);
		Config.userInfo = new Gson().fromJson(server.user(userId), UserInfo.class);
		Config.isLogin = true;
		return Config.userInfo;
	}
}
