/*
 * Small static helpers: a file name taken from a path, and the current page read from SdkConfig.
 */
package com.velvalix.frame.diandu.utils;

public class PRContactUtil {
    public static String getFileName(String filePath) {
        // Returns an empty string for a null or empty path instead of calling PathUtil.
        return (filePath == null || filePath.length() == 0) ? "" : PathUtil.getFileName(filePath);
    }

    public static int getPage() {
        return com.velvalix.frame.diandu.config.SdkConfig.currentPage;
    }
}
