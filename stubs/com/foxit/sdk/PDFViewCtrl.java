// Stand-in for the Foxit PDF SDK: the view that shows a PDFDoc. It shows the current page fitted
// and centred (layout mode 4: the current page and the next one side by side), rendered into a
// Bitmap by PDFBox. A swipe turns the page; taps go to the double-tap listeners and then to the
// UIExtensionsManager (tool and annotation handlers). Documents open on the main thread, after the
// open call returns, and the doc listeners hear of it then. Page rotation is not applied.
package com.foxit.sdk;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.foxit.sdk.pdf.PDFDoc;
import com.foxit.sdk.pdf.PDFPage;

import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.rendering.ImageType;
import org.apache.pdfbox.rendering.PDFRenderer;

import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class PDFViewCtrl extends View {

    /** What the view hands touches and drawing to. */
    public interface UIExtensionsManager {
        boolean onTouchEvent(int pageIndex, MotionEvent motionEvent);

        boolean onSingleTapConfirmed(int pageIndex, MotionEvent motionEvent);

        void onDraw(int pageIndex, Canvas canvas);
    }

    public interface IDocEventListener {
        void onDocWillOpen();

        void onDocOpened(PDFDoc pdfDoc, int errCode);

        void onDocWillClose(PDFDoc pdfDoc);

        void onDocClosed(PDFDoc pdfDoc, int errCode);

        void onDocWillSave(PDFDoc pdfDoc);

        void onDocSaved(PDFDoc pdfDoc, int errCode);
    }

    public interface IPageEventListener {
        void onPageVisible(int index);

        void onPageInvisible(int index);

        void onPageChanged(int oldPageIndex, int curPageIndex);

        void onPageJumped();

        void onPageWillMove(int index, int dstIndex);

        void onPageMoved(boolean success, int index, int dstIndex);

        void onPagesRemoved(boolean success, int[] pageIndexes);

        void onPagesRotated(boolean success, int[] pageIndexes, int rotation);

        void onPagesInserted(boolean success, int dstIndex, int[] range);

        void onPagesWillRotate(int[] pageIndexes, int rotation);

        void onPagesWillRemove(int[] pageIndexes);

        void onPagesWillInsert(int dstIndex, int[] range);
    }

    public interface IDoubleTapEventListener {
        boolean onSingleTapConfirmed(MotionEvent motionEvent);

        boolean onDoubleTap(MotionEvent motionEvent);

        boolean onDoubleTapEvent(MotionEvent motionEvent);
    }

    public interface IDrawEventListener {
        void onDraw(int pageIndex, Canvas canvas);
    }

    /** Registered only: this stand-in never loses its document, so nothing is recovered. */
    public interface IRecoveryEventListener {
        void onWillRecover();

        void onRecovered();
    }

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<IDocEventListener> docListeners = new CopyOnWriteArrayList<>();
    private final List<IPageEventListener> pageListeners = new CopyOnWriteArrayList<>();
    private final List<IDoubleTapEventListener> doubleTapListeners = new CopyOnWriteArrayList<>();
    private final List<IDrawEventListener> drawListeners = new CopyOnWriteArrayList<>();
    private final List<IRecoveryEventListener> recoveryListeners = new CopyOnWriteArrayList<>();
    private final Map<Integer, Bitmap> pageBitmaps = new HashMap<>();
    private final GestureDetector gestureDetector;
    private UIExtensionsManager uiExtensionsManager;
    private PDFDoc doc;
    private int currentPage;
    private int pageLayoutMode = 1;

    public PDFViewCtrl(Context context) {
        super(context);
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                for (IDoubleTapEventListener listener : doubleTapListeners) {
                    if (listener.onSingleTapConfirmed(e)) return true;
                }
                return uiExtensionsManager != null && uiExtensionsManager.onSingleTapConfirmed(pageAt(e.getX(), e.getY()), e);
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                boolean handled = false;
                for (IDoubleTapEventListener listener : doubleTapListeners) {
                    handled |= listener.onDoubleTap(e);
                }
                return handled;
            }

            @Override
            public boolean onDoubleTapEvent(MotionEvent e) {
                boolean handled = false;
                for (IDoubleTapEventListener listener : doubleTapListeners) {
                    handled |= listener.onDoubleTapEvent(e);
                }
                return handled;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                if (Math.abs(velocityX) <= Math.abs(velocityY)) return false;
                return gotoPage(currentPage + (velocityX < 0 ? slots() : -slots()));
            }
        });
    }

    // ---- document ----

    public PDFDoc getDoc() {
        return doc;
    }

    /** Opens the file on the main thread after this call returns; the password may be null. */
    public void openDoc(final String path, final byte[] password) {
        for (IDocEventListener listener : docListeners) listener.onDocWillOpen();
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                PDFDoc opened = new PDFDoc(path);
                try {
                    opened.load(password);
                    showDoc(opened, 0);
                } catch (PDFException e) {
                    showDoc(null, e.getLastError());
                }
            }
        });
    }

    /** Only file URIs: any other URI fails to open as a missing file. */
    public void openDoc(Uri uri, byte[] password) {
        openDoc(uri.getPath() == null ? "" : uri.getPath(), password);
    }

    /** Shows a document already loaded; may be called from any thread. */
    public void setDoc(final PDFDoc pdfDoc) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                showDoc(pdfDoc, 0);
            }
        });
    }

    private void showDoc(PDFDoc pdfDoc, int errCode) {
        doc = pdfDoc;
        currentPage = 0;
        pageBitmaps.clear();
        for (IDocEventListener listener : docListeners) listener.onDocOpened(pdfDoc, errCode);
        invalidate();
    }

    public void closeDoc() {
        PDFDoc old = doc;
        if (old == null) return;
        for (IDocEventListener listener : docListeners) listener.onDocWillClose(old);
        doc = null;
        pageBitmaps.clear();
        old.delete();
        for (IDocEventListener listener : docListeners) listener.onDocClosed(old, 0);
        postInvalidate();
    }

    /** This stand-in queues no tasks, so there is nothing to remove. */
    public void removeTask(Task task) {
    }

    // ---- pages ----

    public int getCurrentPage() {
        return currentPage;
    }

    public int getPageLayoutMode() {
        return pageLayoutMode;
    }

    public void setPageLayoutMode(int mode) {
        pageLayoutMode = mode;
        pageBitmaps.clear();
        postInvalidate();
    }

    /**
     * Page listeners hear onPageChanged first; when one of them moves to another page, the rest of
     * this move is dropped. Then the pages that leave and enter the view, then onPageJumped.
     */
    public boolean gotoPage(int index) {
        if (doc == null || index < 0 || index >= pageCount() || index == currentPage) return false;
        List<Integer> before = visiblePages();
        int old = currentPage;
        currentPage = index;
        for (IPageEventListener listener : pageListeners) {
            listener.onPageChanged(old, index);
            if (currentPage != index) return true;
        }
        List<Integer> after = visiblePages();
        for (IPageEventListener listener : pageListeners) {
            for (Integer page : before) if (!after.contains(page)) listener.onPageInvisible(page);
            for (Integer page : after) if (!before.contains(page)) listener.onPageVisible(page);
            listener.onPageJumped();
        }
        postInvalidate();
        return true;
    }

    public boolean isPageVisible(int pageIndex) {
        return visiblePages().contains(pageIndex);
    }

    public int getPageViewWidth(int pageIndex) {
        PDFPage page = page(pageIndex);
        return page == null ? 0 : Math.round(page.getWidth() * scale(pageIndex));
    }

    public int getPageViewHeight(int pageIndex) {
        PDFPage page = page(pageIndex);
        return page == null ? 0 : Math.round(page.getHeight() * scale(pageIndex));
    }

    /** Redraws; the page is drawn whole, so the rect only says what changed. Any thread. */
    public void refresh(int pageIndex, Rect rect) {
        postInvalidate();
    }

    // ---- coordinates: PDF space (y up), page view (pixels from the page's top left), display (this view) ----

    public void convertPdfPtToPageViewPt(PointF pdfPt, PointF pageViewPt, int pageIndex) {
        PDRectangle box = box(pageIndex);
        float s = scale(pageIndex);
        pageViewPt.set((pdfPt.x - box.getLowerLeftX()) * s, (box.getUpperRightY() - pdfPt.y) * s);
    }

    public void convertPdfRectToPageViewRect(RectF pdfRect, RectF pageViewRect, int pageIndex) {
        PDRectangle box = box(pageIndex);
        float s = scale(pageIndex);
        pageViewRect.set((pdfRect.left - box.getLowerLeftX()) * s, (box.getUpperRightY() - pdfRect.top) * s,
                (pdfRect.right - box.getLowerLeftX()) * s, (box.getUpperRightY() - pdfRect.bottom) * s);
    }

    public void convertPageViewRectToPdfRect(RectF pageViewRect, RectF pdfRect, int pageIndex) {
        PDRectangle box = box(pageIndex);
        float s = scale(pageIndex);
        pdfRect.set(pageViewRect.left / s + box.getLowerLeftX(), box.getUpperRightY() - pageViewRect.top / s,
                pageViewRect.right / s + box.getLowerLeftX(), box.getUpperRightY() - pageViewRect.bottom / s);
    }

    public void convertPageViewRectToDisplayViewRect(RectF pageViewRect, RectF displayViewRect, int pageIndex) {
        RectF page = displayRect(pageIndex);
        displayViewRect.set(pageViewRect);
        displayViewRect.offset(page.left, page.top);
    }

    public void convertDisplayViewPtToPageViewPt(PointF displayViewPt, PointF pageViewPt, int pageIndex) {
        RectF page = displayRect(pageIndex);
        pageViewPt.set(displayViewPt.x - page.left, displayViewPt.y - page.top);
    }

    // ---- listeners and extensions ----

    public void setUIExtensionsManager(UIExtensionsManager manager) {
        uiExtensionsManager = manager;
    }

    public UIExtensionsManager getUIExtensionsManager() {
        return uiExtensionsManager;
    }

    public void registerDocEventListener(IDocEventListener listener) {
        docListeners.add(listener);
    }

    public void unregisterDocEventListener(IDocEventListener listener) {
        docListeners.remove(listener);
    }

    public void registerPageEventListener(IPageEventListener listener) {
        pageListeners.add(listener);
    }

    public void unregisterPageEventListener(IPageEventListener listener) {
        pageListeners.remove(listener);
    }

    public void registerDoubleTapEventListener(IDoubleTapEventListener listener) {
        doubleTapListeners.add(listener);
    }

    public void unregisterDoubleTapEventListener(IDoubleTapEventListener listener) {
        doubleTapListeners.remove(listener);
    }

    public void registerDrawEventListener(IDrawEventListener listener) {
        drawListeners.add(listener);
    }

    public void unregisterDrawEventListener(IDrawEventListener listener) {
        drawListeners.remove(listener);
    }

    public void registerRecoveryEventListener(IRecoveryEventListener listener) {
        recoveryListeners.add(listener);
    }

    public void unregisterRecoveryEventListener(IRecoveryEventListener listener) {
        recoveryListeners.remove(listener);
    }

    // ---- view ----

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (doc == null) return super.onTouchEvent(event);
        if (uiExtensionsManager != null) uiExtensionsManager.onTouchEvent(pageAt(event.getX(), event.getY()), event);
        gestureDetector.onTouchEvent(event);
        return true;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        pageBitmaps.clear();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (doc == null) return;
        List<Integer> visible = visiblePages();
        pageBitmaps.keySet().retainAll(visible);
        for (int pageIndex : visible) {
            RectF rect = displayRect(pageIndex);
            Bitmap bitmap = pageBitmap(pageIndex, Math.round(rect.width()), Math.round(rect.height()));
            if (bitmap != null) canvas.drawBitmap(bitmap, null, rect, null);
            canvas.save();
            canvas.translate(rect.left, rect.top);
            for (IDrawEventListener listener : drawListeners) listener.onDraw(pageIndex, canvas);
            if (uiExtensionsManager != null) uiExtensionsManager.onDraw(pageIndex, canvas);
            canvas.restore();
        }
    }

    /** PDFBox renders the page at the size it is shown; a page that fails to render stays blank. */
    private Bitmap pageBitmap(int pageIndex, int width, int height) {
        Bitmap bitmap = pageBitmaps.get(pageIndex);
        if (bitmap != null && bitmap.getWidth() == width && bitmap.getHeight() == height) return bitmap;
        if (width <= 0 || height <= 0) return null;
        try {
            BufferedImage image = new PDFRenderer(doc.getPDDocument()).renderImage(pageIndex, scale(pageIndex), ImageType.RGB);
            int w = Math.min(width, image.getWidth());
            int h = Math.min(height, image.getHeight());
            int[] pixels = image.getRGB(0, 0, w, h, null, 0, w);
            bitmap = Bitmap.createBitmap(pixels, w, h, Bitmap.Config.ARGB_8888);
            pageBitmaps.put(pageIndex, bitmap);
            return bitmap;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    private int slots() {
        return pageLayoutMode == 4 ? 2 : 1;
    }

    private int pageCount() {
        try {
            return doc == null ? 0 : doc.getPageCount();
        } catch (PDFException e) {
            return 0;
        }
    }

    private List<Integer> visiblePages() {
        List<Integer> pages = new ArrayList<>();
        for (int i = currentPage; i < currentPage + slots() && i < pageCount(); i++) pages.add(i);
        return pages;
    }

    private PDFPage page(int pageIndex) {
        try {
            return doc == null ? null : doc.getPage(pageIndex);
        } catch (PDFException e) {
            return null;
        }
    }

    private PDRectangle box(int pageIndex) {
        PDFPage page = page(pageIndex);
        return page == null ? new PDRectangle() : page.getBox();
    }

    /** Pixels per PDF unit: the page fitted into its slot; 1 before the view has a size. */
    private float scale(int pageIndex) {
        PDFPage page = page(pageIndex);
        float slotWidth = getWidth() / (float) slots();
        if (page == null || slotWidth <= 0 || getHeight() <= 0 || page.getWidth() <= 0 || page.getHeight() <= 0) return 1;
        // The scale always fits the whole page into its slot. This stub has no zoom, whereas the
        // SDK's view can be zoomed.
        return Math.min(slotWidth / page.getWidth(), getHeight() / page.getHeight());
    }

    /** Where the page sits in this view; a page out of view is placed in the first slot. */
    private RectF displayRect(int pageIndex) {
        float width = getPageViewWidth(pageIndex);
        float height = getPageViewHeight(pageIndex);
        float slotWidth = getWidth() / (float) slots();
        int slot = isPageVisible(pageIndex) ? pageIndex - currentPage : 0;
        float left = slot * slotWidth + Math.max(0, (slotWidth - width) / 2);
        float top = Math.max(0, (getHeight() - height) / 2);
        return new RectF(left, top, left + width, top + height);
    }

    private int pageAt(float x, float y) {
        for (int pageIndex : visiblePages()) {
            if (displayRect(pageIndex).contains(x, y)) return pageIndex;
        }
        return currentPage;
    }
}
