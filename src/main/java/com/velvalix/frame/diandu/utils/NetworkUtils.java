package com.velvalix.frame.diandu.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.content.ContextCompat;

import com.velvalix.frame.diandu.event.UmengEvent;
import com.velvalix.frame.diandu.view.ScreenUtils;
import com.velvalix.frame.log.LogManager;

import java.io.File;

/**
 * Small network, version, size and analytics helpers; isNetworkAvailable and encodeUrl are NetUtils'.
 */
public class NetworkUtils extends NetUtils {

    public static int dpToPx(Context context, float dp) {
        return ScreenUtils.dpToPx(context, dp);
    }

    public static int getColorValue(Context context, int colorRes) {
        return ContextCompat.getColor(context, colorRes);
    }

    /**
     * The evaluation cards' spacing: 15dp, as CardLayoutHelper and CarouselController use.
     */
    public static int getSpacing(Context context) {
        return dpToPx(context, 15);
    }

    /**
     * An analytics event: there is no analytics SDK behind it, so the event goes to the log.
     */
    public static void report(UmengEvent event) {
        LogManager.info("UmengEvent", event.getEventId() + " " + event.getMap());
    }

    public static void reportEvent(UmengEvent event) {
        report(event);
    }

    public static boolean isConnected(Context context) {
        return isNetworkAvailable(context);
    }

    public static boolean isWifi(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null ConnectivityManager or no active network both give false.
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        // The network must be connected as well as being Wi-Fi, so a Wi-Fi network that is still
        // connecting counts as not Wi-Fi.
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
        // Directories and missing paths are invalid too, since isFile is false for them.
        return file == null || !file.isFile() || file.length() <= 0;
    }
}
