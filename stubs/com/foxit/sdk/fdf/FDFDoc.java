// Stand-in for the Foxit PDF SDK: an FDF file of annotations, read with PDFBox.
package com.foxit.sdk.fdf;

import com.foxit.sdk.PDFException;

import org.apache.pdfbox.pdmodel.fdf.FDFDocument;

import java.io.File;
import java.io.IOException;

public class FDFDoc {
    private FDFDocument document;

    public FDFDoc(String path) throws PDFException {
        try {
            document = FDFDocument.load(new File(path));
        } catch (IOException e) {
            throw new PDFException(PDFException.e_ErrFile, e.getMessage());
        }
    }

    public FDFDocument getFDFDocument() {
        return document;
    }

    /** Releases the file. */
    public void delete() {
        try {
            document.close();
        } catch (IOException e) {
            // nothing left to release
        }
    }
}
