/*
 * Turns a RecyclerView into a carousel that keeps one item centred. init installs a
 * LinearLayoutManager whose scroll permission follows canScroll and whose smooth scrolls centre
 * the target. It also attaches the snap helper that slideOnFling selects, and adds a scroll
 * listener that reapplies the transformer on every scroll step and reports the centred item once
 * scrolling is idle. onLayout pads the view so an item the size of the first child can sit centred
 * at either end, then reapplies the transformer. centreOffset is the one measure behind both the
 * transformer input and the choice of centred item.
 */
package com.velvalix.frame.diandu.view.discretescrollview;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.LinearSnapHelper;
import android.support.v7.widget.LinearSmoothScroller;
import android.support.v7.widget.PagerSnapHelper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SnapHelper;
import android.util.AttributeSet;
import android.view.View;

import com.velvalix.frame.diandu.view.discretescrollview.transform.ItemTransformer;

import java.util.ArrayList;
import java.util.List;

/**
 * A RecyclerView that shows one item in the centre at a time: it pads itself so the first and last
 * items can be centred, snaps the nearest item to the centre when a scroll ends, applies the item
 * transformer to every visible item as it scrolls, and tells its listeners which item is centred.
 */
public class DiscreteScrollView extends RecyclerView {

    /**
     * Created once in init; fling, onLayout and centreOffset read its orientation, and
     * setOrientation changes it in place.
     */
    private LinearLayoutManager layoutManager;
    /**
     * Kept without de-duplication; notifyCurrentItem calls every entry in the order added, so a
     * listener added twice is called twice.
     */
    private final List<OnItemChangedListener> itemChangedListeners = new ArrayList<>();
    private ItemTransformer itemTransformer;
    private SnapHelper snapHelper;
    private boolean slideOnFling;
    /**
     * Fling velocity as RecyclerView passes it to fling (pixels per second); it is read only when
     * slideOnFling is on.
     */
    private int slideOnFlingThreshold = 2100;
    /**
     * Read afresh by each smooth scroll, so a change applies from the next scroll on.
     */
    private int itemTransitionTimeMillis = 150;
    /**
     * RecyclerView asks the layout manager's canScroll methods before it scrolls by drag or fling,
     * so false stops both.
     */
    private boolean canScroll = true;
    /**
     * Adapter position last reported to listeners, NO_POSITION until the first report; onLayout's
     * padding fix scrolls back to it.
     */
    private int currentPosition = NO_POSITION;

    public DiscreteScrollView(Context context) {
        super(context);
        init(context);
    }

    public DiscreteScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public DiscreteScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    /**
     * Shared by all three constructors, so every instance gets the same layout manager, snap
     * helper and scroll listener.
     */
    private void init(Context context) {
        layoutManager = new LinearLayoutManager(context, HORIZONTAL, false) {
            @Override
            public boolean canScrollHorizontally() {
                return canScroll && super.canScrollHorizontally();
            }

            @Override
            public boolean canScrollVertically() {
                return canScroll && super.canScrollVertically();
            }

            @Override
            public void smoothScrollToPosition(RecyclerView recyclerView, State state, int position) {
                // Replaces the default scroller so smoothScrollToPosition ends with the target
                // centred rather than aligned to an edge.
                LinearSmoothScroller scroller = new LinearSmoothScroller(recyclerView.getContext()) {
                    @Override
                    public int calculateDtToFit(int viewStart, int viewEnd, int boxStart, int boxEnd, int snapPreference) {
                        // centre the item instead of aligning an edge
                        return (boxStart + (boxEnd - boxStart) / 2) - (viewStart + (viewEnd - viewStart) / 2);
                    }

                    @Override
                    protected int calculateTimeForScrolling(int dx) {
                        // Uses the view's size along the scroll axis; max(1, ...) keeps the
                        // division defined before the first layout, when the size is 0.
                        int size = Math.max(1, getOrientation() == HORIZONTAL
                                ? DiscreteScrollView.this.getWidth() : DiscreteScrollView.this.getHeight());
                        // Time grows linearly up to one view size, then caps. With 150 ms and
                        // width 1000: dx 500 gives 75 ms, dx 2000 gives 150 ms, and dx 0 is raised
                        // to 1. The long cast keeps millis * dx from overflowing int.
                        return Math.max(1, (int) ((long) itemTransitionTimeMillis * Math.min(dx, size) / size));
                    }
                };
                scroller.setTargetPosition(position);
                startSmoothScroll(scroller);
            }
        };
        setLayoutManager(layoutManager);
        // Items that fall inside the centring padding are still drawn, so the neighbours of the
        // centred item stay visible.
        setClipToPadding(false);
        // slideOnFling is still false here, so the first helper is a PagerSnapHelper.
        updateSnapHelper();
        addOnScrollListener(new OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // Called on every scroll step, so transforms follow the finger and the snap
                // animation continuously.
                applyItemTransformer();
            }

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                if (newState == SCROLL_STATE_IDLE) {
                    // Reports only when motion has stopped, so listeners hear the item the snap
                    // settled on rather than items passed on the way.
                    notifyCurrentItem();
                }
            }
        });
    }

    public void setOrientation(com.velvalix.frame.diandu.view.discretescrollview.Orientation orientation) {
        layoutManager.setOrientation(orientation.value);
    }

    public void setItemTransformer(ItemTransformer transformer) {
        this.itemTransformer = transformer;
        // Applied at once so items already on screen change without waiting for the next scroll or
        // layout.
        applyItemTransformer();
    }

    /**
     * Off: a fling moves one item. On: a fling may slide past several items, if it is at least
     * as fast as the threshold; a slower one only snaps to the nearest.
     */
    public void setSlideOnFling(boolean slideOnFling) {
        this.slideOnFling = slideOnFling;
        // The snap helper type depends on this flag, so it is rebuilt on every change.
        updateSnapHelper();
    }

    public void setSlideOnFlingThreshold(int threshold) {
        this.slideOnFlingThreshold = threshold;
    }

    /**
     * Time of a smooth scroll over one view width (a scroll to the next item).
     */
    public void setItemTransitionTimeMillis(int millis) {
        this.itemTransitionTimeMillis = millis;
    }

    public void setCanScroll(boolean canScroll) {
        // Only consulted when a scroll starts; the layout manager reads it through its canScroll
        // overrides.
        this.canScroll = canScroll;
    }

    public void addOnItemChangedListener(OnItemChangedListener<?> listener) {
        // Nothing is reported on adding; the listener first hears from the next change of centred
        // item.
        itemChangedListeners.add(listener);
    }

    private void updateSnapHelper() {
        // A SnapHelper throws if the RecyclerView already has a fling listener, so the old helper
        // must detach before the new one attaches.
        if (snapHelper != null) {
            snapHelper.attachToRecyclerView(null);
        }
        snapHelper = slideOnFling ? new LinearSnapHelper() : new PagerSnapHelper();
        snapHelper.attachToRecyclerView(this);
    }

    @Override
    public boolean fling(int velocityX, int velocityY) {
        if (slideOnFling) {
            int velocity = layoutManager.getOrientation() == HORIZONTAL ? velocityX : velocityY;
            // A slow fling returns false, so neither RecyclerView nor the snap helper flings. The
            // touch ends in the idle state and the snap helper settles on the nearest item. With
            // threshold 2100, a velocity of -1500 gives 1500 < 2100, so it is swallowed.
            if (Math.abs(velocity) < slideOnFlingThreshold) {
                return false;
            }
        }
        // Reached for every fling when slideOnFling is off, so PagerSnapHelper turns it into a
        // one-item move.
        return super.fling(velocityX, velocityY);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        if (getChildCount() > 0) {
            View child = getChildAt(0);
            boolean horizontal = layoutManager.getOrientation() == HORIZONTAL;
            int size = horizontal ? getWidth() : getHeight();
            int childSize = horizontal ? layoutManager.getDecoratedMeasuredWidth(child)
                    : layoutManager.getDecoratedMeasuredHeight(child);
            // Example: width 1080 and decorated child width 600 give pad 240 on each side. A child
            // wider than the view gives pad 0.
            final int pad = Math.max(0, (size - childSize) / 2);
            // A final copy of the orientation, for the posted runnable.
            final boolean padHorizontal = horizontal;
            // Posts only when the padding differs. The new layout that setPadding requests then
            // finds it equal and stops, so layouts do not keep triggering each other.
            if (horizontal ? (getPaddingLeft() != pad || getPaddingRight() != pad)
                    : (getPaddingTop() != pad || getPaddingBottom() != pad)) {
                // Posted so the padding change and the layout it requests happen after this layout
                // pass, not inside it.
                post(new Runnable() {
                    @Override
                    public void run() {
                        if (padHorizontal) {
                            setPadding(pad, getPaddingTop(), pad, getPaddingBottom());
                        } else {
                            setPadding(getPaddingLeft(), pad, getPaddingRight(), pad);
                        }
                        // lay the current item out again at the new start, which is the centre
                        layoutManager.scrollToPositionWithOffset(currentPosition == NO_POSITION ? 0 : currentPosition, 0);
                    }
                });
            }
        }
        // Reapplied after every layout because newly bound or moved children have not been
        // transformed yet.
        applyItemTransformer();
        // Posted again at each layout until notifyCurrentItem manages to report a position.
        if (currentPosition == NO_POSITION && getChildCount() > 0) {
            post(new Runnable() {
                @Override
                public void run() {
                    notifyCurrentItem();
                }
            });
        }
    }

    /**
     * Signed distance between the child's centre and the view's centre, in child sizes; negative
     * means before the centre. Width 1080, child 700..1300: (1000 - 540) / 600 ≈ 0.77. It uses
     * layout bounds, so a transformer's scaling does not feed back into it.
     */
    private float centreOffset(View child) {
        boolean horizontal = layoutManager.getOrientation() == HORIZONTAL;
        float parentCentre = horizontal ? getWidth() / 2f : getHeight() / 2f;
        float childCentre = horizontal ? (child.getLeft() + child.getRight()) / 2f : (child.getTop() + child.getBottom()) / 2f;
        // max(1, ...) keeps the division defined for a child of zero size.
        int childSize = Math.max(1, horizontal ? child.getWidth() : child.getHeight());
        return (childCentre - parentCentre) / childSize;
    }

    private void applyItemTransformer() {
        if (itemTransformer == null) {
            return;
        }
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            // Any item at least one size away gets exactly -1 or 1.
            float position = Math.max(-1f, Math.min(1f, centreOffset(child)));
            itemTransformer.transformItem(child, position);
        }
    }

    @SuppressWarnings("unchecked")
    private void notifyCurrentItem() {
        View centred = null;
        float best = Float.MAX_VALUE;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            float offset = Math.abs(centreOffset(child));
            // The comparison is strict, so on a tie the earlier child wins.
            if (offset < best) {
                best = offset;
                centred = child;
            }
        }
        if (centred == null) {
            return;
        }
        int position = getChildAdapterPosition(centred);
        // NO_POSITION when the child's adapter position is not yet known, for example after a data
        // change before the next layout. An unchanged position is not reported again.
        if (position == NO_POSITION || position == currentPosition) {
            return;
        }
        currentPosition = position;
        ViewHolder holder = getChildViewHolder(centred);
        for (OnItemChangedListener listener : itemChangedListeners) {
            listener.onItemChanged(holder, position);
        }
    }

    public interface OnItemChangedListener<T extends ViewHolder> {
        void onItemChanged(T viewHolder, int adapterPosition);
    }
}
