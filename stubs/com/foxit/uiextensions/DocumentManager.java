// Stand-in for the Foxit PDF SDK (UI extensions): the current (selected) annotation of the view.
// Changing it deselects the old one and selects the new one through their annotation handlers.
package com.foxit.uiextensions;

import com.foxit.sdk.PDFViewCtrl;
import com.foxit.sdk.pdf.annots.Annot;
import com.foxit.uiextensions.annots.AnnotEventListener;
import com.foxit.uiextensions.annots.AnnotHandler;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class DocumentManager {
    private final UIExtensionsManager uiExtensionsManager;
    private final PDFViewCtrl pdfViewCtrl;
    private final List<AnnotEventListener> annotEventListeners = new CopyOnWriteArrayList<>();
    private Annot currentAnnot;

    DocumentManager(UIExtensionsManager uiExtensionsManager, PDFViewCtrl pdfViewCtrl) {
        this.uiExtensionsManager = uiExtensionsManager;
        this.pdfViewCtrl = pdfViewCtrl;
    }

    /** One view, one document: this manager serves it. */
    public DocumentManager on(PDFViewCtrl pdfViewCtrl) {
        return this;
    }

    public void registerAnnotEventListener(AnnotEventListener listener) {
        annotEventListeners.add(listener);
    }

    public void unregisterAnnotEventListener(AnnotEventListener listener) {
        annotEventListeners.remove(listener);
    }

    public Annot getCurrentAnnot() {
        return currentAnnot;
    }

    public void setCurrentAnnot(Annot annot) {
        Annot last = currentAnnot;
        if (last == annot) return;
        currentAnnot = annot;
        AnnotHandler lastHandler = uiExtensionsManager.getAnnotHandler(last);
        if (lastHandler != null) lastHandler.onAnnotDeselected(last, true);
        AnnotHandler handler = uiExtensionsManager.getAnnotHandler(annot);
        if (handler != null) handler.onAnnotSelected(annot, true);
        for (AnnotEventListener listener : annotEventListeners) listener.onAnnotChanged(last, annot);
        pdfViewCtrl.postInvalidate();
    }

    /** Whether the open document lets annotations be changed. */
    public boolean canAddAnnot() {
        return pdfViewCtrl.getDoc() != null && pdfViewCtrl.getDoc().getPDDocument() != null
                && pdfViewCtrl.getDoc().getPDDocument().getCurrentAccessPermission().canModifyAnnotations();
    }

    /** Drops the current annotation without calling its handler (the document is going away). */
    void clear() {
        currentAnnot = null;
    }
}
