// Stand-in for the Umeng update SDK's UmengUpdateAgent: no update is ever offered.
package com.umeng.update;

import android.content.Context;

/**
 * App update check.
 */
public class UmengUpdateAgent {
	public static void setDeltaUpdate(boolean delta) {
	}

	public static void update(Context context) {
	}
}
