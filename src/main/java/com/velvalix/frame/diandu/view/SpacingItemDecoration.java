/*
 * Gives every RecyclerView item the same insets: the configured spacing in pixels on the left and
 * right, and a fixed 5 pixels above and below.
 */
package com.velvalix.frame.diandu.view;

import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

public class SpacingItemDecoration extends RecyclerView.ItemDecoration {
    private int spacing;

    public SpacingItemDecoration(int spacing) {
        this.spacing = spacing;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        outRect.left = spacing;
        outRect.right = spacing;
        // Two vertically adjacent items therefore end up 10 px apart.
        outRect.bottom=5;
        outRect.top = 5;
    }
}
