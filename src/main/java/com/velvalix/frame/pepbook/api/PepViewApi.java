/*
 * Declares a reader's operations on a PDF view: closing, page layout mode and navigation, page and
 * per-page annotation lookup, current and first annotation, refreshes, module attach and unload,
 * and page and double-tap listeners.
 */
package com.velvalix.frame.pepbook.api;

import com.foxit.sdk.pdf.PDFPage;
import com.foxit.sdk.pdf.annots.Annot;

import java.util.List;

/**
 * 阅读器接口
 */
public interface PepViewApi {
    void close();

    void setPageLayoutMode(int pageLayoutMode);

    void setCurrentAnnot(Annot annot);

    void attachModule(ModuleLoader moduleLoader);

    void addPageListener(PageChangeListener listener);

    void addDoubleTapListener(DoubleTapListener listener);

    void unloadModule(String moduleName);

    int getPageIndex();

    void gotoPage(int index);

    void refreshAnnot(Annot annot);

    int getCurrentPage();

    PDFPage getPage(int pageIndex);

    Annot getCurrentAnnot();

    List<Annot> getPageAnnots(int pageIndex);

    void refreshVisiblePages();

    Annot getFirstAnnot();
}
