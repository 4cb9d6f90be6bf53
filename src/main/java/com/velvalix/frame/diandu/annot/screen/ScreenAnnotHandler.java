/*
 * Selects, outlines and tracks touches on screen-type annotations in a PDF page view.
 * onAnnotSelected snapshots the annotation's rect, rotation, opacity and content.
 * onAnnotDeselected later either commits pending changes through updateAnnot or restores that
 * snapshot. When the static drawEnabled flag is set, onDraw first outlines every resource
 * annotation on the page, using a rectangle or polygons parsed from JSON content, and then
 * outlines the selected Screen annotation with another paint. Touch and tap handlers convert
 * display coordinates to page view coordinates and post a MyDragEvent on the default EventBus when
 * the selected annotation is hit. The fields startPoint, lastPoint, dragMode and dragging carry
 * drag state between onTouchEvent, onDraw and drawSelectionFrame.
 */
package com.velvalix.frame.diandu.annot.screen;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DrawFilter;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;
import android.view.MotionEvent;

import com.foxit.sdk.PDFException;
import com.foxit.sdk.PDFViewCtrl;
import com.foxit.sdk.pdf.PDFPage;
import com.foxit.sdk.pdf.annots.Annot;
import com.foxit.sdk.pdf.annots.Screen;
import com.foxit.sdk.pdf.objects.PDFDictionary;
import com.foxit.uiextensions.UIExtensionsManager;
import com.foxit.uiextensions.annots.AnnotContent;
import com.foxit.uiextensions.annots.AnnotHandler;
import com.foxit.uiextensions.controls.propertybar.PropertyBar;
import com.foxit.uiextensions.utils.AppAnnotUtil;
import com.foxit.uiextensions.utils.AppDisplay;
import com.foxit.uiextensions.utils.AppDmUtil;
import com.foxit.uiextensions.utils.AppUtil;
import com.foxit.uiextensions.utils.Event;
import com.foxit.uiextensions.utils.ToolUtil;
import com.velvalix.frame.common.json.GsonHelper;
import com.velvalix.frame.pepbook.bean.ContentBean;
import com.velvalix.frame.pepbook.event.MyDragEvent;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class ScreenAnnotHandler implements AnnotHandler {
    /**
     * Used for the outline of the selected annotation; onDraw reconfigures its width and color
     * each time it draws the selection.
     */
    private Paint strokePaint;
    private Paint fillPaint;
    /**
     * Used for outlines of resource annotations that are not the current selection.
     */
    private Paint highlightPaint;
    private Context context;
    private PDFViewCtrl pdfView;
    /**
     * Rebuilt on every selection by updateMenuItems; it holds its two entries only when the
     * document manager allows adding annotations, and is empty otherwise.
     */
    private ArrayList<Integer> menuItems;
    /**
     * Serves both as the selected outline width in onDraw and, halved, as extra outward padding
     * for the corner handles in getHandlePoints.
     */
    private float strokeWidth = 2f;

    /**
     * Holds the 1-based corner index from hitTestHandle, or -1 when no corner was hit; each end of
     * a gesture resets it to -1.
     */
    private int hitPointIndex = -1;
    private Annot selectedAnnot;
    /**
     * A value of -1 means no resize. Values 1 to 4 pick which corner slides along a diagonal in
     * onDraw and drawSelectionFrame. Both 5 and -1 draw the rectangle shifted by lastPoint minus
     * startPoint.
     */
    private int dragMode = -1;
    /**
     * handlePadding and touchSlop start as dp values; onAnnotSelected converts them to px in place
     * and onAnnotDeselected restores the raw defaults. Selection and deselection must therefore
     * alternate, or the value is converted twice. hitSlop is never converted.
     */
    private float handlePadding = 5f;
    private float hitSlop = 20f;
    private float touchSlop = 20f;
    /**
     * Both points are in page view coordinates. Their difference is the drag offset used when
     * drawing, and both are zeroed at the end of each gesture.
     */
    private PointF startPoint;
    private PointF lastPoint;
    private boolean dragging = false;
    /**
     * The fields from here to savedOpacity are the snapshot taken on selection, which
     * onAnnotDeselected writes back when no pending change is committed.
     */
    private RectF savedRect = new RectF();
    private String savedContent;
    private PDFDictionary mkDict;
    private int savedRotation;
    private int savedOpacity;
    /**
     * Set by applyOpacity and applyRotation. When it is true and deselection asks for
     * invalidation, the current values are committed instead of reverted.
     */
    private boolean hasPendingChange;
    private PropertyBar.PropertyChangeListener propertyListener;

    private RectF tempRect = new RectF();
    private RectF viewRect = new RectF(0, 0, 0, 0);
    private RectF dragRect = new RectF();
    private RectF leftHandleRect = new RectF(0, 0, 0, 0);
    private RectF rightHandleRect = new RectF(0, 0, 0, 0);
    private RectF annotViewRect = new RectF(0, 0, 0, 0);
    private RectF resizedRect = new RectF(0, 0, 0, 0);
    private float borderWidth = 0;
    private RectF handleRect = new RectF();
    private DrawFilter drawFilter;
    private Path outlinePath = new Path();
    private PointF annotCenter = new PointF(0, 0);
    /**
     * Recreated at the start of every onDraw pass, so a position string already outlined for an
     * unselected annotation is not drawn again in the same pass.
     */
    private List<String> drawnResKeys;
    // When set, outlines of all resource annotations on the page are drawn
    public static boolean drawEnabled;

    /**
     * resizeRect is the selection rectangle computed in onDraw. baseRect is the selected
     * annotation's page view rect, inset by half its border, that the resize formulas read.
     */
    private RectF resizeRect = new RectF();
    private RectF baseRect = new RectF();

    public ScreenAnnotHandler(Context context, PDFViewCtrl pdfView) {
        this.context = context;
        this.pdfView = pdfView;
        this.startPoint = new PointF();
        this.lastPoint = new PointF();
        // Applied to the canvas in onDraw so the selection outline is drawn with anti-aliasing and
        // bitmap filtering.
        this.drawFilter = new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        AppAnnotUtil.getAnnotBBoxPathEffect();
        this.strokePaint = new Paint();
        strokePaint.setStrokeWidth(6f);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setAntiAlias(true);
        this.fillPaint = new Paint();
        this.menuItems = new ArrayList();
        this.highlightPaint = new Paint();
        highlightPaint.setStrokeWidth(3f);
        highlightPaint.setStyle(Paint.Style.STROKE);
        highlightPaint.setAntiAlias(true);
        highlightPaint.setColor(Color.parseColor("#ED7000"));
    }

    /**
     * Maps a square of side pdfLength into page view space and takes the absolute width, so a
     * border width follows the current zoom. The absolute value covers conversions that flip the
     * axis. For example, if a page view shows PDF units at twice their size, a width of 1.5
     * becomes 3.
     */
    private float pdfToViewLength(int pageIndex, float pdfLength) {
        tempRect.set(0, 0, pdfLength, pdfLength);
        this.pdfView.convertPdfRectToPageViewRect(tempRect, tempRect, pageIndex);
        return Math.abs(tempRect.width());
    }

    /**
     * Returns 1 to 4 for the corners in the order leftTop, rightTop, rightBottom, leftBottom, or
     * -1 if none is hit. Each corner's hit box is a square reaching hitSlop on every side. The
     * loop does not break, so when boxes overlap the later corner wins. Example: rect
     * (100,100,200,150), padding 5 and stroke 2 give handles at (94,94)…(94,156), so a touch at
     * (90,160) returns 4.
     */
    private int hitTestHandle(RectF rect, float x, float y) {
        // getHandlePoints sorts the rect passed in, so the caller's rect is reordered in place.
        PointF[] corners = this.getHandlePoints(rect);
        RectF hitRect = new RectF();
        int hitIndex = -1;

        for(int i = 0; i < corners.length; ++i) {
            hitRect.set(corners[i].x, corners[i].y, corners[i].x, corners[i].y);
            hitRect.inset(-this.hitSlop, -this.hitSlop);
            if (hitRect.contains(x, y)) {
                hitIndex = i + 1;
            }
        }

        return hitIndex;
    }


    @Override
    public int getType() {
        return 201;
    }

    @Override
    public void onAnnotSelected(Annot annot, boolean needInvalid) {
        // Converts from dp to px in place; onAnnotDeselected puts the dp defaults back.
        this.handlePadding = AppDisplay.getInstance(context).dp2px(this.handlePadding);
        this.touchSlop = AppDisplay.getInstance(context).dp2px(this.touchSlop);

        try {
            Screen screen = (Screen) annot;
            this.mkDict = screen.getMKDict();
            this.savedRotation = screen.getRotation();
            // Opacity is rounded to the 0–255 scale. For example, 0.5 gives 127.5 + 0.5 = 128
            // after the int cast.
            this.savedOpacity = (int) (screen.getOpacity() * 255.0F + 0.5F);
            this.savedRect = AppUtil.toRectF(annot.getRect());
            this.savedContent = annot.getContent();

            // Keeps the saved content non-null when the annotation has none.
            if (this.savedContent == null) {
                this.savedContent = "";
            }
            RectF annotRect = AppUtil.toRectF(annot.getRect());
            // viewRect holds the annotation rect in page view coordinates and is used for the
            // region refresh below.
            this.viewRect.set(annotRect.left, annotRect.top, annotRect.right, annotRect.bottom);
            int pageIndex = annot.getPage().getIndex();
            this.pdfView.convertPdfRectToPageViewRect(this.viewRect, this.viewRect, pageIndex);

            refreshMenu(annot);
            RectF displayRect = new RectF(this.viewRect);
            this.pdfView.convertPageViewRectToDisplayViewRect(displayRect, displayRect, pageIndex);

            // Clears the current annotation when it is not a Screen, before the selection is
            // recorded.
            clearInvalidCurrentAnnot();

            // On a visible page the area is redrawn, and the annotation is remembered only if it
            // is still the document manager's current annotation. On a page that is not visible it
            // is stored without that check.
            if (this.pdfView.isPageVisible(pageIndex)) {
                this.pdfView.refresh(pageIndex, AppDmUtil.rectFToRect(this.viewRect));
                if (annot != ((UIExtensionsManager) this.pdfView.getUIExtensionsManager()).getDocumentManager().getCurrentAnnot()) {
                    return;
                }
            }

            this.selectedAnnot = annot;
        } catch (PDFException e) {
            e.printStackTrace();
        }

    }

    /**
     * Returns the rectangle in PDF coordinates as a new RectF, or null when the SDK throws;
     * isHitAnnot treats null as a miss.
     */
    @Override
    public RectF getAnnotBBox(Annot annot) {
        RectF annotRect = null;

        try {
            annotRect = AppUtil.toRectF(annot.getRect());
        } catch (PDFException e) {
            e.printStackTrace();
        }

        return annotRect;
    }

    /**
     * Only a Screen may stay as the current annotation; any other type, or none, is reset to null.
     */
    private void clearInvalidCurrentAnnot() {
        Annot currentAnnot = ((UIExtensionsManager) this.pdfView.getUIExtensionsManager()).getDocumentManager().on(this.pdfView).getCurrentAnnot();
        Screen currentScreen = currentAnnot instanceof Screen ? (Screen) currentAnnot : null;
        if (currentScreen == null) {
            ((UIExtensionsManager) this.pdfView.getUIExtensionsManager()).getDocumentManager().on(this.pdfView).setCurrentAnnot(null);
        }

    }

    private void updateMenuItems(Annot annot) {
        this.menuItems.clear();
        if (((UIExtensionsManager) this.pdfView.getUIExtensionsManager()).getDocumentManager().canAddAnnot()) {
            this.menuItems.add(6);
            this.menuItems.add(2);
        }

    }

    private void refreshMenu(Annot annot) {
        this.updateMenuItems(annot);
    }

    /**
     * Takes one of two paths. With invalidation requested and a pending change, it calls
     * updateAnnot with the annotation's present values. Otherwise it writes the saved rotation,
     * opacity and rect back and regenerates the appearance. It then refreshes the final area if
     * the page is visible.
     */
    @Override
    public void onAnnotDeselected(Annot annot, boolean needInvalid) {
        this.handlePadding = 5f;
        this.touchSlop = 20f;

        try {
            PDFPage page = annot.getPage();
            boolean needsRefresh;
            if (needInvalid && this.hasPendingChange) {
                // True when rotation, rect and opacity still equal the snapshot; it decides the
                // refresh flag passed to updateAnnot. Opacity is truncated here rather than
                // rounded, so 0.5 yields 127 against the saved 128.
                needsRefresh = this.savedRotation == ((Screen) annot).getRotation() && this.savedRect.equals(annot.getRect()) && this.savedOpacity == (int) (((Screen) annot).getOpacity() * 255.0F);
                if (needsRefresh) {
                    this.updateAnnot(page.getIndex(), annot, AppUtil.toRectF(annot.getRect()), (int) (((Screen) annot).getOpacity() * 255.0F), ((Screen) annot).getRotation(), annot.getContent(), false, true, "PDFImage Module", null);
                } else {
                    this.updateAnnot(page.getIndex(), annot, AppUtil.toRectF(annot.getRect()), (int) (((Screen) annot).getOpacity() * 255.0F), ((Screen) annot).getRotation(), annot.getContent(), true, true, "PDFImage Module", null);
                }
            } else {
                ((Screen) annot).setRotation(this.savedRotation);
                ((Screen) annot).setOpacity((float) this.savedOpacity / 255.0F);
                annot.move(AppUtil.toFxRectF(this.savedRect));
                annot.resetAppearanceStream();
            }

            RectF r = AppUtil.toRectF(annot.getRect());
            RectF areaRect = new RectF(r.left, r.top, r.right, r.bottom);
            // needsRefresh is reused here to mean that the page is visible.
            needsRefresh = this.pdfView.isPageVisible(page.getIndex());
            if (needsRefresh && needInvalid) {
                this.pdfView.convertPdfRectToPageViewRect(areaRect, areaRect, page.getIndex());
                this.pdfView.refresh(page.getIndex(), AppDmUtil.rectFToRect(areaRect));
            }

            // Clears selection and pending state so the next selection starts fresh.
            this.selectedAnnot = null;
            this.hasPendingChange = false;
        } catch (PDFException e) {
            e.printStackTrace();
        }

    }

    private void updateAnnot(int pageIndex, Annot annot, RectF bboxRect, int opacity, int rotation, String content, boolean refresh, boolean invalid, String undoItemTag, Event.Callback callback) {

   }

    /**
     * Converts the PDF bounding box to page view coordinates, so the point must already be in page
     * view coordinates, as both callers here provide. A conversion failure counts as a miss.
     */
    @Override
    public boolean isHitAnnot(Annot annot, PointF point) {
        RectF bbox = this.getAnnotBBox(annot);
        if (bbox == null) {
            return false;
        } else {
            try {
                this.pdfView.convertPdfRectToPageViewRect(bbox, bbox, annot.getPage().getIndex());
            } catch (PDFException e) {
                return false;
            }

            return bbox.contains(point.x, point.y);
        }
    }

    /**
     * Order matters here. drawnResKeys is reset before the page outlines are drawn, and only then
     * is the selection drawn on top. That final step runs only for a Screen that is both this
     * handler's selectedAnnot and on this page.
     */
    @Override
    public void onDraw(int pageIndex, Canvas canvas) {
        drawnResKeys = new ArrayList<>();
        drawPageAnnots(pageIndex, canvas);
        Annot currentAnnot = ((UIExtensionsManager) this.pdfView.getUIExtensionsManager()).getDocumentManager().getCurrentAnnot();

        if (currentAnnot != null && currentAnnot instanceof Screen) {
            try {
                int currentPageIndex = currentAnnot.getPage().getIndex();
                if (AppAnnotUtil.equals(this.selectedAnnot, currentAnnot) && currentPageIndex == pageIndex) {
                    canvas.save();
                    canvas.setDrawFilter(this.drawFilter);
                    RectF rectF = AppUtil.toRectF(currentAnnot.getRect());
                    float borderWidth = this.pdfToViewLength(pageIndex, currentAnnot.getBorderInfo().getWidth());

                    this.pdfView.convertPdfRectToPageViewRect(rectF, rectF, pageIndex);
                    rectF.offset(this.lastPoint.x - this.startPoint.x, this.lastPoint.y - this.startPoint.y);

                    RectF curRect = AppUtil.toRectF(currentAnnot.getRect());
                    this.baseRect.set(curRect.left, curRect.top, curRect.right, curRect.bottom);
                    this.pdfView.convertPdfRectToPageViewRect(this.baseRect, this.baseRect, pageIndex);
                    // Insetting by half the border moves the rect onto the stroke's centerline,
                    // which the diagonal formulas below use.
                    this.baseRect.inset(borderWidth / 2.0F, borderWidth / 2.0F);

                    // Modes 1 and 3 use the line y = k·x + b through baseRect's top-left and
                    // bottom-right corners. Mode 1 moves the top-left corner along it to
                    // lastPoint.x, keeping the aspect ratio. Example: baseRect (0,0,100,50) gives
                    // k = 0.5 and b = 0; x = 20 gives (20,10,100,50), still 2:1. A zero-width
                    // baseRect divides by zero.
                    if (ScreenAnnotHandler.this.dragMode == 1) {
                        float k = (this.baseRect.top - this.baseRect.bottom) / (this.baseRect.left - this.baseRect.right);
                        float b = (this.baseRect.bottom * this.baseRect.left - this.baseRect.top * this.baseRect.right) / (this.baseRect.left - this.baseRect.right);
                        this.resizeRect.set(this.lastPoint.x, k * this.lastPoint.x + b, this.baseRect.right, this.baseRect.bottom);
                    } else if (ScreenAnnotHandler.this.dragMode == 2) {
                        float k = (this.baseRect.top - this.baseRect.bottom) / (this.baseRect.right - this.baseRect.left);
                        float b = (this.baseRect.bottom * this.baseRect.right - this.baseRect.top * this.baseRect.left) / (this.baseRect.right - this.baseRect.left);
                        this.resizeRect.set(this.baseRect.left, k * this.lastPoint.x + b, this.lastPoint.x, this.baseRect.bottom);
                    } else {
                        float k;
                        float b;
                        // Mode 3 keeps left and top fixed and moves the bottom-right corner along
                        // the same diagonal as mode 1.
                        if (ScreenAnnotHandler.this.dragMode == 3) {
                            k = (this.baseRect.top - this.baseRect.bottom) / (this.baseRect.left - this.baseRect.right);
                            b = (this.baseRect.bottom * this.baseRect.left - this.baseRect.top * this.baseRect.right) / (this.baseRect.left - this.baseRect.right);
                            this.resizeRect.set(this.baseRect.left, this.baseRect.top, this.lastPoint.x, k * this.lastPoint.x + b);
                        } else if (ScreenAnnotHandler.this.dragMode == 4) {
                            k = (this.baseRect.top - this.baseRect.bottom) / (this.baseRect.right - this.baseRect.left);
                            b = (this.baseRect.bottom * this.baseRect.right - this.baseRect.top * this.baseRect.left) / (this.baseRect.right - this.baseRect.left);
                            this.resizeRect.set(this.lastPoint.x, this.baseRect.top, this.baseRect.right, k * this.lastPoint.x + b);
                        }
                    }

                    // Expands back outward by half the border, so the outline sits on the
                    // annotation's outer edge.
                    this.resizeRect.inset(-borderWidth / 2.0F, -borderWidth / 2.0F);
                    // Moving and idle states replace resizeRect with a new rect: the annotation's
                    // page view rect shifted by the drag offset, which is zero when idle.
                    if (ScreenAnnotHandler.this.dragMode == 5 || ScreenAnnotHandler.this.dragMode == -1) {
                        this.resizeRect = AppUtil.toRectF(currentAnnot.getRect());
                        this.pdfView.convertPdfRectToPageViewRect(this.resizeRect, this.resizeRect, pageIndex);
                        float dx = this.lastPoint.x - this.startPoint.x;
                        float dy = this.lastPoint.y - this.startPoint.y;
                        this.resizeRect.offset(dx, dy);
                    }


                    if (currentAnnot == ((UIExtensionsManager) this.pdfView.getUIExtensionsManager()).getDocumentManager().getCurrentAnnot()) {
                        // Sets the selected-outline width and color; the last setColor call
                        // decides the color used.
                        strokePaint.setStrokeWidth(this.strokeWidth);
                        int borderColor = Color.parseColor("#179CD8");
                        strokePaint.setColor(borderColor);
                        strokePaint.setStyle(Paint.Style.STROKE);
                        strokePaint.setAntiAlias(true);
                        strokePaint.setStrokeWidth(this.strokeWidth);
                        int border2Color = Color.parseColor("#16AC84");
                        strokePaint.setColor(border2Color);

                        drawAnnotOutline(currentAnnot, canvas, true);
                    }

                    canvas.restore();
                }
            } catch (PDFException e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Does nothing unless the static drawEnabled flag is set. Otherwise it outlines each
     * annotation on the page as unselected, and drawAnnotOutline filters which ones actually get
     * drawn.
     */
    private void drawPageAnnots(int pageIndex, Canvas canvas) {
        if (!drawEnabled) return;
        try {
            if (this.pdfView == null || this.pdfView.getDoc() == null) {
                return;
            }
            PDFPage page = this.pdfView.getDoc().getPage(pageIndex);
            int annotCount = page.getAnnotCount();
            if (annotCount > 0) {
                for (int j = 0; j < annotCount; j++) {
                    Annot annot = page.getAnnot(j);
                    drawAnnotOutline(annot, canvas, false);
                }
            }
        } catch (PDFException e) {
            e.printStackTrace();
        }
    }

    /**
     * Starts each segment with moveTo, so every edge is its own subpath rather than one connected
     * path.
     */
    private void addLine(Path path, float startX, float startY, float endX, float endY) {
        path.moveTo(startX, startY);
        path.lineTo(endX, endY);
    }

    /**
     * Draws an annotation only if its JSON content parses to a ContentBean with restype 3. Type 9
     * is skipped, and so are flags exactly equal to 32; this is an equality test, so other flag
     * combinations still pass. With no position strings it draws the rectangle. Otherwise it draws
     * one closed polygon per position string.
     */
    private void drawAnnotOutline(Annot annot, Canvas canvas, boolean isSelected) {
        RectF rect = new RectF(0, 0, 0, 0);

        float left;
        float top;
        float right;
        float bottom;
        try {
            if (9 == annot.getType()) {
                return;
            }
            if (annot.getFlags() == 32) {
                return;
            }
            ContentBean bean = GsonHelper.getInstance().fromJson(annot.getContent(), ContentBean.class);
            if (bean == null || 3 != bean.getRestype()) {
                return;
            }
            List<String> resAnnotsPos = bean.getResAnnotsPos();
            if (resAnnotsPos == null || resAnnotsPos.size() == 0) {
                // The rectangle is pulled in by 0.5 PDF units on each side, so left 10 and right
                // 50 become 10.5 and 49.5. Top and bottom shrink toward each other assuming top is
                // above bottom.
                com.foxit.sdk.common.fxcrt.RectF r = annot.getRect();
                left = (float) (r.getLeft() + 0.5);
                top = (float) (r.getTop() - 0.5);
                right = (float) (r.getRight() - 0.5);
                bottom = (float) (r.getBottom() + 0.5);
                rect.set(left, top, right, bottom);
                pdfView.convertPdfRectToPageViewRect(rect, rect, annot.getPage().getIndex());
                canvas.drawRect(rect, isSelected ? strokePaint : highlightPaint);
                return;
            }
            for (int i = 0; i < resAnnotsPos.size(); i++) {
                String resAnnoPos = resAnnotsPos.get(i);
                List<PointF> pointFs = new ArrayList<>();
                if (resAnnoPos != null) {
                    // Only unselected drawing is de-duplicated. If a position string was already
                    // drawn in this pass, the method returns, which skips the rest of this
                    // annotation's strings too. drawnResKeys must already exist, which onDraw
                    // guarantees.
                    if (!isSelected) {
                        if (!drawnResKeys.contains(resAnnoPos)) {
                            drawnResKeys.add(resAnnoPos);
                        } else {
                            return;
                        }
                    }

                    // Each string is read as "x,y;x,y;…" in PDF coordinates. A pair without a
                    // comma, or with a non-number, throws a runtime exception that the
                    // PDFException catch here does not handle.
                    String[] array = resAnnoPos.split(";");
                    for (int j = 0; j < array.length; j++) {
                        String pos = array[j];
                        String[] coordinate = pos.split(",");
                        Float x = Float.valueOf(coordinate[0]);
                        Float y = Float.valueOf(coordinate[1]);
                        PointF pointF = new PointF(x, y);
                        pointFs.add(pointF);
                    }
                    for (int j = 0; j < pointFs.size(); j++) {
                        pdfView.convertPdfPtToPageViewPt(pointFs.get(j), pointFs.get(j), annot.getPage().getIndex());
                    }

                    Path path = new Path();
                    float startX, startY, endX, endY;
                    // Builds one segment per point: each point links to the next, and the last
                    // links back to the first. A single point yields one zero-length segment.
                    for (int j = 0; j < pointFs.size(); j++) {
                        if (j != pointFs.size() - 1) {
                            startX = pointFs.get(j).x;
                            startY = pointFs.get(j).y;
                            endX = pointFs.get(j + 1).x;
                            endY = pointFs.get(j + 1).y;
                        } else {
                            //回到开始点
                            startX = pointFs.get(pointFs.size() - 1).x;
                            startY = pointFs.get(pointFs.size() - 1).y;
                            endX = pointFs.get(0).x;
                            endY = pointFs.get(0).y;
                        }
                        addLine(path, startX, startY, endX, endY);
                    }
                    canvas.drawPath(path, isSelected ? strokePaint : highlightPaint);
                }
            }
        } catch (PDFException e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean annotCanAnswer(Annot annot) {
        return true;
    }

    @Override
    public void addAnnot(int pageIndex, AnnotContent content, boolean addUndo, Event.Callback result) {
    }

    /**
     * Merges the requested content with current values. A null bbox or null contents means keep
     * the old value, and an opacity of 0 is treated as unset, so it cannot request fully
     * transparent. Rotation is always kept.
     */
    @Override
    public void modifyAnnot(Annot annot, AnnotContent content, boolean addUndo, Event.Callback result) {
        try {
            int pageIndex = annot.getPage().getIndex();
            RectF oldBbox = AppUtil.toRectF(annot.getRect());
            int oldRotation = ((Screen) annot).getRotation();
            int oldOpacity = (int) (((Screen) annot).getOpacity() * 255.0F);
            String oldContent = annot.getContent();
            RectF bbox = content.getBBox() != null ? content.getBBox() : oldBbox;
            int opacity = content.getOpacity() != 0 ? content.getOpacity() : oldOpacity;
            String text = content.getContents() != null ? content.getContents() : oldContent;
            this.updateAnnot(pageIndex, annot, bbox, opacity, oldRotation, text, true, addUndo, "", result);
        } catch (PDFException e) {
            e.printStackTrace();
        }
    }

    /**
     * Delegates removal to removeAnnotImpl with the same arguments.
     */
    @Override
    public void removeAnnot(Annot annot, boolean addUndo, Event.Callback result) {
        this.removeAnnotImpl(annot, addUndo, result);
    }

    private void removeAnnotImpl(Annot annot, boolean addUndo, Event.Callback result) {
    }

    /**
     * All coordinates are converted from display to page view first. Every branch except a
     * successful drag finish returns false, leaving the event to other handlers. Any exception is
     * printed and also ends in false.
     */
    @Override
    public boolean onTouchEvent(int pageIndex, MotionEvent motionEvent, Annot annot) {
        if (this.pdfView != null && this.pdfView.getDoc() != null && this.pdfView.getUIExtensionsManager() != null) {
            PointF displayPoint = new PointF(motionEvent.getX(), motionEvent.getY());
            this.pdfView.convertDisplayViewPtToPageViewPt(displayPoint, displayPoint, pageIndex);
            float x = displayPoint.x;
            float y = displayPoint.y;

            try {
                switch (motionEvent.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        // Reacts only when the touched annotation is the current one and lies on
                        // this page.
                        if (annot != ((UIExtensionsManager) this.pdfView.getUIExtensionsManager()).getDocumentManager().getCurrentAnnot() || pageIndex != annot.getPage().getIndex()) {
                            return false;
                        }
                        this.borderWidth = this.pdfToViewLength(pageIndex, annot.getBorderInfo().getWidth());
                        RectF annotRect = AppUtil.toRectF(annot.getRect());
                        this.pdfView.convertPdfRectToPageViewRect(annotRect, annotRect, pageIndex);
                        RectF viewRect = AppUtil.toRectF(annot.getRect());
                        this.viewRect.set(viewRect.left, viewRect.top, viewRect.right, viewRect.bottom);
                        this.pdfView.convertPdfRectToPageViewRect(this.viewRect, this.viewRect, pageIndex);
                        this.viewRect.inset(this.borderWidth / 2.0F, this.borderWidth / 2.0F);
                        // Records which corner handle was hit, then seeds both drag points with
                        // the touch position.
                        this.hitPointIndex = this.hitTestHandle(annotRect, x, y);
                        this.startPoint.set(x, y);
                        this.lastPoint.set(x, y);
                        // A touch inside the annotation posts the drag event and returns false, so
                        // the down event is not consumed.
                        if (this.isHitAnnot(annot, displayPoint)) {
                            this.postDragEvent(annot);
                            return false;
                        }
                        break;
                    case MotionEvent.ACTION_MOVE:
                        if (pageIndex != annot.getPage().getIndex()) {
                            return false;
                        }

                        // Move events are consumed only while dragging the current annotation on
                        // its page, and only when the document allows adding annotations.
                        if (this.dragging && annot == ((UIExtensionsManager) this.pdfView.getUIExtensionsManager()).getDocumentManager().getCurrentAnnot()) {
                            if (!((UIExtensionsManager) this.pdfView.getUIExtensionsManager()).getDocumentManager().canAddAnnot()) {
                                return false;
                            }
                            if (x != this.lastPoint.x && y != this.lastPoint.y) {
                                RectF rect2 = AppUtil.toRectF(annot.getRect());
                                this.pdfView.convertPdfRectToPageViewRect(rect2, rect2, pageIndex);
                            }

                            return true;
                        }

                        return false;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        // Finishing a drag requires dragging to be set, the annotation to be
                        // current and the page to match. Otherwise the else branch just clears the
                        // gesture state.
                        if (this.dragging && annot == ((UIExtensionsManager) this.pdfView.getUIExtensionsManager()).getDocumentManager().on(this.pdfView).getCurrentAnnot() && pageIndex == annot.getPage().getIndex()) {
                            RectF annotRect2 = AppUtil.toRectF(annot.getRect());
                            this.pdfView.convertPdfRectToPageViewRect(annotRect2, annotRect2, pageIndex);
                            annotRect2.inset(this.borderWidth / 2.0F, this.borderWidth / 2.0F);
                            // For a move, dragRect becomes the border-inset rect shifted by the
                            // total drag offset.
                            if (this.dragMode == 5) {
                                this.dragRect.set(annotRect2);
                                this.dragRect.offset(this.lastPoint.x - this.startPoint.x, this.lastPoint.y - this.startPoint.y);
                            }

                            // With no mode, or no net movement, the gesture ends without updating
                            // the annotation but is still consumed.
                            if (this.dragMode == -1 || this.startPoint.equals(this.lastPoint.x, this.lastPoint.y)) {
                                RectF boundRect2 = new RectF(this.dragRect.left, this.dragRect.top, this.dragRect.right, this.dragRect.bottom);
                                float lineWidth2 = annot.getBorderInfo().getWidth();
                                boundRect2.inset(-this.pdfToViewLength(pageIndex, lineWidth2) / 2.0F, -this.pdfToViewLength(pageIndex, lineWidth2) / 2.0F);
                                this.pdfView.convertPageViewRectToDisplayViewRect(boundRect2, boundRect2, pageIndex);
                                this.dragging = false;
                                this.startPoint.set(0, 0);
                                this.lastPoint.set(0, 0);
                                this.dragMode = -1;
                                this.hitPointIndex = -1;
                                return true;
                            }

                            RectF boundRect1 = new RectF(this.dragRect.left, this.dragRect.top, this.dragRect.right, this.dragRect.bottom);
                            RectF r = new RectF(boundRect1);
                            // dragRect is converted back to PDF coordinates before it is passed to
                            // updateAnnot, without refresh or undo.
                            this.pdfView.convertPageViewRectToPdfRect(r, r, pageIndex);
                            this.updateAnnot(pageIndex, annot, r, (int) (((Screen) annot).getOpacity() * 255.0F), ((Screen) annot).getRotation(), annot.getContent(), false, false, "PDFImage Module", null);
                            this.pdfView.convertPageViewRectToDisplayViewRect(boundRect1, boundRect1, pageIndex);
                            // Every exit path resets dragging, both points, dragMode and
                            // hitPointIndex, so the next gesture starts from a clean state.
                            this.dragging = false;
                            this.startPoint.set(0, 0);
                            this.lastPoint.set(0, 0);
                            this.dragMode = -1;
                            this.hitPointIndex = -1;
                            return true;
                        } else {
                            this.dragging = false;
                            this.startPoint.set(0, 0);
                            this.lastPoint.set(0, 0);
                            this.dragMode = -1;
                            this.hitPointIndex = -1;
                            this.dragging = false;
                            return false;
                        }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return false;
    }

    /**
     * Accepts opacity on the scale taken by AppDmUtil.opacity100To255, and acts only when this
     * handler owns the current annotation. The converted value is compared with the truncated
     * current opacity. On a difference the update is made and hasPendingChange is set, so
     * deselection commits rather than reverts.
     */
    protected void applyOpacity(int opacity) {
        Annot annot = ((UIExtensionsManager) this.pdfView.getUIExtensionsManager()).getDocumentManager().getCurrentAnnot();
        UIExtensionsManager pdfViewCtrl = (UIExtensionsManager) this.pdfView.getUIExtensionsManager();

        try {
            if (annot == null || ToolUtil.getCurrentAnnotHandler(pdfViewCtrl) != this) {
                return;
            }

            int oldOpacity = AppDmUtil.opacity100To255(opacity);
            int newOpacity = (int) (((Screen) annot).getOpacity() * 255.0F);
            if (oldOpacity != newOpacity) {
                this.updateAnnot(annot.getPage().getIndex(), annot, AppUtil.toRectF(annot.getRect()), AppDmUtil.opacity100To255(opacity), ((Screen) annot).getRotation(), annot.getContent(), false, false, "PDFImage Module", null);
                this.hasPendingChange = true;
            }
        } catch (PDFException e) {
            e.printStackTrace();
        }

    }

    /**
     * Acts only when this handler owns the current annotation and the rotation differs. It then
     * updates the annotation and marks a pending change so onAnnotDeselected keeps it.
     */
    protected void applyRotation(int newRotation) {
        Annot annot = ((UIExtensionsManager) this.pdfView.getUIExtensionsManager()).getDocumentManager().getCurrentAnnot();
        UIExtensionsManager pdfViewCtrl = (UIExtensionsManager) this.pdfView.getUIExtensionsManager();

        try {
            if (annot == null || ToolUtil.getCurrentAnnotHandler(pdfViewCtrl) != this) {
                return;
            }

            int oldRotation = ((Screen) annot).getRotation();
            if (newRotation != oldRotation) {

                this.updateAnnot(annot.getPage().getIndex(), annot, AppUtil.toRectF(annot.getRect()), (int) (((Screen) annot).getOpacity() * 255.0F), newRotation, annot.getContent(), false, false, "PDFImage Module", null);
                this.hasPendingChange = true;
            }
        } catch (PDFException e) {
            e.printStackTrace();
        }

    }

    /**
     * Posts the drag event only when selectAnnotAt reports that the tap selected or hit an
     * annotation.
     */
    @Override
    public boolean onSingleTapConfirmed(int pageIndex, MotionEvent motionEvent, Annot annot) {
        boolean result = selectAnnotAt(pageIndex, motionEvent, annot);
        if (result) {
            postDragEvent(annot);
        }
        return result;
    }

    /**
     * There are three outcomes. A tap inside the current annotation on its page returns true. A
     * tap elsewhere while it is current clears the selection and returns false. A tap on another
     * annotation makes it current and returns true. The parameter hides the selectedAnnot field.
     */
    private boolean selectAnnotAt(int pageIndex, MotionEvent motionEvent, Annot selectedAnnot) {
        try {
            PointF point = new PointF(motionEvent.getX(), motionEvent.getY());
            pdfView.convertDisplayViewPtToPageViewPt(point, point, pageIndex);

            this.borderWidth = this.pdfToViewLength(pageIndex, selectedAnnot.getBorderInfo().getWidth());
            RectF annotRect = AppUtil.toRectF(selectedAnnot.getRect());
            this.viewRect.set(annotRect.left, annotRect.top, annotRect.right, annotRect.bottom);
            this.pdfView.convertPdfRectToPageViewRect(this.viewRect, this.viewRect, pageIndex);
            this.viewRect.inset(this.borderWidth / 2.0F, this.borderWidth / 2.0F);

            if (selectedAnnot == ((UIExtensionsManager) this.pdfView.getUIExtensionsManager()).getDocumentManager().getCurrentAnnot()) {
                if (pageIndex == selectedAnnot.getPage().getIndex() && this.isHitAnnot(selectedAnnot, point)) {
                    return true;
                } else {
                    ((UIExtensionsManager) this.pdfView.getUIExtensionsManager()).getDocumentManager().setCurrentAnnot(null);
                    return false;
                }
            } else {
                ((UIExtensionsManager) this.pdfView.getUIExtensionsManager()).getDocumentManager().setCurrentAnnot(selectedAnnot);
                return true;
            }
        } catch (PDFException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Computes resizedRect for the current annotation with the same diagonal formulas as onDraw,
     * leaving the result in display coordinates. Modes 2 and 4 read baseRect, which only onDraw
     * sets, so onDraw must have run for this annotation first.
     */
    public void drawSelectionFrame(Canvas canvas) {

        Annot annot = ((UIExtensionsManager) this.pdfView.getUIExtensionsManager()).getDocumentManager().getCurrentAnnot();
        if (annot != null && ToolUtil.getCurrentAnnotHandler((UIExtensionsManager) this.pdfView.getUIExtensionsManager()) == this) {
            try {
                int pageIndex = annot.getPage().getIndex();
                if (!this.pdfView.isPageVisible(pageIndex)) {
                    return;
                }

                float lineWidth = this.pdfToViewLength(pageIndex, annot.getBorderInfo().getWidth());
                RectF rectSrc = AppUtil.toRectF(annot.getRect());
                this.annotViewRect.set(rectSrc.left, rectSrc.top, rectSrc.right, rectSrc.bottom);
                this.pdfView.convertPdfRectToPageViewRect(this.annotViewRect, this.annotViewRect, pageIndex);
                this.annotViewRect.inset(lineWidth / 2.0F, lineWidth / 2.0F);


                // Mode 1 slides the top-left corner along the top-left to bottom-right diagonal of
                // annotViewRect to lastPoint.x.
                if (this.dragMode == 1) {
                    float k = (this.annotViewRect.top - this.annotViewRect.bottom) / (this.annotViewRect.left - this.annotViewRect.right);
                    float b = (this.annotViewRect.bottom * this.annotViewRect.left - this.annotViewRect.top * this.annotViewRect.right) / (this.annotViewRect.left - this.annotViewRect.right);
                    this.resizedRect.left = this.lastPoint.x;
                    this.resizedRect.top = k * this.lastPoint.x + b;
                    this.resizedRect.right = this.annotViewRect.right;
                    this.resizedRect.bottom = this.annotViewRect.bottom;
                } else if (this.dragMode == 2) {
                    float k = (this.baseRect.top - this.baseRect.bottom) / (this.baseRect.right - this.baseRect.left);
                    float b = (this.baseRect.bottom * this.baseRect.right - this.baseRect.top * this.baseRect.left) / (this.baseRect.right - this.baseRect.left);
                    this.resizedRect.left = this.annotViewRect.left;
                    this.resizedRect.top = k * this.lastPoint.x + b;
                    this.resizedRect.right = this.lastPoint.x;
                    this.resizedRect.bottom = this.annotViewRect.bottom;
                } else {
                    float k;
                    float b;
                    if (this.dragMode == 3) {
                        k = (this.annotViewRect.top - this.annotViewRect.bottom) / (this.annotViewRect.left - this.annotViewRect.right);
                        b = (this.annotViewRect.bottom * this.annotViewRect.left - this.annotViewRect.top * this.annotViewRect.right) / (this.annotViewRect.left - this.annotViewRect.right);
                        this.resizedRect.left = this.annotViewRect.left;
                        this.resizedRect.top = this.annotViewRect.top;
                        this.resizedRect.right = this.lastPoint.x;
                        this.resizedRect.bottom = k * this.lastPoint.x + b;
                    } else if (this.dragMode == 4) {
                        k = (this.baseRect.top - this.baseRect.bottom) / (this.baseRect.right - this.baseRect.left);
                        b = (this.baseRect.bottom * this.baseRect.right - this.baseRect.top * this.baseRect.left) / (this.baseRect.right - this.baseRect.left);
                        this.resizedRect.left = this.lastPoint.x;
                        this.resizedRect.top = this.annotViewRect.top;
                        this.resizedRect.right = this.annotViewRect.right;
                        this.resizedRect.bottom = k * this.lastPoint.x + b;
                    }
                }

                // Undoes the half-border inset, then modes 5 and -1 replace the result with the
                // rect shifted by the drag offset.
                this.resizedRect.inset(-lineWidth / 2.0F, -lineWidth / 2.0F);
                if (this.dragMode == 5 || this.dragMode == -1) {
                    this.resizedRect = AppUtil.toRectF(annot.getRect());
                    this.pdfView.convertPdfRectToPageViewRect(this.resizedRect, this.resizedRect, pageIndex);
                    float dx = this.lastPoint.x - this.startPoint.x;
                    float dy = this.lastPoint.y - this.startPoint.y;
                    this.resizedRect.offset(dx, dy);
                }

                // The final conversion leaves resizedRect in display coordinates, unlike
                // resizeRect in onDraw, which stays in page view coordinates.
                this.pdfView.convertPageViewRectToDisplayViewRect(this.resizedRect, this.resizedRect, pageIndex);
            } catch (PDFException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Long presses are never consumed by this handler.
     */
    @Override
    public boolean onLongPress(int pageIndex, MotionEvent e, Annot annot) {
        return false;
    }

    /**
     * Wraps the annotation in a MyDragEvent and posts it on the default EventBus for any
     * registered subscribers.
     */
    public void postDragEvent(Annot annot) {
        MyDragEvent event = new MyDragEvent();
        event.setAnnot(annot);
        EventBus.getDefault().post(event);
    }

    /**
     * Package-private so that code in this package can detach the stored listener.
     */
    void clearPropertyListener() {
        this.propertyListener = null;
    }

    void setPropertyChangeListener(PropertyBar.PropertyChangeListener listener) {
        this.propertyListener = listener;
    }

    /**
     * Sorts the given rect in place, then expands a copy by handlePadding plus half the stroke
     * width. It returns the corners clockwise from top-left; this order fixes the indices that
     * hitTestHandle reports, from 1 for leftTop to 4 for leftBottom.
     */
    private PointF[] getHandlePoints(RectF rect) {
        rect.sort();
        this.handleRect.set(rect);
        this.handleRect.inset(-this.handlePadding - this.strokeWidth / 2.0F, -this.handlePadding - this.strokeWidth / 2.0F);
        PointF leftTop = new PointF(this.handleRect.left, this.handleRect.top);
        PointF rightTop = new PointF(this.handleRect.right, this.handleRect.top);
        PointF rightBottom = new PointF(this.handleRect.right, this.handleRect.bottom);
        PointF leftBottom = new PointF(this.handleRect.left, this.handleRect.bottom);
        return new PointF[]{leftTop, rightTop, rightBottom, leftBottom};
    }


}
