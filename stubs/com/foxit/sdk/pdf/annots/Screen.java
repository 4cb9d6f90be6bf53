// Stand-in for the Foxit PDF SDK: a Screen annotation (the point-read hotspots); opacity is /CA,
// rotation is /R of the /MK dictionary.
package com.foxit.sdk.pdf.annots;

import com.foxit.sdk.PDFException;
import com.foxit.sdk.pdf.PDFPage;
import com.foxit.sdk.pdf.objects.PDFDictionary;

import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotation;

public class Screen extends Annot {

    public Screen(PDFPage page, PDAnnotation annotation) {
        super(page, annotation);
    }

    public float getOpacity() throws PDFException {
        return annotation.getCOSObject().getFloat(COSName.CA, 1f);
    }

    public void setOpacity(float opacity) throws PDFException {
        annotation.getCOSObject().setFloat(COSName.CA, opacity);
    }

    public int getRotation() throws PDFException {
        COSDictionary mk = annotation.getCOSObject().getCOSDictionary(COSName.MK);
        return mk == null ? 0 : mk.getInt(COSName.R, 0);
    }

    public void setRotation(int rotation) throws PDFException {
        COSDictionary mk = annotation.getCOSObject().getCOSDictionary(COSName.MK);
        if (mk == null) {
            mk = new COSDictionary();
            annotation.getCOSObject().setItem(COSName.MK, mk);
        }
        mk.setInt(COSName.R, rotation);
    }

    /** null when the annotation has no /MK dictionary. */
    public PDFDictionary getMKDict() throws PDFException {
        COSDictionary mk = annotation.getCOSObject().getCOSDictionary(COSName.MK);
        return mk == null ? null : new PDFDictionary(mk);
    }
}
