/*
 * Provides small network and I/O helpers: a percent-encoder that keeps characters with codes 1 to
 * 126 as they are while escaping spaces and other characters, copying from a stream into a file
 * with a fixed buffer, and a connectivity check through the system ConnectivityManager. The
 * methods share no state.
 */
package com.velvalix.frame.diandu.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class NetUtils {

    /**
     * Null or empty input returns an empty string rather than null.
     */
    public static String encodeUrl(String text) {
        if (TextUtils.isEmpty(text)) {
            return "";
        }

        StringBuilder result = new StringBuilder();

        for (int i = 0, len = text.length(); i < len; i++) {
            char ch = text.charAt(i);

            //空格处理
            if(ch == ' '){
                result.append("%20");
            }
            //ASCII 字符不需要转码
            else if (ch > 0 && ch <= 126) {
                result.append(ch);
            } else {
                // Other characters are encoded as their UTF-8 bytes, each written as %XX; for
                // example 'é' gives bytes -61 and -87, which become 195 and 169 after the sign fix
                // below, producing %C3%A9.
                byte[] bytes = new byte[0];
                try {
                    bytes = Character.toString(ch).getBytes("UTF-8");
                } catch (Exception e) {
                    e.printStackTrace();
                }
                for (byte b : bytes) {
                    int code = b;
                    // Java bytes are signed, so adding 256 maps -128..-1 to 128..255 before hex
                    // formatting.
                    if (code < 0) {
                        code += 256;
                    }
                    result.append('%');
                    result.append(Integer.toHexString(code).toUpperCase());
                }
            }
        }
        return result.toString();
    }

    /**
     * Creates the file when absent; FileOutputStream then truncates any existing content before
     * copyStream writes into it.
     */
    public static void copyToFile(InputStream is, File destFile) throws IOException {
        if (!destFile.exists()) {
            destFile.createNewFile();
        }
        FileOutputStream fos = new FileOutputStream(destFile);
        copyStream(is, fos);
        fos.close();
    }

    /**
     * Copies in 4096-byte chunks until read reports no more data; neither stream is closed here,
     * so the caller owns both.
     */
    public static void copyStream(InputStream is, OutputStream os) throws IOException {
        byte[] bytes = new byte[4096];
        int cnt;
        while ((cnt = is.read(bytes)) > 0) {
            os.write(bytes, 0, cnt);
        }
    }

    /**
     * 是否有网络
     */
    public static boolean isNetworkAvailable(Context mContext) {

        // A null context and the absence of an active network both yield false.
        if (mContext != null) {
            ConnectivityManager connectivity = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = connectivity.getActiveNetworkInfo();
            if (info != null) {
                return info.isConnected();
            }
        }

        return false;
    }
}
