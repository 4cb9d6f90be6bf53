/*
 * Holds an integer flag, a word id kept as a string, and a word_user string. The class is
 * Serializable, so Java serialization writes every field.
 */
package com.velvalix.frame.diandu.bean;

import java.io.Serializable;

public class Spelldata implements Serializable {
    private int flag;
    private String word_id;
    private String word_user;

    public int getFlag() {
        return flag;
    }

    public String getWord_id() {
        return word_id;
    }

    public String getWord_user() {
        return word_user;
    }

    public void setFlag(int flag) {
        this.flag = flag;
    }

    public void setWord_id(String word_id) {
        this.word_id = word_id;
    }

    public void setWord_user(String word_user) {
        this.word_user = word_user;
    }

}
