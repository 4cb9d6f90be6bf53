package com.velvalix.frame.diandu.utils;

/**
 * The local file name: the MD5 of the key, as the recordings are named (EvaluateActivity).
 */
public class PathUtil {

    public static String getFileName(String path) {
        // The same key always gives the same name, so a lookup needs only the key.
        return Md5Utils.md5(path);
    }
}
