// Stand-in for the Foxit PDF SDK (UI extensions): annotation changes of the document. This stand-in
// adds, changes and deletes no annotations itself, so only onAnnotChanged (the current annotation
// changed) is heard.
package com.foxit.uiextensions.annots;

import com.foxit.sdk.pdf.PDFPage;
import com.foxit.sdk.pdf.annots.Annot;

public interface AnnotEventListener {
    void onAnnotAdded(PDFPage page, Annot annot);

    void onAnnotWillDelete(PDFPage page, Annot annot);

    void onAnnotDeleted(PDFPage page, Annot annot);

    void onAnnotModified(PDFPage page, Annot annot);

    void onAnnotChanged(Annot lastAnnot, Annot currentAnnot);
}
