package com.velvalix.frame.diandu.view.discretescrollview.transform;

import android.view.View;

/**
 * Changes an item of a DiscreteScrollView by its distance from the centre.
 */
public interface ItemTransformer {

    /**
     * @param position distance of the item's centre from the view's centre, in item sizes,
     *                 clamped to -1..1 (0 is the centred item)
     */
    void transformItem(View item, float position);
}
