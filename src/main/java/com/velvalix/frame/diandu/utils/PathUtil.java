package com.velvalix.frame.diandu.utils;

/**
 * 本地文件名: the MD5 of the key, as the recordings are named (EvaluateActivity).
 */
public class PathUtil {

    public static String getFileName(String path) {
        return Md5Utils.md5(path);
    }
}
