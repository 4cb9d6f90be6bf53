package com.velvalix.frame.diandu.utils;

import android.content.Context;
import android.support.v4.content.ContextCompat;

import com.velvalix.frame.diandu.event.UmengEvent;
import com.velvalix.frame.diandu.view.ScreenUtils;
import com.velvalix.frame.log.LogManager;

/**
 * Small network, size and analytics helpers; isNetworkAvailable is NetUtils'.
 */
public class NetworkUtils extends NetUtils {

    public static int dpToPx(Context context, float dp) {
        return ScreenUtils.dpToPx(context, dp);
    }

    public static int getColorValue(Context context, int colorRes) {
        return ContextCompat.getColor(context, colorRes);
    }

    /**
     * The evaluation cards' spacing: 15dp, as CardLayoutHelper and CarouselController use.
     */
    public static int getSpacing(Context context) {
        return dpToPx(context, 15);
    }

    /**
     * An analytics event: there is no analytics SDK behind it, so the event goes to the log.
     */
    public static void report(UmengEvent event) {
        LogManager.info("UmengEvent", event.getEventId() + " " + event.getMap());
    }

    public static void reportEvent(UmengEvent event) {
        report(event);
    }
}
