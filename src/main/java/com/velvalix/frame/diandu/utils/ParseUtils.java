package com.velvalix.frame.diandu.utils;

public class ParseUtils {
    /**
     * Example: "a||x,y||z" gives ["x","y"]. Returns null if there is no "||".
     */
    public static String[] splitParams(String url) {
        //取 "||" 之后的第二段，再按逗号拆分
        String[] res = null;
        try {
            res = url.split("\\|\\|")[1].split(",");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return res;
    }

    /**
     * Returns index 2, the third "||" field. Example: "a||b||c" gives "c".
     * Returns "" when there is no such field.
     */
    public static String getThirdField(String url) {
        String res = "";

        try {
            String[] params = url.split("\\|\\|");
            res = params[2];
        } catch (Exception e) {
            e.printStackTrace();
        }
        return res;
    }

    public static long getReadDuration(String text) {
        // Example: "hello big world" has 3 words, giving 2000 + 3*600 = 3800 ms.
        return 2000 + text.trim().split("\\s+").length * 600;
    }
}
