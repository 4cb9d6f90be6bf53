/*
 * Maps the two scroll directions to RecyclerView's orientation constants, which setOrientation
 * hands to the layout manager.
 */
package com.velvalix.frame.diandu.view.discretescrollview;

import android.support.v7.widget.RecyclerView;

/**
 * Scroll direction of a DiscreteScrollView.
 */
public enum Orientation {
    HORIZONTAL(RecyclerView.HORIZONTAL),
    VERTICAL(RecyclerView.VERTICAL);

    final int value;

    Orientation(int value) {
        this.value = value;
    }
}
