// Small working replacement for the iFlytek ISE result parser classes (com.iflytek.ise.result.*):
// Sentence, one sentence of an evaluation result.
package com.iflytek.ise.result.entity;

import java.util.ArrayList;

public class Sentence {

    /** 单词 */
    public ArrayList<Word> words;
}
