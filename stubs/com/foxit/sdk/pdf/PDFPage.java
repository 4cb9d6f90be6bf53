// Stand-in for the Foxit PDF SDK: one page of a PDFDoc, read with PDFBox. Its annotations are the
// page's /Annots, made once and kept.
package com.foxit.sdk.pdf;

import com.foxit.sdk.PDFException;
import com.foxit.sdk.pdf.annots.Annot;
import com.foxit.sdk.pdf.annots.Screen;

import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotation;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Wraps one PDFBox page; its annotation list is built from /Annots on first use and then cached,
 * so annotations added to the page later are not listed, and each /Screen entry becomes a Screen.
 */
public class PDFPage {
    private final PDFDoc doc;
    private final PDPage page;
    private final int index;
    private List<Annot> annots;

    PDFPage(PDFDoc doc, PDPage page, int index) {
        this.doc = doc;
        this.page = page;
        this.index = index;
    }

    public int getIndex() throws PDFException {
        return index;
    }

    public int getAnnotCount() throws PDFException {
        return annots().size();
    }

    public Annot getAnnot(int index) throws PDFException {
        List<Annot> list = annots();
        if (index < 0 || index >= list.size()) {
            throw new PDFException(PDFException.e_ErrParam, "annotation index " + index + " out of range");
        }
        return list.get(index);
    }

    /** The page rotation as 0..3 (quarter turns). */
    public int getRotation() throws PDFException {
        return (page.getRotation() / 90) % 4;
    }

    /** The visible area (crop box) in PDF units. */
    public PDRectangle getBox() {
        return page.getCropBox();
    }

    public float getWidth() {
        return getBox().getWidth();
    }

    public float getHeight() {
        return getBox().getHeight();
    }

    private List<Annot> annots() throws PDFException {
        if (annots == null) {
            List<Annot> list = new ArrayList<>();
            try {
                for (PDAnnotation annotation : page.getAnnotations()) {
                    list.add("Screen".equals(annotation.getSubtype()) ? new Screen(this, annotation) : new Annot(this, annotation));
                }
            } catch (IOException e) {
                throw new PDFException(PDFException.e_ErrFormat, e.getMessage());
            }
            annots = list;
        }
        return annots;
    }
}
