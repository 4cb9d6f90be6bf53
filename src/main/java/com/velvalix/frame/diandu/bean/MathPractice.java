/*
 * Groups the PracticeInfo entries of one chapter under its chapter id and name. Accessors read and
 * write the fields directly, so info is null until setInfo runs and the stored list is the
 * caller's own reference.
 */
package com.velvalix.frame.diandu.bean;

import java.util.List;

public class MathPractice {

    private String chapter_id;
    private String chapter_name;
    private List<PracticeInfo> info;

    public String getChapter_id() {
        return chapter_id;
    }

    public void setChapter_id(String chapter_id) {
        this.chapter_id = chapter_id;
    }

    public String getChapter_name() {
        return chapter_name;
    }

    public void setChapter_name(String chapter_name) {
        this.chapter_name = chapter_name;
    }

    public List<PracticeInfo> getInfo() {
        return info;
    }

    public void setInfo(List<PracticeInfo> info) {
        this.info = info;
    }
}
