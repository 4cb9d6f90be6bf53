// Small working replacement for the iFlytek ISE result parser classes (com.iflytek.ise.result.*):
// Word, one word of an evaluation result.
package com.iflytek.ise.result.entity;

public class Word {

    /** 单词内容 */
    public String content;

    /** 单词得分 */
    public float total_score;
}
