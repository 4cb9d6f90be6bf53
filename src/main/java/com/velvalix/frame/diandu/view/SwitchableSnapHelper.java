/*
 * A LinearSnapHelper whose snapping can be switched off through the public disableSnap field,
 * which CarouselController sets on scroll state changes.
 */
package com.velvalix.frame.diandu.view;

import android.support.v7.widget.LinearSnapHelper;
import android.support.v7.widget.RecyclerView;
import android.view.View;

public class SwitchableSnapHelper extends LinearSnapHelper {

    public boolean disableSnap = false;

    @Override public int[] calculateDistanceToFinalSnap(RecyclerView.LayoutManager layoutManager, View targetView) {
        // A zero distance leaves the list where it stopped instead of scrolling to the nearest
        // item.
        if (disableSnap) {
            return new int[]{
                    0, 0
            };
        } else {
            return super.calculateDistanceToFinalSnap(layoutManager, targetView);
        }
    }
}
