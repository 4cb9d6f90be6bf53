/*
 * Static helpers that read, write and delete one long preference by key; reads and writes go
 * through PrefsUtils, deletion through the default SharedPreferences.
 */
package com.pelviro.digitallibrary.utils;

import android.content.Context;
import android.preference.PreferenceManager;

import com.velvalix.frame.diandu.utils.PrefsUtils;

/**
 * 默认SharedPreferences的读写，与PrefsUtils同一存储
 */
public class PreferencesUtils {

	/**
	 * 读取long值，没有时返回-1
	 */
	public static long getLong(Context context, String key) {
		return PrefsUtils.getPrefLong(context, key, -1);
	}

	public static void putLong(Context context, String key, long value) {
		PrefsUtils.putPrefLong(context, key, value);
	}

	public static void removeSharedPreferenceByKey(Context context, String key) {
		// apply() changes the in-memory values at once and writes them to disk in the background.
		PreferenceManager.getDefaultSharedPreferences(context).edit().remove(key).apply();
	}
}
