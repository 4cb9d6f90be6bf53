package com.velvalix.frame.file;

public class StringUtils2 {

    /**
     * null or "" counts as empty; blanks do not.
     */
    public static boolean isEmpty(String str) {
        // null is tested first, so length() is never called on null.
        return str == null || str.length() == 0;
    }
}
