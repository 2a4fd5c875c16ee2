// Stand-in for the Umeng share SDK's WXCallbackActivity: a plain Activity.
package com.umeng.socialize.weixin.view;

import android.app.Activity;

/**
 * Receives WeChat's answers; the stand-in has none.
 */
public class WXCallbackActivity extends Activity {
}
