/*
 * A RecyclerView that caps fling velocity on each axis at 1000 pixels per second in either
 * direction, then runs the normal fling.
 */
package com.velvalix.frame.diandu.view;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

public class SpeedRecyclerView extends RecyclerView {

    public SpeedRecyclerView(Context context) {
        super(context);
    }

    public SpeedRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SpeedRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    private static final int DEFAULT_SPEED = 1000;

    @Override
    public boolean fling(int velocityX, int velocityY) {
        // Example: 4500 becomes 1000 and -3000 becomes -1000, while 0 stays 0 through Math.max(0,
        // -1000).
        velocityX = velocityX > 0 ? Math.min(velocityX, DEFAULT_SPEED) : Math.max(velocityX, -DEFAULT_SPEED);
        velocityY = velocityY > 0 ? Math.min(velocityY, DEFAULT_SPEED) : Math.max(velocityY, -DEFAULT_SPEED);
        return super.fling(velocityX, velocityY);
    }
}
