package com.velvalix.frame.diandu.bean;

/**
 * A voice test result: the words read and the result text.
 */
public class VoiceTestResult {
    private String word;
    /**
     * Holds the result text as a String; no number is parsed here.
     */
    private String score;

    public VoiceTestResult(String word, String score) {
        this.word = word;
        this.score = score;
    }

    public String getWord() {
        return word;
    }

    public String getScore() {
        return score;
    }
}
