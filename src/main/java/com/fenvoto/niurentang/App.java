package com.fenvoto.niurentang;

import android.app.Application;
import android.os.Build;
import android.util.DisplayMetrics;

import com.fenvoto.niurentang.activity.MainActivity;
import com.my.androidutils.CommonUtils;
import com.my.androidutils.ConfigUtil;
import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiskCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.io.File;

/**
 * Sets up what every screen takes as given: preferences, the image loader, the screen size,
 * the saved auto-play choice and the folders.
 */
public class App extends Application {
	/** The running MainActivity, or null once it is destroyed. */
	public static MainActivity main;

	@Override
	public void onCreate() {
		super.onCreate();
		ConfigUtil.initSharedPreferences(this, "niurentang");
		new File(CommonUtils.getAppSaveDir(), Const.PATH_VIDEO).mkdirs();

		DisplayImageOptions options = new DisplayImageOptions.Builder()
				.cacheInMemory(true).cacheOnDisk(true).build();
		ImageLoader.getInstance().init(new ImageLoaderConfiguration.Builder(this)
				.diskCache(new UnlimitedDiskCache(Config.getImageDir()))
				.defaultDisplayImageOptions(options).build());

		DisplayMetrics dm = getResources().getDisplayMetrics();
		Config.SCREEN_WIDTH = dm.widthPixels;
		Config.SCREEN_HEIGHT = dm.heightPixels;
		Config.autoPlayInWifi = ConfigUtil.get(Const.KEY_AUTO_PLAY_WIFI, true);
		// The recorder's native engine is 32-bit only.
		Config.isOS64 = Build.SUPPORTED_32_BIT_ABIS.length == 0;
	}
}
