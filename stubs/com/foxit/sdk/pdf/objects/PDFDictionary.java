// Stand-in for the Foxit PDF SDK: a PDF dictionary object (a PDFBox COSDictionary underneath).
package com.foxit.sdk.pdf.objects;

import org.apache.pdfbox.cos.COSDictionary;

public class PDFDictionary {
    private final COSDictionary dictionary;

    public PDFDictionary(COSDictionary dictionary) {
        this.dictionary = dictionary;
    }

    public COSDictionary getCOSDictionary() {
        return dictionary;
    }
}
