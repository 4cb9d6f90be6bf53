// Stand-in for the Foxit PDF SDK (UI extensions): rectangle conversions between the SDK's PDF
// rectangle and android.graphics.RectF (same numbers, top above bottom).
package com.foxit.uiextensions.utils;

import android.graphics.RectF;

public class AppUtil {
    public static RectF toRectF(com.foxit.sdk.common.fxcrt.RectF rect) {
        return new RectF(rect.getLeft(), rect.getTop(), rect.getRight(), rect.getBottom());
    }

    public static com.foxit.sdk.common.fxcrt.RectF toFxRectF(RectF rect) {
        return new com.foxit.sdk.common.fxcrt.RectF(rect.left, rect.bottom, rect.right, rect.top);
    }
}
