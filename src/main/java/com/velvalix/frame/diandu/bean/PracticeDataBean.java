/*
 * Holds a practice result for one catalog id as a list of words. Each word carries a correctness
 * value, the word text and a numeric word id. The outer class and the nested WordsBean are both
 * Serializable, so a filled object can be written with Java serialization.
 */
package com.velvalix.frame.diandu.bean;

import java.io.Serializable;
import java.util.List;

public class PracticeDataBean implements Serializable{
    /**
     * catalog_id : 3978
     * words : [{"correct":1,"word":"succeed","word_id":225900}]
     */

    private String catalog_id;
    private List<WordsBean> words;

    public String getCatalog_id() {
        return catalog_id;
    }

    public List<WordsBean> getWords() {
        return words;
    }

    public void setCatalog_id(String catalog_id) {
        this.catalog_id = catalog_id;
    }

    public void setWords(List<WordsBean> words) {
        this.words = words;
    }

    /**
     * Must stay Serializable, because Java serialization writes each element of the outer words
     * list; without it, serializing a filled PracticeDataBean throws.
     */
    public static class WordsBean implements Serializable{
        /**
         * correct : 1
         * word : succeed
         * word_id : 225900
         */

        private int correct;
        private String word;
        private int word_id;

        public int getCorrect() {
            return correct;
        }

        public String getWord() {
            return word;
        }

        public int getWord_id() {
            return word_id;
        }

        public void setCorrect(int correct) {
            this.correct = correct;
        }

        public void setWord(String word) {
            this.word = word;
        }

        public void setWord_id(int word_id) {
            this.word_id = word_id;
        }
    }
}
