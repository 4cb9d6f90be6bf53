/*
 * Wraps SharedPreferences access with typed getters and setters on the app's default preferences.
 * It also keeps a token store that pairs each token with a timestamp under a derived key, and a
 * separate preference file that holds the last read position of each book. Writes go through
 * apply(), so they update memory at once and reach disk in the background. The token helpers work
 * in pairs: saveTokenWithTime writes the keys that getValidToken later reads.
 */
package com.velvalix.frame.diandu.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.velvalix.frame.diandu.config.Settings;
import com.velvalix.frame.file.StringUtils2;

public class PrefsUtils {
    public static boolean getPrefBoolean(Context context, String key, boolean defValue) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        return preferences.getBoolean(key, defValue);
    }

    public static int getPrefInt(Context context, String key, int defValue) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        return preferences.getInt(key, defValue);
    }

    public static String getPrefString(Context context, String key, String defValue) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        return preferences.getString(key, defValue);
    }

    /**
     *  获取有效的 token
     */
    public static String getValidToken(Context context,String bookId) {

        if(StringUtils2.isEmpty(bookId)){
            // An empty bookId yields the default token setting instead of a stored one.
            return Settings.key("YOUR_DEFAULT_TOKEN");
        }

        // The token sits under the book id itself and its time under the id plus the
        // 'active_token_time' suffix, which matches what saveTokenWithTime writes when it is given
        // the book id as key.
        String activeToken = getPrefString(context, bookId, "");
        long active_token_time = getPrefLong(context, bookId + "active_token_time", -1);
        // The stored time acts as an expiry: the token counts only while the current time is not
        // past it. Example: a token saved with now + 3,600,000 ms stays valid for an hour; a
        // missing time defaults to -1, so now minus -1 is positive and an empty string is
        // returned.
        boolean isValid = !TextUtils.isEmpty(activeToken) && (System.currentTimeMillis()-active_token_time<=0);
        return isValid? activeToken : "";
    }

    public static long getPrefLong(Context context, String key, long defValue) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        return preferences.getLong(key, defValue);
    }

    public static void putPrefBoolean(Context context, String key, boolean value) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(key, value).apply();
    }

    public static void putPrefInt(Context context, String key, int value) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt(key, value);
        editor.apply();
    }

    public static void putPrefString(Context context, String key, String value) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(key, value);
        editor.apply();
    }

    public static void putPrefLong(Context context, String key, long value) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putLong(key, value);
        editor.apply();
    }

    /**
     * Stores under the key prefixed with 'MT', so putMtValue(ctx, "x", v) writes key "MTx" in the
     * default preferences.
     */
    public static void putMtValue(Context context, String key, String value) {
        PrefsUtils.putPrefString(context, "MT" + key, value);
    }

    /**
     * 记录到本地
     */
    public static void saveTokenWithTime(Context context, String key, String token, long time){
        putPrefString(context, key, token);
        putPrefLong(context, key + "active_token_time", time);
    }

    public static void savePrefString(Context context, String key, String value) {
        PrefsUtils.putPrefString(context, key, value);
    }

    /**
     * 记录书的最后阅读位置
     */
    public static void putLastReadPosition(Context context, String bookId, int value) {
        // Positions live in their own private 'book_last_read' file, keyed by book id and kept
        // apart from the default preferences.
        final String kBookLastReadTable = "book_last_read";
        SharedPreferences pref = context.getSharedPreferences(kBookLastReadTable, Context.MODE_PRIVATE);
        pref.edit().putInt(bookId, value).apply();
    }

    /**
     * 获取书的最后阅读位置
     */
    public static int getLastReadPosition(Context context, String bookId) {
        final String kBookLastReadTable = "book_last_read";
        SharedPreferences pref = context.getSharedPreferences(kBookLastReadTable, Context.MODE_PRIVATE);
        // A book id that was never saved reads as position 0.
        return pref.getInt(bookId, 0);
    }
}
