// Stand-in for the Foxit PDF SDK: the border of an annotation.
package com.foxit.sdk.pdf.annots;

public class BorderInfo {
    private final float width;

    public BorderInfo(float width) {
        this.width = width;
    }

    public float getWidth() {
        return width;
    }
}
