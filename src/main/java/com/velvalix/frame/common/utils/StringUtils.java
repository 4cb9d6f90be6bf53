package com.velvalix.frame.common.utils;

public class StringUtils {

    /**
     * null or "" counts as empty; blanks do not.
     */
    public static boolean isEmpty(String str) {
        return str == null || str.length() == 0;
    }
}
