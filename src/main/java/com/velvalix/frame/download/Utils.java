package com.velvalix.frame.download;

public class Utils {

    /**
     * A percentage 0..100; an unknown total (0 or less) gives 0.
     */
    public static float getPercentage(long current, long total) {
        if (total <= 0) {
            return 0;
        }
        // Capped at 100, so 150 of a total of 100 gives 100 and not 150.
        return Math.min(100f, current * 100f / total);
    }
}
