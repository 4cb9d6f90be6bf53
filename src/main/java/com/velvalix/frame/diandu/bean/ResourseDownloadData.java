/*
 * Ties an AnnotInfo to a page number and a download URL, set and read through plain accessors;
 * nothing here checks that the three values agree.
 */
package com.velvalix.frame.diandu.bean;

public class ResourseDownloadData {
    private int pageNum;
    private AnnotInfo annotInfo;
    private String downloadUrl;

    public AnnotInfo getAnnotInfo() {
        return annotInfo;
    }

    public String getDownloadUrl() {
        return downloadUrl;
    }

    public int getPageNum() {
        return pageNum;
    }

    public void setAnnotInfo(AnnotInfo annotInfo) {
        this.annotInfo = annotInfo;
    }

    public void setDownloadUrl(String downloadUrl) {
        this.downloadUrl = downloadUrl;
    }

    public void setPageNum(int pageNum) {
        this.pageNum = pageNum;
    }
}
