/*
 * A RelativeLayout that, after setCanScroll(false), takes a touch gesture away from its children
 * once the finger has moved more than 8 pixels. With scrolling allowed, it uses the default
 * interception.
 */
package com.velvalix.frame.diandu.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.RelativeLayout;

import com.velvalix.frame.log.LogManager;

public class ParentNoScrollView extends RelativeLayout {
    private boolean canScroll = true;
    private int downX;
    private int moveX;
    private int downY;
    private int moveY;
    boolean intercepted = false;

    public ParentNoScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (!canScroll) {
            switch (ev.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    downY = (int) ev.getY();
                    downX = (int) ev.getX();
                    break;
                case MotionEvent.ACTION_MOVE:
                    moveY = (int) ev.getY();
                    moveX = (int) ev.getX();
                    // Uses the sum of the x and y distances from the down point. A down at
                    // (100,100) and a move to (105,104) gives 9, which is over 8, so the gesture
                    // is intercepted.
                    if (Math.abs(moveX - downX) + Math.abs(moveY - downY) > 8) {
                        intercepted = true;
                    }
                    break;
            }
            // The flag only holds for the current event.
            boolean result = intercepted;
            intercepted = false;
            // After a true return, the framework sends the rest of the gesture to this view's own
            // onTouchEvent without calling this method again.
            return result;
        }
        // With canScroll true, RelativeLayout's default interception applies.
        return super.onInterceptTouchEvent(ev);
    }

    public void setCanScroll(boolean canScroll) {
        LogManager.info("NoScrollView","setCanScroll"+canScroll);
        this.canScroll = canScroll;
    }
}
