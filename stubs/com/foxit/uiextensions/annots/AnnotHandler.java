// Stand-in for the Foxit PDF SDK (UI extensions): selection, hit testing, touches and drawing for
// the annotations of one handler type.
package com.foxit.uiextensions.annots;

import android.graphics.Canvas;
import android.graphics.PointF;
import android.graphics.RectF;
import android.view.MotionEvent;

import com.foxit.sdk.pdf.annots.Annot;
import com.foxit.uiextensions.utils.Event;

public interface AnnotHandler {
    int getType();

    boolean annotCanAnswer(Annot annot);

    RectF getAnnotBBox(Annot annot);

    /** point is in page view coordinates. */
    boolean isHitAnnot(Annot annot, PointF point);

    void onAnnotSelected(Annot annot, boolean needInvalid);

    void onAnnotDeselected(Annot annot, boolean needInvalid);

    void addAnnot(int pageIndex, AnnotContent content, boolean addUndo, Event.Callback result);

    void modifyAnnot(Annot annot, AnnotContent content, boolean addUndo, Event.Callback result);

    void removeAnnot(Annot annot, boolean addUndo, Event.Callback result);

    boolean onTouchEvent(int pageIndex, MotionEvent motionEvent, Annot annot);

    boolean onLongPress(int pageIndex, MotionEvent motionEvent, Annot annot);

    boolean onSingleTapConfirmed(int pageIndex, MotionEvent motionEvent, Annot annot);

    void onDraw(int pageIndex, Canvas canvas);
}
