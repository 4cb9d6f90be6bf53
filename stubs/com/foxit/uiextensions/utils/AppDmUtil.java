// Stand-in for the Foxit PDF SDK (UI extensions): small conversions.
package com.foxit.uiextensions.utils;

import android.graphics.Rect;
import android.graphics.RectF;

public class AppDmUtil {
    public static Rect rectFToRect(RectF rectF) {
        return new Rect(Math.round(rectF.left), Math.round(rectF.top), Math.round(rectF.right), Math.round(rectF.bottom));
    }

    /** 0..100 to 0..255. */
    public static int opacity100To255(int opacity) {
        return Math.round(opacity * 255 / 100f);
    }
}
