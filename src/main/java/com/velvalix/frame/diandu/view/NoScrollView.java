/*
 * A RelativeLayout that tells its parent not to intercept when a touch starts. While the finger
 * moves, it lets the parent take the gesture again only when its own scroll position is at the
 * top.
 */
package com.velvalix.frame.diandu.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.widget.RelativeLayout;

public class NoScrollView extends RelativeLayout {
    private static final String TAG = "NoScrollView";

    public NoScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        Log.i(TAG, "child onTouch----------------");
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN: {
                // Requested on down, so the parent cannot claim the gesture before any move is
                // seen.
                getParent().requestDisallowInterceptTouchEvent(true);
                break;
            }
            case MotionEvent.ACTION_MOVE: {
                boolean isVerticalScroll = false;
                // At scrollY 0 the flag is false and the parent may intercept again. scrollY
                // changes only through scrollTo or scrollBy on this layout.
                if (getScrollY() == 0) {
                    isVerticalScroll = false;
                } else {
                    isVerticalScroll = true;
                }
                getParent().requestDisallowInterceptTouchEvent(isVerticalScroll);
                break;
            }
        }
        // The touch handling itself is left to RelativeLayout.
        return super.onTouchEvent(event);
    }
}
