package com.velvalix.frame.common.utils;

import com.velvalix.frame.file.StringUtils2;

public class StringUtils {

    /**
     * null or "" counts as empty; blanks do not.
     */
    public static boolean isEmpty(String str) {
        // Delegates unchanged; null and blank handling is whatever StringUtils2.isEmpty does.
        return StringUtils2.isEmpty(str);
    }
}
