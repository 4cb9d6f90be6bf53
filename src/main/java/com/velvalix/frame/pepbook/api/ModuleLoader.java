package com.velvalix.frame.pepbook.api;

import com.foxit.sdk.PDFViewCtrl;

/**
 * A module that PepViewControl.attachModule hands the view and its extensions manager, then loads.
 */
public interface ModuleLoader {
    void setPDFViewCtrl(PDFViewCtrl pdfViewCtrl);

    void setUIExtensionsManager(PDFViewCtrl.UIExtensionsManager uiExtensionsManager);

    /**
     * Returns whether the module loaded.
     */
    boolean loadModule();
}
