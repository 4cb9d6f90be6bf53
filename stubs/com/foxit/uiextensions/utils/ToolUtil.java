// Stand-in for the Foxit PDF SDK (UI extensions): annotation handler registration.
package com.foxit.uiextensions.utils;

import com.foxit.uiextensions.UIExtensionsManager;
import com.foxit.uiextensions.annots.AnnotHandler;

public class ToolUtil {
    /** The handler of the current annotation, or null when none is current. */
    public static AnnotHandler getCurrentAnnotHandler(UIExtensionsManager manager) {
        return manager.getAnnotHandler(manager.getDocumentManager().getCurrentAnnot());
    }

    public static void registerAnnotHandler(UIExtensionsManager manager, AnnotHandler handler) {
        manager.registerAnnotHandler(handler);
    }

    public static void unregisterAnnotHandler(UIExtensionsManager manager, AnnotHandler handler) {
        manager.unregisterAnnotHandler(handler);
    }
}
