/*
 * Converts a clock-style duration string into a point on the SystemClock.elapsedRealtime timeline
 * by subtracting it from the current reading.
 */
package com.velvalix.frame.diandu.utils;

import android.os.SystemClock;


public class TimeUtils {

    // Parses "mm:ss" or "hh:mm:ss" and returns the elapsedRealtime that lies that far back.
    public static long elapsedSince(String startTime){
        long sinceStartMills = SystemClock.elapsedRealtime();
        String[] parts = startTime.split(":");
        long actualElapsed = 0;
        // For "01:30", 60,000 + 30,000 ms is subtracted, giving 90 s before now. Any other part
        // count subtracts nothing and returns the current reading. Non-numeric parts throw
        // NumberFormatException.
        if(parts.length == 2){
             actualElapsed += Integer.parseInt(parts[0])*1000*60;
             actualElapsed += Integer.parseInt(parts[1])*1000;
        }
        if(parts.length == 3){
            actualElapsed += Integer.parseInt(parts[0])*1000*60*60;
            actualElapsed += Integer.parseInt(parts[1])*1000*60;
            actualElapsed += Integer.parseInt(parts[2])*1000;
        }
        return sinceStartMills - actualElapsed;
    }

}
