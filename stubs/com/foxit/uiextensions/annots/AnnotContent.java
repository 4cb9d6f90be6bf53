// Stand-in for the Foxit PDF SDK (UI extensions): the new values of an annotation to add or change.
package com.foxit.uiextensions.annots;

import android.graphics.RectF;

public interface AnnotContent {
    RectF getBBox();

    String getContents();

    int getOpacity();
}
