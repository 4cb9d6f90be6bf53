/*
 * Static helpers that check whether any network is connected and build a device id string from
 * telephony and settings values.
 */
package com.pelviro.digitallibrary.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.util.UUID;

public class PhoneUtil {

    /**
     * 网络判断
     */
    public static boolean isNetworkAvailable(Context context) {
        // A null context is treated as no network.
        if (context == null) {
            Log.i("ycanpdf", "isNetworkAvailable");
            return false;
        } else {
            // 获取手机所有连接管理对象（包括对wi-fi,net等连接的管理）
            ConnectivityManager connectivity = (ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);


            if (connectivity == null) {
                return false;
            } else {
                // 获取网络连接管理的对象
                NetworkInfo[] info = connectivity.getAllNetworkInfo();
                if (info != null && info.length > 0) {
                    for (int i = 0; i < info.length; i++) {
                        // Returns on the first CONNECTED entry; a null or empty array falls
                        // through to false.
                        if (info[i].getState() == NetworkInfo.State.CONNECTED) {
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }

    /**
     * 获取唯一id值
     *
     * @param context
     * @return
     */
    public static String getDeviceId(Context context) {
        TelephonyManager tm = (TelephonyManager) context
                .getSystemService(Context.TELEPHONY_SERVICE);

        String tmDevice, tmSerial, androidId;
        // The "" + concatenation turns a null value into "null", so hashCode below never meets
        // null.
        tmDevice = "" + tm.getDeviceId();
        tmSerial = "" + tm.getSimSerialNumber();
        androidId = ""
                + Settings.Secure.getString(
                context.getContentResolver(),
                Settings.Secure.ANDROID_ID);
        // The Android id's hash fills the high 64 bits. In the low 64, the device id's hash is
        // shifted into the upper half and OR'd with the SIM serial's hash. Unchanged inputs give
        // the same id on each call.
        UUID deviceUuid = new UUID(androidId.hashCode(),
                ((long) tmDevice.hashCode() << 32) | tmSerial.hashCode());
        String deviceId = deviceUuid.toString();
        return deviceId;
    }
}
