package com.velvalix.frame.pepbook.bean;

/**
 * A book to open in the reader: its id, a local PDF path or a URL, and the page count once opened.
 */
public class PepBook {
    private String id;
    private String pdfPath;
    /**
     * PDF bytes to open instead of the file, and an FDF file to import; nothing sets them yet.
     */
    private byte[] pdfDatas;
    private String fdfPath;
    private String url;
    /**
     * Zero until setTotalPage is called.
     */
    private int totalPage;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getPdfPath() {
        return pdfPath;
    }

    public void setPdfPath(String pdfPath) {
        this.pdfPath = pdfPath;
    }

    public byte[] getPdfDatas() {
        return pdfDatas;
    }

    public String getFdfPath() {
        return fdfPath;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public int getTotalPage() {
        return totalPage;
    }

    public void setTotalPage(int totalPage) {
        this.totalPage = totalPage;
    }
}
