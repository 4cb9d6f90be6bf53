// Stand-in for the Foxit PDF SDK: a PDF document, read with PDFBox. It is built from a path or from
// bytes and read by load(password); pages are made once and kept, so the same page and the same
// annotation always come back as the same object.
package com.foxit.sdk.pdf;

import com.foxit.sdk.PDFException;
import com.foxit.sdk.common.Range;
import com.foxit.sdk.fdf.FDFDoc;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.encryption.InvalidPasswordException;
import org.apache.pdfbox.pdmodel.fdf.FDFAnnotation;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotation;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;

public class PDFDoc {
    private File file;
    private byte[] data;
    private PDDocument document;
    private PDFPage[] pages;

    public PDFDoc(String path) {
        this.file = new File(path);
    }

    public PDFDoc(byte[] data) {
        this.data = data;
    }

    /** Reads the document; a document without encryption opens whatever the password. */
    public void load(byte[] password) throws PDFException {
        String pwd = password == null ? "" : new String(password, StandardCharsets.ISO_8859_1);
        try {
            document = file != null ? PDDocument.load(file, pwd) : PDDocument.load(data, pwd);
        } catch (InvalidPasswordException e) {
            throw new PDFException(PDFException.e_ErrPassword, e.getMessage());
        } catch (IOException e) {
            throw new PDFException(file != null && !file.exists() ? PDFException.e_ErrFile : PDFException.e_ErrFormat, e.getMessage());
        }
        pages = new PDFPage[document.getNumberOfPages()];
    }

    /** Adds the FDF's annotations to the pages they name; the range is not narrowed here. */
    public void importFromFDF(FDFDoc fdfDoc, int types, Range range) throws PDFException {
        // The types argument is ignored too: every FDF annotation is added, whereas the SDK
        // imports only the kinds that types names.
        try {
            List<FDFAnnotation> annotations = fdfDoc.getFDFDocument().getCatalog().getFDF().getAnnotations();
            if (annotations == null) return;
            for (FDFAnnotation annotation : annotations) {
                PDPage page = document.getPage(annotation.getPage());
                List<PDAnnotation> list = page.getAnnotations();
                list.add(PDAnnotation.createAnnotation(annotation.getCOSObject()));
                page.setAnnotations(list);
            }
        } catch (IOException e) {
            throw new PDFException(PDFException.e_ErrFormat, e.getMessage());
        }
    }

    public int getPageCount() throws PDFException {
        checkLoaded();
        return pages.length;
    }

    public PDFPage getPage(int index) throws PDFException {
        checkLoaded();
        if (index < 0 || index >= pages.length) {
            throw new PDFException(PDFException.e_ErrParam, "page index " + index + " out of range");
        }
        if (pages[index] == null) {
            pages[index] = new PDFPage(this, document.getPage(index), index);
        }
        return pages[index];
    }

    public PDDocument getPDDocument() {
        return document;
    }

    /** Closes the PDFBox document. */
    public void delete() {
        try {
            if (document != null) document.close();
        } catch (IOException e) {
            // nothing left to release
        }
        document = null;
    }

    private void checkLoaded() throws PDFException {
        if (document == null) throw new PDFException(PDFException.e_ErrParam, "document not loaded");
    }
}
