/*
 * Static wrapper around one SharedPreferences file, plus the download-directory paths and an
 * in-memory list of URLs being downloaded. initSharedPreferences or getSharedPreferences must run
 * first. Until then sd is null, and every get and set catches the NullPointerException, logs it,
 * and returns the default or writes nothing. The overloads with hasStoredByUser append the current
 * userId to the key, which keeps values apart per user. String values may carry an expiry
 * deadline, and the two-argument String set also records when it last wrote.
 */
package com.my.androidutils;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;

public class ConfigUtil {
	public static final String TAG = ConfigUtil.class.getSimpleName();
	/**
	 * Suffix of the key holding the time of the last plain String set, read by getConfigCacheDate.
	 */
	private static final String LAST_UPDATE_TIME_CACHE_KEY_SUFFIX = "_LAST_UPDATE_TIME";
	public static final String UPDATE_CACHE_TIME_FORMAT = "yyyy年MM月dd日  HH:mm";

	private static Context mContext;

	/**
	 * Null until one of the init methods runs. Only the first call creates it, and later calls
	 * keep it.
	 */
	private static SharedPreferences sd;

	/**
	 * Appended to key names by the per-user overloads and always by sets. When empty, keys stay
	 * unchanged.
	 */
	private static String userId;

	/**
	 * Both paths stay blank until initSharedPreferences fills them.
	 */
	private static String FILE_DIR_DEFAULT = "";
	private static String FILE_DIR_DEFAULT_INNER = "";

	/**
	 * Suffix of the key holding an absolute expiry time in milliseconds for a String value.
	 */
	private static final String EXPIRED_SUFFIX = "_expired";
	private static final String SAVED_SUFFIX = "_saved";

	/**
	 * Held in memory only, so it empties when the process restarts. Duplicates are allowed.
	 */
	private static ArrayList<String> downloadFileUrls = new ArrayList<String>();

	/**
	 * Affects only later calls. Values stored under a previous user stay in the file.
	 */
	public static void switchUser(String userId) {
		ConfigUtil.userId = userId;
	}

	/**
	 * An expiry of -1 means the key has none. Otherwise the stored value is returned only while
	 * now <= the deadline. A value set at time T with expriedMills 60000 is returned until
	 * T+60000, and the default comes back after that. Expired entries are not deleted, only
	 * ignored.
	 */
	public static String get(String configName, String defaultValue) {
		try {
			long expiredMills = sd.getLong(configName + EXPIRED_SUFFIX, -1);

			if (expiredMills == -1) {
				defaultValue = sd.getString(configName, defaultValue);
			} else if (System.currentTimeMillis() <= expiredMills) {
				defaultValue = sd.getString(configName, defaultValue);
			}
		} catch (NullPointerException e) {
			Log.e(TAG, "can't get preferences because activity is null!");
		}

		return defaultValue;
	}

	/**
	 * With userId "42", the name "token" is read as "token42". With no user set, the plain name is
	 * used.
	 */
	public static String get(String configName, String defaultValue, boolean hasStoredByUser) {
		if (hasStoredByUser && !TextUtils.isEmpty(userId)) {
			configName += userId;
		}

		return get(configName, defaultValue);
	}

	public static Boolean get(String configName, Boolean defaultValue) {
		try {
			defaultValue = sd.getBoolean(configName, defaultValue);
		} catch (NullPointerException e) {
			Log.e(TAG, "can't get preferences because activity is null!");
		}

		return defaultValue;
	}

	public static Boolean get(String configName, Boolean defaultValue, boolean hasStoredByUser) {
		if (hasStoredByUser && !TextUtils.isEmpty(userId)) {
			configName += userId;
		}

		return get(configName, defaultValue);
	}

	public static Float get(String configName, Float defaultValue) {
		try {
			defaultValue = sd.getFloat(configName, defaultValue);
		} catch (NullPointerException e) {
			Log.e(TAG, "can't get preferences because activity is null!");
		}

		return defaultValue;
	}

	public static Float get(String configName, Float defaultValue, boolean hasStoredByUser) {
		if (hasStoredByUser && !TextUtils.isEmpty(userId)) {
			configName += userId;
		}

		return get(configName, defaultValue);
	}

	public static int get(String configName, int defalutValue) {
		try {
			defalutValue = sd.getInt(configName, defalutValue);
		} catch (NullPointerException e) {
			Log.e(TAG, "can't get preferences because activity is null!");
		}

		return defalutValue;
	}

	public static int get(String configName, int defalutValue, boolean hasStoredByUser) {
		if (hasStoredByUser && !TextUtils.isEmpty(userId)) {
			configName += userId;
		}

		return get(configName, defalutValue);
	}

	public static Long get(String configName, Long defalutValue) {
		try {
			defalutValue = sd.getLong(configName, defalutValue);
		} catch (NullPointerException e) {
			Log.e(TAG, "can't get preferences because activity is null!");
		}

		return defalutValue;
	}

	public static Long get(String configName, Long defalutValue, boolean hasStoredByUser) {
		if (hasStoredByUser && !TextUtils.isEmpty(userId)) {
			configName += userId;
		}

		return get(configName, defalutValue);
	}

	/**
	 * Formats the timestamp saved by set(String, String) as yyyy-MM-dd. If the key was never
	 * written that way, defalutValue is formatted as a millisecond timestamp instead.
	 */
	public static String getConfigCacheDate(String configName, long defalutValue) {
		String result = null;
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");

		try {
			long value = sd.getLong(configName + LAST_UPDATE_TIME_CACHE_KEY_SUFFIX, defalutValue);
			result = format.format(value);
		} catch (NullPointerException e) {
			Log.e(TAG, "can't get preferences because activity is null!");

			result = format.format(defalutValue);
		}

		return result;
	}

	public static String getConfigCacheDate(String configName, long defalutValue, boolean hasStoredByUser) {
		if (hasStoredByUser && !TextUtils.isEmpty(userId)) {
			configName += userId;
		}

		return getConfigCacheDate(configName, defalutValue);
	}

	/**
	 * The pattern comes from the caller, for example UPDATE_CACHE_TIME_FORMAT. SimpleDateFormat
	 * throws IllegalArgumentException on a bad pattern, and that happens before the try.
	 */
	public static String getConfigCacheDate(String configName, long defalutValue, String format) {
		String result = null;
		SimpleDateFormat sdFormat = new SimpleDateFormat(format);

		try {
			long value = sd.getLong(configName + LAST_UPDATE_TIME_CACHE_KEY_SUFFIX, defalutValue);
			result = sdFormat.format(value);
		} catch (NullPointerException e) {
			Log.e(TAG, "can't get preferences because activity is null!");
			result = sdFormat.format(defalutValue);
		}

		return result;
	}

	public static String getConfigCacheDate(String configName, long defalutValue, String format, boolean hasStoredByUser) {
		if (hasStoredByUser && !TextUtils.isEmpty(userId)) {
			configName += userId;
		}

		return getConfigCacheDate(configName, defalutValue, format);
	}

	/**
	 * Stamps the write time for getConfigCacheDate. Any _expired key from an earlier timed set
	 * stays in place, so get still applies that deadline.
	 */
	public static void set(String configName, String configValue) {
		try {
			SharedPreferences.Editor editor = sd.edit();
			editor.putString(configName, configValue);
			editor.putLong(configName + LAST_UPDATE_TIME_CACHE_KEY_SUFFIX, System.currentTimeMillis());
			// commit writes to disk synchronously before returning.
			editor.commit();
		} catch (NullPointerException e) {
			Log.e(TAG, "can't get preferences because activity is null!");
		}
	}

	public static void set(String configName, String configValue, boolean hasStoredByUser) {
		if (hasStoredByUser && !TextUtils.isEmpty(userId)) {
			configName += userId;
		}

		set(configName, configValue);
	}

	/**
	 * Stores the deadline as now plus expriedMills, so 0 makes the value valid only within the
	 * same millisecond. This overload does not update the last-write timestamp.
	 */
	public static void set(String configName, String configValue, long expriedMills) {
		try {
			SharedPreferences.Editor editor = sd.edit();
			editor.putString(configName, configValue);
			editor.putLong(configName + EXPIRED_SUFFIX, System.currentTimeMillis() + expriedMills);
			editor.commit();
		} catch (NullPointerException e) {
			Log.e(TAG, "can't get preferences because activity is null!");
		}
	}

	public static void set(String configName, String configValue, long expriedMills, boolean hasStoredByUser) {
		if (hasStoredByUser && !TextUtils.isEmpty(userId)) {
			configName += userId;
		}

		set(configName, configValue, expriedMills);
	}

	public static void set(String configName, Boolean configValue) {
		try {
			SharedPreferences.Editor editor = sd.edit();
			editor.putBoolean(configName, configValue);
			editor.commit();
		} catch (NullPointerException e) {
			Log.e(TAG, "can't get preferences because activity is null!");
		}
	}

	public static void set(String configName, Boolean configValue, boolean hasStoredByUser) {
		if (hasStoredByUser && !TextUtils.isEmpty(userId)) {
			configName += userId;
		}

		set(configName, configValue);
	}

	public static void set(String configName, Float configValue) {
		try {
			SharedPreferences.Editor editor = sd.edit();
			editor.putFloat(configName, configValue);
			editor.commit();
		} catch (NullPointerException e) {
			Log.e(TAG, "can't get preferences because activity is null!");
		}
	}

	public static void set(String configName, Float configValue, boolean hasStoredByUser) {
		if (hasStoredByUser && !TextUtils.isEmpty(userId)) {
			configName += userId;
		}

		set(configName, configValue);
	}

	public static void set(String configName, int configValue) {
		try {
			SharedPreferences.Editor editor = sd.edit();
			editor.putInt(configName, configValue);
			editor.commit();
		} catch (NullPointerException e) {
			Log.e(TAG, "can't get preferences because activity is null!");
		}
	}

	public static void set(String configName, int configValue, boolean hasStoredByUser) {
		if (hasStoredByUser && !TextUtils.isEmpty(userId)) {
			configName += userId;
		}

		set(configName, configValue);
	}

	public static void set(String configName, Long configValue) {
		try {
			SharedPreferences.Editor editor = sd.edit();
			editor.putLong(configName, configValue);
			editor.commit();
		} catch (NullPointerException e) {
			Log.e(TAG, "can't get preferences because activity is null!");
		}
	}

	public static void set(String configName, Long configValue, boolean hasStoredByUser) {
		if (hasStoredByUser && !TextUtils.isEmpty(userId)) {
			configName += userId;
		}

		set(configName, configValue);
	}

	/**
	 * All entries go into one editor and one commit. The userId suffix is applied whenever a user
	 * is set, with no per-call flag. Types other than the five supported are stored through
	 * toString. A null value throws before commit, and the NullPointerException handler then drops
	 * the whole batch.
	 */
	public static void sets(HashMap<String, ?> configs) {
		try {
			SharedPreferences.Editor editor = sd.edit();

			for (String configName : configs.keySet()) {
				Object configValue = configs.get(configName);
				if (!TextUtils.isEmpty(userId)) {
					configName += userId;
				}

				if (configValue instanceof Boolean) {
					editor.putBoolean(configName, (Boolean) configValue);
				} else if (configValue instanceof Float) {
					editor.putFloat(configName, (Float) configValue);
				} else if (configValue instanceof Integer) {
					editor.putInt(configName, (Integer) configValue);
				} else if (configValue instanceof Long) {
					editor.putLong(configName, (Long) configValue);
				} else if (configValue instanceof String) {
					editor.putString(configName, (String) configValue);
				} else {
					editor.putString(configName, configValue.toString());
				}
			}

			editor.commit();
		} catch (NullPointerException e) {
			Log.e(TAG, "can't get preferences because activity is null!");
		}
	}

	/**
	 * The first call decides the file name, and later names are ignored. Unlike
	 * initSharedPreferences, it leaves the download directories blank.
	 */
	public static SharedPreferences getSharedPreferences(Context context, String spName) {
		if (sd == null) {
			if (null == context)
				throw new NullPointerException();

			mContext = context;
			sd = mContext.getSharedPreferences(spName, Context.MODE_PRIVATE);
		}

		return sd;
	}

	/**
	 * Besides opening the preferences, sets the external and internal download directories under
	 * the package name. Both steps happen only on the first call.
	 */
	public static void initSharedPreferences(Context context, String spName) {
		if (sd == null) {
			if (null == context)
				throw new NullPointerException();

			mContext = context;
			sd = mContext.getSharedPreferences(spName, Context.MODE_PRIVATE);

			FILE_DIR_DEFAULT = Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + mContext.getPackageName() + "/download";
			FILE_DIR_DEFAULT_INNER = "/data/data/" + mContext.getPackageName() + "/download";
		}
	}

	public static SharedPreferences getSharedPreferences() {
		return sd;
	}

	/**
	 * Unlike the other accessors, it has no null guard and throws if called before init. It
	 * removes every key for all users, including expiry and timestamp keys.
	 */
	public static void cleanSharedPreferences() {
		SharedPreferences.Editor editor = sd.edit();
		editor.clear();
		editor.commit();
	}

	public static boolean hasSdCard() {
		String status = Environment.getExternalStorageState();
		if (!status.equals(Environment.MEDIA_MOUNTED))
			return false;
		else
			return true;
	}

	/**
	 * Uses equals on the URL strings. removeDownloading drops only the first matching entry.
	 */
	public static boolean isDownloading(String url) {
		return downloadFileUrls.contains(url);
	}

	public static void addDownloading(String url) {
		downloadFileUrls.add(url);
	}

	public static void removeDownloading(String url) {
		downloadFileUrls.remove(url);
	}

	/**
	 * Checks the mount state on each call, so the result can change between calls.
	 */
	public static String getSavedFileDir() {
		return hasSdCard() ? FILE_DIR_DEFAULT : FILE_DIR_DEFAULT_INNER;
	}
}
