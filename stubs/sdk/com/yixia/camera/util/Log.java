// Stand-in for the Yixia recorder SDK's Log: passes to android.util.Log.
package com.yixia.camera.util;

/**
 * The recorder's log.
 */
public class Log {
	public static void e(String tag, String msg) {
		android.util.Log.e(tag, msg);
	}
}
