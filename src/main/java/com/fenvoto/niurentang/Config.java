package com.fenvoto.niurentang;

import android.os.Environment;

import com.fenvoto.niurentang.model.UserInfo;
import com.my.androidutils.CommonUtils;

import java.io.File;

/**
 * The signed-in state and device values shared by every screen, and the app's folders.
 */
public class Config {
	/** Session key. Null until HttpUtil opens a widget session or a login sets it. */
	public static String ks;
	public static boolean isLogin;
	/** Empty, never null, while nobody is logged in. */
	public static UserInfo userInfo = new UserInfo();
	/** Id of the third-party account, without its suffix. */
	public static String openId;
	/** 0 phone, 1 QQ, 2 Weibo, 3 WeChat. */
	public static int ACCOUNT_TYPE;
	public static boolean autoPlayInWifi = true;
	public static boolean isOS64;
	public static int SCREEN_WIDTH;
	public static int SCREEN_HEIGHT;

	/** Each folder is made when asked for, since callers write into it at once. */
	private static File dir(File parent, String name) {
		File dir = new File(parent, name);
		dir.mkdirs();
		return dir;
	}

	public static File getRootDir() {
		return CommonUtils.getAppSaveDir();
	}

	public static File getTempDir() {
		return dir(getRootDir(), "temp");
	}

	public static File getImageDir() {
		return dir(getRootDir(), "image");
	}

	public static File getDraftDir() {
		return dir(getRootDir(), "draft");
	}

	public static File getCameraDir() {
		return dir(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Camera");
	}
}
