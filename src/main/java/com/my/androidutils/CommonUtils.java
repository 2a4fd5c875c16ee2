/*
 * Each helper reads resources or system services from the given Context on every call and keeps no
 * state. Only getAppSaveDir depends on another class having been set up first.
 */
package com.my.androidutils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import java.io.File;

/**
 * Static helpers for sizes, the keyboard, the network, the version and the app's folder.
 */
public class CommonUtils {
    public static int dp2px(Context context, float dp) {
        // Adding 0.5 before the int cast rounds to nearest: 1 dp at density 1.5 gives 2.0, so 2
        // rather than a truncated 1.
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    public static int sp2px(Context context, float sp) {
        // Uses scaledDensity, which follows the user's font-size setting, with the same rounding.
        return (int) (sp * context.getResources().getDisplayMetrics().scaledDensity + 0.5f);
    }

    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    public static int getScreenHeight(Context context) {
        return context.getResources().getDisplayMetrics().heightPixels;
    }

    public static int getStatusBarHeight(Context context) {
        // Looks up the system dimension by name, and returns 0 when no such resource exists.
        int id = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        return id > 0 ? context.getResources().getDimensionPixelSize(id) : 0;
    }

    public static boolean isWifiOn(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        // True only for a connected network of Wi-Fi type; with no active network this gives
        // false.
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    public static void hideKeyboard(Context context, View view) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        // The keyboard is hidden for the window that holds view, whichever view there has focus.
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    public static void showKeyboard(Context context, View view) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
    }

    public static String getVersionName(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // A missing package gives an empty string instead of an exception.
            return "";
        }
    }

    /**
     * The app's folder on external storage, the parent of ConfigUtil's download folder, so
     * ConfigUtil.initSharedPreferences must have run. Made if missing.
     */
    public static File getAppSaveDir() {
        File dir = new File(ConfigUtil.getSavedFileDir()).getParentFile();
        dir.mkdirs();
        return dir;
    }
}
