// Stand-in for the Foxit PDF SDK: a rectangle in PDF space, where top is greater than bottom.
package com.foxit.sdk.common.fxcrt;

public class RectF {
    private float left;
    private float bottom;
    private float right;
    private float top;

    public RectF(float left, float bottom, float right, float top) {
        this.left = left;
        this.bottom = bottom;
        this.right = right;
        this.top = top;
    }

    public float getLeft() {
        return left;
    }

    public float getBottom() {
        return bottom;
    }

    public float getRight() {
        return right;
    }

    public float getTop() {
        return top;
    }
}
