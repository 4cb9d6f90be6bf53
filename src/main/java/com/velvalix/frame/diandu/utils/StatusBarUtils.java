package com.velvalix.frame.diandu.utils;

import android.app.Activity;
import android.view.View;

/**
 * For screens drawn under a translucent status bar: keeps content out from under the bar.
 */
public class StatusBarUtils {

    /**
     * Adds the status bar height to the view's top padding.
     */
    public static void applyStatusBarPadding(Activity activity, View view) {
        int height = 0;
        // The height comes from the framework dimen; when it is absent the id is 0 and the padding
        // is left unchanged.
        int resourceId = activity.getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            height = activity.getResources().getDimensionPixelSize(resourceId);
        }
        // The height is added rather than set, so calling this twice on one view adds it twice.
        view.setPadding(view.getPaddingLeft(), view.getPaddingTop() + height, view.getPaddingRight(), view.getPaddingBottom());
    }
}
