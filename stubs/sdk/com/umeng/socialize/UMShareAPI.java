// Stand-in for the Umeng share SDK's UMShareAPI: sign-in answers from system properties
// umeng.<platform>.<key> (platform qq, weixin or sina; keys and defaults in data below).
package com.umeng.socialize;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.umeng.socialize.bean.SHARE_MEDIA;

import java.util.HashMap;
import java.util.Map;

/**
 * Third-party sign-in. Each answer is posted to the main looper, never given inside the call.
 */
public class UMShareAPI {
	private static final UMShareAPI API = new UMShareAPI();

	public static UMShareAPI get(Context context) {
		return API;
	}

	/** Nothing to do: no other app is started. */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	}

	public void getPlatformInfo(Activity activity, SHARE_MEDIA platform, UMAuthListener listener) {
		answer(platform, listener);
	}

	public void doOauthVerify(Activity activity, SHARE_MEDIA platform, UMAuthListener listener) {
		answer(platform, listener);
	}

	public void deleteOauth(Activity activity, SHARE_MEDIA platform, UMAuthListener listener) {
		answer(platform, listener);
	}

	private static void answer(SHARE_MEDIA platform, UMAuthListener listener) {
		Map<String, String> data = data(platform);
		new Handler(Looper.getMainLooper()).post(() -> listener.onComplete(platform, 0, data));
	}

	/** The account of a platform: key, default pairs, each overridden by its property. */
	private static Map<String, String> data(SHARE_MEDIA platform) {
		String[] kv;
		switch (platform) {
		case SINA:
			kv = new String[] { "uid", "sina_uid_1", "screen_name", "微博用户", "profile_image_url", "",
					"gender", "1", "location", "广东 深圳" };
			break;
		case WEIXIN:
			kv = new String[] { "openid", "weixin_openid_1", "nickname", "微信用户", "headimgurl", "",
					"sex", "1", "province", "广东", "city", "深圳" };
			break;
		default:
			kv = new String[] { "openid", "qq_openid_1", "screen_name", "QQ用户", "profile_image_url", "",
					"gender", "男", "province", "广东", "city", "深圳" };
		}
		Map<String, String> data = new HashMap<>();
		String prefix = "umeng." + platform.name().toLowerCase() + ".";
		for (int i = 0; i < kv.length; i += 2) {
			data.put(kv[i], System.getProperty(prefix + kv[i], kv[i + 1]));
		}
		return data;
	}
}
