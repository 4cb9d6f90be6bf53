/*
 * Builds paths in the app's external cache directory; callers pass names starting with a slash,
 * and audio files are named by the MD5 of b_id plus r_id with .mp3, so one pair always gives one
 * path.
 */
package com.velvalix.frame.diandu.evaluate;

import android.content.Context;

import com.velvalix.frame.diandu.utils.Md5Utils;

public class EvaluateFileUtils {
    public static String getCacheDirPath(Context context,String ressource){
        return context.getExternalCacheDir().getAbsolutePath()+ressource;
    }

    public static String getAudioFilePath(Context context,String b_id, String r_id) {
        return context.getExternalCacheDir().getAbsolutePath()+buildAudioFileName(b_id,r_id);
    }

    public static String buildAudioFileName(String b_id, String r_id) {
        return "/"+Md5Utils.md5(b_id + r_id) + ".mp3";
    }


}
