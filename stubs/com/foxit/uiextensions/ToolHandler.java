// Stand-in for the Foxit PDF SDK (UI extensions): a tool that, while current, takes the touches
// and drawing of the pages.
package com.foxit.uiextensions;

import android.graphics.Canvas;
import android.view.MotionEvent;

public interface ToolHandler {
    String getType();

    void onActivate();

    void onDeactivate();

    boolean onTouchEvent(int pageIndex, MotionEvent motionEvent);

    boolean onLongPress(int pageIndex, MotionEvent motionEvent);

    boolean onSingleTapConfirmed(int pageIndex, MotionEvent motionEvent);

    void onDraw(int pageIndex, Canvas canvas);
}
