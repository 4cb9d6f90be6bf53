// Stand-in for the Foxit PDF SDK: one annotation of a page (a PDFBox PDAnnotation underneath). The
// type numbers follow the order of the annotation subtypes in the PDF specification (Text = 1).
package com.foxit.sdk.pdf.annots;

import com.foxit.sdk.PDFException;
import com.foxit.sdk.common.fxcrt.RectF;
import com.foxit.sdk.pdf.PDFPage;

import org.apache.pdfbox.cos.COSArray;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.cos.COSNumber;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotation;

import java.util.Arrays;
import java.util.List;

public class Annot {
    public static final int e_Line = 4;
    public static final int e_Highlight = 9;
    public static final int e_Ink = 15;

    private static final List<String> SUBTYPES = Arrays.asList("Text", "Link", "FreeText", "Line", "Square",
            "Circle", "Polygon", "PolyLine", "Highlight", "Underline", "Squiggly", "StrikeOut", "Stamp", "Caret",
            "Ink", "Popup", "FileAttachment", "Sound", "Movie", "Widget", "Screen", "PrinterMark", "TrapNet",
            "Watermark", "3D", "Redact");

    private final PDFPage page;
    protected final PDAnnotation annotation;

    public Annot(PDFPage page, PDAnnotation annotation) {
        this.page = page;
        this.annotation = annotation;
    }

    /** The /Contents text; "" when there is none. */
    public String getContent() throws PDFException {
        String content = annotation.getContents();
        return content == null ? "" : content;
    }

    public PDFPage getPage() throws PDFException {
        return page;
    }

    public RectF getRect() throws PDFException {
        PDRectangle r = annotation.getRectangle();
        if (r == null) return new RectF(0, 0, 0, 0);
        return new RectF(r.getLowerLeftX(), r.getLowerLeftY(), r.getUpperRightX(), r.getUpperRightY());
    }

    /** 0 for a subtype the specification does not list. */
    public int getType() throws PDFException {
        return SUBTYPES.indexOf(annotation.getSubtype()) + 1;
    }

    public int getFlags() throws PDFException {
        return annotation.getAnnotationFlags();
    }

    /** Width from /BS, else the third entry of /Border, else 1. */
    public BorderInfo getBorderInfo() throws PDFException {
        COSDictionary bs = annotation.getCOSObject().getCOSDictionary(COSName.BS);
        if (bs != null) return new BorderInfo(bs.getFloat(COSName.W, 1));
        COSArray border = annotation.getBorder();
        if (border.size() > 2 && border.getObject(2) instanceof COSNumber) {
            return new BorderInfo(((COSNumber) border.getObject(2)).floatValue());
        }
        return new BorderInfo(1);
    }

    /** Sets the annotation rectangle (in memory; the file is not written). */
    public void move(RectF rect) throws PDFException {
        float left = Math.min(rect.getLeft(), rect.getRight());
        float bottom = Math.min(rect.getBottom(), rect.getTop());
        annotation.setRectangle(new PDRectangle(left, bottom, Math.abs(rect.getRight() - rect.getLeft()), Math.abs(rect.getTop() - rect.getBottom())));
    }

    /** PDFBox draws the annotation from its own appearance stream, so nothing is regenerated here. */
    public void resetAppearanceStream() throws PDFException {
    }
}
