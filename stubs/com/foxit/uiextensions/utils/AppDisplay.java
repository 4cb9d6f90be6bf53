// Stand-in for the Foxit PDF SDK (UI extensions): display metrics.
package com.foxit.uiextensions.utils;

import android.content.Context;

public class AppDisplay {
    private final float density;

    private AppDisplay(Context context) {
        density = context.getResources().getDisplayMetrics().density;
    }

    public static AppDisplay getInstance(Context context) {
        return new AppDisplay(context);
    }

    public float dp2px(float dp) {
        return dp * density;
    }
}
