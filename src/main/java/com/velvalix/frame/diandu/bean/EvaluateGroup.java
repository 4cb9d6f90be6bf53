/*
 * Describes one group of sentences: its id, name and chapter id, two int page fields (str_page and
 * end_page), and its list of EvaluateSentence items. Both page fields default to 0, and nothing
 * here checks their order. Because the class implements Serializable, serializing a group also
 * serializes its sentences list.
 */
package com.velvalix.frame.diandu.bean;

import java.io.Serializable;
import java.util.List;

public class EvaluateGroup implements Serializable {
    private String g_id;
    private int end_page;
    private String name;
    private List<EvaluateSentence> sentences;
    private int str_page;
    private String chapterId;

    public String getChapterId() {
        return chapterId;
    }

    public int getEnd_page() {
        return end_page;
    }

    public String getG_id() {
        return g_id;
    }

    public String getName() {
        return name;
    }

    public List<EvaluateSentence> getSentences() {
        return sentences;
    }

    public int getStr_page() {
        return str_page;
    }

    public void setChapterId(String chapterId) {
        this.chapterId = chapterId;
    }

    public void setEnd_page(int end_page) {
        this.end_page = end_page;
    }

    public void setG_id(String g_id) {
        this.g_id = g_id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setSentences(List<EvaluateSentence> sentences) {
        this.sentences = sentences;
    }

    public void setStr_page(int str_page) {
        this.str_page = str_page;
    }
}
