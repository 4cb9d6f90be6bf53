/*
 * Pairs an int flag with a word id. The no-argument constructor leaves flag 0 and word_id null,
 * while the two-argument one sets both. It implements Serializable and holds only an int and a
 * String.
 */
package com.velvalix.frame.diandu.bean;

import java.io.Serializable;

/**
 * 听读用户标记实体类
 */

public class Markdata implements Serializable {
    private int flag;
    private String word_id;

    public Markdata(){}

    public Markdata(int flag, String word_id) {
        this.flag = flag;
        this.word_id = word_id;
    }

    public int getFlag() {
        return flag;
    }

    public void setFlag(int flag) {
        this.flag = flag;
    }

    public String getWord_id() {
        return word_id;
    }

    public void setWord_id(String word_id) {
        this.word_id = word_id;
    }
}
