package com.velvalix.frame.diandu.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.File;

/**
 * Network state, version code and the like; isNetworkAvailable, getColorValue and dpToPx are NetworkUtils'.
 */
public class NetworkUtils2 extends NetworkUtils {

    public static boolean isConnected(Context context) {
        return isNetworkAvailable(context);
    }

    public static boolean isWifi(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    /**
     * The app's versionCode; 0 when it cannot be read.
     */
    public static int getVersionCode(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }

    public static int getColor(Context context, int colorRes) {
        return getColorValue(context, colorRes);
    }

    /**
     * 中文、空格等转码后的地址 (NetUtils.encodeUrl).
     */
    public static String formatUrl(String url) {
        return encodeUrl(url);
    }

    /**
     * An empty file (e.g. a download that wrote nothing) counts as invalid.
     */
    public static boolean isInvalidFile(File file) {
        return file == null || !file.isFile() || file.length() <= 0;
    }
}
