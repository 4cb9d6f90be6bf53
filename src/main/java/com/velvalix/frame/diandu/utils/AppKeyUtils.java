package com.velvalix.frame.diandu.utils;

import android.content.Context;

import com.velvalix.frame.diandu.config.AppConfig;

/**
 * The SDK's appkey, as given to PRSDKManager.init (kept in AppConfig.basePath).
 */
public class AppKeyUtils {

    public static String getAppKey(Context context) {
        // context is not used; the key comes only from AppConfig.basePath.
        return AppConfig.basePath;
    }
}
