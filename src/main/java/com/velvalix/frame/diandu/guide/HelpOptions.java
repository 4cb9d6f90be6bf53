package com.velvalix.frame.diandu.guide;

import android.view.View;

/**
 * How a help step's mask looks and acts: its colour, the shape of the hole over the target
 * (widened by offset dp; negative narrows it), what a click on it does, and whether a click also
 * closes the step (cancelable).
 */
public class HelpOptions {

    public enum Shape {
        ROUNDED_RECTANGLE,
        NO_HOLE
    }

    /**
     * ARGB: black at alpha 0x99, a translucent dark mask.
     */
    int maskColor = 0x99000000;
    Shape shape = Shape.ROUNDED_RECTANGLE;
    /**
     * Runs only when the guide's type is OVERLAY_LISTENER.
     */
    View.OnClickListener onClickListener;
    /**
     * False by default, so a click closes the step only if the listener calls dismiss().
     */
    boolean cancelable;
    /**
     * In dp; MaskView multiplies it by density, e.g. 4 at density 2 widens each side by 8 px.
     */
    int offset;

    public HelpOptions setMaskColor(int maskColor) {
        this.maskColor = maskColor;
        return this;
    }

    public HelpOptions setShape(Shape shape) {
        this.shape = shape;
        return this;
    }

    public HelpOptions setOnClickListener(View.OnClickListener onClickListener) {
        this.onClickListener = onClickListener;
        return this;
    }

    public HelpOptions setCancelable(boolean cancelable) {
        this.cancelable = cancelable;
        return this;
    }

    public HelpOptions setOffset(int offset) {
        this.offset = offset;
        return this;
    }
}
