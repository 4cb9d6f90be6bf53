/*
 * Debounces clicks app-wide: one static timestamp allows a click only if at least 666 ms passed
 * since the last allowed one.
 */
package com.velvalix.frame.diandu.utils;

public class ClickThrottle {
    private static long lastClickTime = 0;

    /**
     * 是否允许点击
     */
    public static boolean isClickAllowed() {
        long currentTime = System.currentTimeMillis();
        boolean isAllowed = false;
        if (currentTime - lastClickTime >= 666L) {
            lastClickTime = currentTime;
            isAllowed = true;
        }

        return isAllowed;
    }
}
