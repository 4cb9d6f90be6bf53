/*
 * Pairs a practice string with a page, both kept as text, through plain getters and setters.
 */
package com.velvalix.frame.diandu.bean;

public class PracticeInfo {
    private String practice;
    private String page;

    public String getPage() {
        return page;
    }

    public String getPractice() {
        return practice;
    }

    public void setPage(String page) {
        this.page = page;
    }

    public void setPractice(String practice) {
        this.practice = practice;
    }
}
