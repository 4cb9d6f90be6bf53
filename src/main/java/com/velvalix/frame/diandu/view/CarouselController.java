/*
 * Tracks which card of a horizontal RecyclerView is centred by summing horizontal scroll deltas.
 * When the offset moves a full card step away from the current card, the new index is posted as a
 * ChangePositionEvent on the default EventBus, and neighbouring cards are rescaled. It also
 * switches off snapping in its SwitchableSnapHelper while the list rests at the first or last
 * card. attachToRecyclerView should run once, after any setCurrentPosition meant to pick the
 * starting card.
 */
package com.velvalix.frame.diandu.view;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.velvalix.frame.diandu.event.ChangePositionEvent;

import jameson.io.library.util.ScreenUtil;

import org.greenrobot.eventbus.EventBus;

public class CarouselController {

    private RecyclerView recyclerView;

    private Context context;

    /**
     * Scale for a neighbouring card; at 1.0 every computed scale is 1.
     */
    private float minScale = 1.0f;

    private int padding = 15;

    private int spacing = 15;

    /**
     * Sum of every dx seen since attaching, so it assumes the list starts scrolled fully to the
     * left.
     */
    private int scrollOffset;

    private int itemWidth;

    /**
     * Distance in pixels between neighbouring cards; it stays 0 until the posted measurement runs.
     */
    private int itemStep;

    private int recyclerWidth;

    private int currentPosition;

    private SwitchableSnapHelper snapHelper = new SwitchableSnapHelper();

    public int getCurrentPosition() {
        return currentPosition;
    }

    public void setCurrentPosition(int currentPosition) {
        this.currentPosition = currentPosition;
    }

    public CarouselController() {

    }

    public void attachToRecyclerView(final RecyclerView recyclerView) {

        this.recyclerView = recyclerView;

        this.context = recyclerView.getContext();

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView view, int newState) {
                super.onScrollStateChanged(view, newState);

                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    // At rest on offset 0 or on the last card's offset, the helper snaps by zero
                    // and leaves the list where it is. Any other state re-enables snapping.
                    snapHelper.disableSnap = scrollOffset == 0 || scrollOffset == offsetForPosition(recyclerView.getAdapter().getItemCount() - 1);
                } else {
                    snapHelper.disableSnap = false;
                }
            }

            @Override
            public void onScrolled(RecyclerView v, int dx, int dy) {

                super.onScrolled(v, dx, dy);

                if (dx != 0) {
                    scrollOffset += dx;
                    updatePosition();
                    updateScales();
                }
            }
        });

        // Measurement is posted to run after layout, so the snap helper is attached before
        // itemStep is known.
        initLayout();

        snapHelper.attachToRecyclerView(recyclerView);
    }

    private int offsetForPosition(int index) {
        return itemStep * index;
    }

    private void initLayout() {

        recyclerView.post(new Runnable() {
            @Override
            public void run() {
                recyclerWidth = recyclerView.getWidth();
                
                int padding = Double.valueOf((CarouselController.this.padding)).intValue();
                int spacing = Double.valueOf((CarouselController.this.spacing)).intValue();

                itemWidth = recyclerWidth - ScreenUtil.dip2px(context, (padding + spacing) * 2);
                // Uses the same width formula as CardLayoutHelper.setItemWidth, and one scroll
                // step is taken to be one card width.
                itemStep = itemWidth;

                // Scrolls to whatever currentPosition holds when this runs, which is how a
                // position set before attaching takes effect.
                recyclerView.smoothScrollToPosition(currentPosition);

                updateScales();
            }
        });
    }

    private void updatePosition() {

        // Guards the division below until the posted measurement has set itemStep.
        if (itemStep <= 0) {
            return;
        }

        boolean isScrollCompleteForCurrentPosition = false;
        // Example with itemStep 900 at position 1: an offset of 1350 is only 450 away, so nothing
        // changes. At 1800 the distance reaches 900, and the position becomes 1800 / 900 = 2,
        // using integer division that rounds down.
        if (Math.abs(scrollOffset - currentPosition * itemStep) >= itemStep) {
            isScrollCompleteForCurrentPosition = true;
        }

        if (isScrollCompleteForCurrentPosition) {
            int oldPosition = currentPosition;

            currentPosition = scrollOffset / itemStep;

            ChangePositionEvent event = new ChangePositionEvent();
            event.setPosition(currentPosition);
            EventBus.getDefault().post(event);

        }
    }

    private void updateScales() {

        // positionOffset is the fraction of a step moved away from the current card, floored at
        // 0.0001.
        double slide = Math.abs(scrollOffset - currentPosition * itemStep);

        float positionOffset =(float) Math.max((slide * 1.0 / itemStep), 0.0001);

        View leftView = null;
        if (currentPosition > 0) {

            leftView = recyclerView.getLayoutManager().findViewByPosition(currentPosition - 1);
        }
        View nextView = recyclerView.getLayoutManager().findViewByPosition(currentPosition);

        View rightView = null;
        // Cards that are not laid out return null from findViewByPosition and are skipped below.
        if (currentPosition < recyclerView.getAdapter().getItemCount() - 1) {
            rightView = recyclerView.getLayoutManager().findViewByPosition(currentPosition + 1);
        }

        if (leftView != null) {
            leftView.setScaleY(minScale + (1 - minScale) * positionOffset);
        }
        if (nextView != null) {
            nextView.setScaleY(1 + (minScale - 1) * positionOffset);
        }
        if (rightView != null) {
            rightView.setScaleY(minScale + (1 - minScale) * positionOffset);
        }
    }
}
