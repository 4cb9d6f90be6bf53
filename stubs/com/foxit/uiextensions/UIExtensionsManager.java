// Stand-in for the Foxit PDF SDK (UI extensions): modules, tool handlers and annotation handlers
// around one PDFViewCtrl. It has no toolbars; its content view is the PDFViewCtrl itself. A tap on
// an annotation goes to the handler registered for the annotation's type; Screen annotations (the
// point-read hotspots) go to the handler of type SCREEN_IMAGE (201).
package com.foxit.uiextensions;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.view.MotionEvent;
import android.view.View;

import com.foxit.sdk.PDFException;
import com.foxit.sdk.PDFViewCtrl;
import com.foxit.sdk.pdf.PDFPage;
import com.foxit.sdk.pdf.annots.Annot;
import com.foxit.sdk.pdf.annots.Screen;
import com.foxit.uiextensions.annots.AnnotHandler;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Routes the view's touches to handlers: a current tool handler takes every touch and tap;
 * otherwise touches go to the current annotation's handler, and taps are hit-tested against the
 * page's annotations from the last index down, so the topmost match wins and a miss clears the
 * selection. Annotation handlers are kept one per type, so registering a second handler of the
 * same type replaces the first. onDestroy empties all registrations without deactivating the tool
 * or deselecting the annotation.
 */
public class UIExtensionsManager implements PDFViewCtrl.UIExtensionsManager {
    public static final int SCREEN_IMAGE = 201;

    private final PDFViewCtrl pdfViewCtrl;
    private final DocumentManager documentManager;
    private final List<Module> modules = new CopyOnWriteArrayList<>();
    private final List<ToolHandler> toolHandlers = new CopyOnWriteArrayList<>();
    private final Map<Integer, AnnotHandler> annotHandlers = new ConcurrentHashMap<>();
    private ToolHandler currentToolHandler;
    private Activity attachedActivity;

    public UIExtensionsManager(Context context, PDFViewCtrl pdfViewCtrl) {
        this.pdfViewCtrl = pdfViewCtrl;
        this.documentManager = new DocumentManager(this, pdfViewCtrl);
    }

    /** No toolbars in this stand-in. */
    public void enableTopToolbar(boolean enable) {
    }

    /** No toolbars in this stand-in. */
    public void enableBottomToolbar(boolean enable) {
    }

    public void setAttachedActivity(Activity activity) {
        attachedActivity = activity;
    }

    public View getContentView() {
        return pdfViewCtrl;
    }

    public DocumentManager getDocumentManager() {
        return documentManager;
    }

    public void onDestroy(Activity activity) {
        documentManager.clear();
        currentToolHandler = null;
        modules.clear();
        toolHandlers.clear();
        annotHandlers.clear();
        attachedActivity = null;
    }

    public Module getModuleByName(String name) {
        for (Module module : modules) {
            if (module.getName().equals(name)) return module;
        }
        return null;
    }

    public void registerModule(Module module) {
        if (!modules.contains(module)) modules.add(module);
    }

    public void unregisterModule(Module module) {
        modules.remove(module);
    }

    public void registerToolHandler(ToolHandler toolHandler) {
        toolHandlers.add(toolHandler);
    }

    public void unregisterToolHandler(ToolHandler toolHandler) {
        toolHandlers.remove(toolHandler);
        if (currentToolHandler == toolHandler) currentToolHandler = null;
    }

    public ToolHandler getCurrentToolHandler() {
        return currentToolHandler;
    }

    public void setCurrentToolHandler(ToolHandler toolHandler) {
        if (currentToolHandler == toolHandler) return;
        if (currentToolHandler != null) currentToolHandler.onDeactivate();
        currentToolHandler = toolHandler;
        if (toolHandler != null) toolHandler.onActivate();
    }

    public void registerAnnotHandler(AnnotHandler handler) {
        annotHandlers.put(handler.getType(), handler);
    }

    public void unregisterAnnotHandler(AnnotHandler handler) {
        annotHandlers.remove(handler.getType());
    }

    /** The handler for the annotation, or null (also for a null annotation). */
    public AnnotHandler getAnnotHandler(Annot annot) {
        if (annot == null) return null;
        try {
            return annotHandlers.get(annot instanceof Screen ? SCREEN_IMAGE : annot.getType());
        } catch (PDFException e) {
            return null;
        }
    }

    @Override
    public boolean onTouchEvent(int pageIndex, MotionEvent motionEvent) {
        if (currentToolHandler != null) return currentToolHandler.onTouchEvent(pageIndex, motionEvent);
        Annot annot = documentManager.getCurrentAnnot();
        AnnotHandler handler = getAnnotHandler(annot);
        return handler != null && handler.onTouchEvent(pageIndex, motionEvent, annot);
    }

    /** A tap on an annotation goes to its handler; a tap elsewhere clears the current one. */
    @Override
    public boolean onSingleTapConfirmed(int pageIndex, MotionEvent motionEvent) {
        if (currentToolHandler != null) return currentToolHandler.onSingleTapConfirmed(pageIndex, motionEvent);
        if (pdfViewCtrl.getDoc() != null) {
            PointF point = new PointF();
            pdfViewCtrl.convertDisplayViewPtToPageViewPt(new PointF(motionEvent.getX(), motionEvent.getY()), point, pageIndex);
            try {
                PDFPage page = pdfViewCtrl.getDoc().getPage(pageIndex);
                for (int i = page.getAnnotCount() - 1; i >= 0; i--) {
                    Annot annot = page.getAnnot(i);
                    AnnotHandler handler = getAnnotHandler(annot);
                    if (handler != null && handler.annotCanAnswer(annot) && handler.isHitAnnot(annot, point)) {
                        return handler.onSingleTapConfirmed(pageIndex, motionEvent, annot);
                    }
                }
            } catch (PDFException e) {
                e.printStackTrace();
            }
        }
        if (documentManager.getCurrentAnnot() != null) documentManager.setCurrentAnnot(null);
        return false;
    }

    @Override
    public void onDraw(int pageIndex, Canvas canvas) {
        for (AnnotHandler handler : annotHandlers.values()) handler.onDraw(pageIndex, canvas);
        if (currentToolHandler != null) currentToolHandler.onDraw(pageIndex, canvas);
    }
}
