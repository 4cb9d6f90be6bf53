/*
 * Holds the payload of one word-practice submission for a catalog: saved learn, read and spell
 * indices, mark, read and spell record lists, a submit_type, and an errcode and errmsg pair. Every
 * field has a plain getter and setter with no checks, so ints default to 0 and lists to null until
 * set.
 */
package com.velvalix.frame.diandu.bean;

import java.io.Serializable;
import java.util.List;

public class WordPracticeSubmitData implements Serializable {
    private String catalog_id;
    private int errcode;
    private String errmsg;
    private int learn_index;
    private List<Markdata> mark_datas;
    /**
     * Uses the same Readdata and Spelldata element types as the halfway block in WordPracticeData,
     * so those lists can be passed between the two.
     */
    private List<Readdata> read_datas;
    private int read_index;
    private List<Spelldata> spell_datas;
    private int spell_index;
    /**
     * An int stored as given, and no constants here say which values are allowed.
     */
    private int submit_type;

    public String getCatalog_id() {
        return this.catalog_id;
    }

    public int getErrcode() {
        return this.errcode;
    }

    public String getErrmsg() {
        return this.errmsg;
    }

    public int getLearn_index() {
        return this.learn_index;
    }

    public List<Markdata> getMark_datas() {
        return this.mark_datas;
    }

    public List<Readdata> getRead_datas() {
        return this.read_datas;
    }

    public int getRead_index() {
        return this.read_index;
    }

    public List<Spelldata> getSpell_datas() {
        return this.spell_datas;
    }

    public int getSpell_index() {
        return this.spell_index;
    }

    public int getSubmit_type() {
        return this.submit_type;
    }

    public void setCatalog_id(String catalog_id) {
        this.catalog_id = catalog_id;
    }

    public void setErrcode(int errcode) {
        this.errcode = errcode;
    }

    public void setErrmsg(String errmsg) {
        this.errmsg = errmsg;
    }

    public void setLearn_index(int learn_index) {
        this.learn_index = learn_index;
    }

    public void setMark_datas(List<Markdata> mark_datas) {
        this.mark_datas = mark_datas;
    }

    public void setRead_datas(List<Readdata> read_datas) {
        this.read_datas = read_datas;
    }

    public void setRead_index(int read_index) {
        this.read_index = read_index;
    }

    public void setSpell_datas(List<Spelldata> spell_datas) {
        this.spell_datas = spell_datas;
    }

    public void setSpell_index(int spell_index) {
        this.spell_index = spell_index;
    }

    public void setSubmit_type(int submit_type) {
        this.submit_type = submit_type;
    }
}
