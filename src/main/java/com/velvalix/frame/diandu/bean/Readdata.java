package com.velvalix.frame.diandu.bean;

import java.io.Serializable;

/**
 * The listen-and-read record of one word; the same fields as WordPracticeData.Read_datas.
 */
public class Readdata implements Serializable {
    /**
     * There are no getters or setters, so these fields are reachable only through reflection.
     */
    private int read_index;
    private int score;
    private String word_id;
}
