// Small working replacement for the iFlytek ISE result parser classes (com.iflytek.ise.result.*):
// Result, one parsed evaluation result (see xml.XmlResultParser).
package com.iflytek.ise.result;

import com.iflytek.ise.result.entity.Sentence;

import java.util.ArrayList;

public class Result {

    /** The language: "cn" or "en" (the lan attribute) */
    public String language;

    /** 总分 (0-5) */
    public float total_score;

    /** 句子 */
    public ArrayList<Sentence> sentences;
}
