/*
 * Carries one drag action: its kind, plus an annotation, a rectangle, a URL and a point. Every
 * field has a plain getter and setter, and the reference fields stay null until they are set.
 */
package com.velvalix.frame.pepbook.event;

import android.graphics.PointF;
import android.graphics.RectF;

import com.foxit.sdk.pdf.annots.Annot;

public class MyDragEvent {

    /**
     * The four kind codes are 0 to 3. setType accepts any int without checking it against these
     * codes.
     */
    public static final int START_DRAG=0;
    public static final int END_DRAG=1;
    public static final int MOVE_DRAG=2;
    public static final int DELETE_DRAG=3;

    /**
     * Defaults to START_DRAG, so an event whose type was never set reads as a start.
     */
    private int type=START_DRAG;
    private Annot annot;
    private RectF rectF;
    private String url;
    private PointF point;

    public Annot getAnnot() {
        return annot;
    }

    public PointF getPoint() {
        return point;
    }

    public RectF getRectF() {
        return rectF;
    }

    public int getType() {
        return type;
    }

    public String getUrl() {
        return url;
    }

    public void setAnnot(Annot annot) {
        this.annot = annot;
    }

    public void setPoint(PointF point) {
        this.point = point;
    }

    public void setRectF(RectF rectF) {
        this.rectF = rectF;
    }

    public void setType(int type) {
        this.type = type;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
