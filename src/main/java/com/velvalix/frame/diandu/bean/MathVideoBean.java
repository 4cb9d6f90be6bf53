/*
 * Links a chapter id to a list of Knowledges entries, with page and practice kept as Strings
 * rather than numbers or objects. Each field has a plain getter and setter, so values are stored
 * unchecked and the list stays null until setKnowledges runs.
 */
package com.velvalix.frame.diandu.bean;

import java.util.List;

public class MathVideoBean {

    private String chapter_id;
    private String page;
    private String practice;
    private List<Knowledges> knowledges;

    public String getChapter_id() {
        return chapter_id;
    }

    public void setChapter_id(String chapter_id) {
        this.chapter_id = chapter_id;
    }

    public String getPage() {
        return page;
    }

    public void setPage(String page) {
        this.page = page;
    }

    public String getPractice() {
        return practice;
    }

    public void setPractice(String practice) {
        this.practice = practice;
    }

    public List<Knowledges> getKnowledges() {
        return knowledges;
    }

    public void setKnowledges(List<Knowledges> knowledges) {
        this.knowledges = knowledges;
    }
}
