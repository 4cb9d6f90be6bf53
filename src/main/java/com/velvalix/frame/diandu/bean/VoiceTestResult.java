package com.velvalix.frame.diandu.bean;

/**
 * 语音测试结果: the words read and the result text.
 */
public class VoiceTestResult {
    private String word;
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
