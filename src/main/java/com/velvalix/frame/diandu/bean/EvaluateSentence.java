/*
 * Holds one sentence's data and its assessment results, together with the playback state shown for
 * it. Values such as ids, text, translation, dates and a String score sit beside an int total
 * score, per-word TracksData.ScoreResult entries, low-scoring Word objects from the iFlytek ISE
 * result library, and EvaluateScoreResult items. Playback flags and two progress counters are
 * plain mutable fields that callers toggle through setters. Nothing here links them, so setting
 * one flag does not clear another. Serializing an instance also writes every object reachable from
 * its lists, and each of those must be serializable.
 */
package com.velvalix.frame.diandu.bean;

import com.iflytek.ise.result.entity.Word;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 存储评测信息
 */

public class EvaluateSentence implements Serializable {
    private String file_path;

    private String translate;

    private String end_date;

    private String name;

    private String s_id;

    private String text;

    private String str_date;

    /**
     * A raw List with no element type, so reads need a cast and the compiler cannot check what is
     * stored.
     */
    private List durations;

    private String res_id;

    /**
     * score is a String while totalScore is an int. They are stored separately and neither is
     * derived from the other.
     */
    private String score;

    /**
     * Elements are TracksData.ScoreResult, while scoreResults holds EvaluateScoreResult. The two
     * lists are independent fields.
     */
    private List<TracksData.ScoreResult> words;

    private int jump_page;

    private int totalScore;

    private String lowWord;

    /**
     * Declared as ArrayList rather than List, so setLowScore accepts only an ArrayList.
     */
    private ArrayList<Word> lowScore;

    private List<EvaluateScoreResult> scoreResults;

    private String translateAll;

    //每个视听卡片是否在播放本次评测的录音
    private boolean isPlayingMine;
    //每个视听卡片是否在播放原文句子（全文、ppt分页、判题小句子）
    private boolean isPlayingOriginal;
    //是否是视听文件；为false时为评测中上传的文件
    private boolean isOfflineListening;
    //是否能在线播放
    private boolean isOnlineListening;
    //是否是视听文件的第一个练一练
    private boolean isTesting;
    //判断是否是全文
    private boolean isTotal = false;

    private long totalProgress;
    /**
     * currentProgress starts at -2 rather than the default 0, while totalProgress starts at 0.
     * Code that checks progress must allow for this starting value.
     */
    private long currentProgress = -2;
    private boolean hasFinish;

    public EvaluateSentence(boolean isTotal){
        this.isTotal = isTotal;
    }

    public EvaluateSentence(){

    }

    public String getFile_path() {
        return file_path;
    }

    public boolean isHasFinish() {
        return hasFinish;
    }

    public void setHasFinish(boolean hasFinish) {
        this.hasFinish = hasFinish;
    }

    public boolean isTotal() {
        return isTotal;
    }

    public void setTotal(boolean total) {
        isTotal = total;
    }

    public long getCurrentProgress() {
        return currentProgress;
    }

    public void setCurrentProgress(long currentProgress) {
        this.currentProgress = currentProgress;
    }

    public long getTotalProgress() {
        return totalProgress;
    }

    public void setTotalProgress(long totalProgress) {
        this.totalProgress = totalProgress;
    }

    public boolean isTesting() {
        return isTesting;
    }

    public void setTesting(boolean testing) {
        isTesting = testing;
    }

    public String getTranslateAll() {
        return translateAll;
    }

    public void setTranslateAll(String translateAll) {
        this.translateAll = translateAll;
    }

    public boolean isPlayingMine() {
        return isPlayingMine;
    }

    public void setPlayingMine(boolean playingMine) {
        isPlayingMine = playingMine;
    }

    public boolean isPlayingOriginal() {
        return isPlayingOriginal;
    }

    public void setPlayingOriginal(boolean playingOriginal) {
        isPlayingOriginal = playingOriginal;
    }

    public boolean isOfflineListening() {
        return isOfflineListening;
    }

    public void setOfflineListening(boolean offlineListening) {
        isOfflineListening = offlineListening;
    }

    public boolean isOnlineListening() {
        return isOnlineListening;
    }

    public void setOnlineListening(boolean onlineListening) {
        isOnlineListening = onlineListening;
    }

    public List<EvaluateScoreResult> getScoreResults() {
        return scoreResults;
    }

    public void setScoreResults(List<EvaluateScoreResult> scoreResults) {
        this.scoreResults = scoreResults;
    }

    public int getTotalScore() {
        return totalScore;
    }

    public void setTotalScore(int totalScore) {
        this.totalScore = totalScore;
    }

    public String getLowWord() {
        return lowWord;
    }

    public void setLowWord(String lowWord) {
        this.lowWord = lowWord;
    }

    /**
     * Returns the stored ArrayList itself, so changes a caller makes to it alter this object's
     * state.
     */
    public ArrayList<Word> getLowScore() {
        return lowScore;
    }

    public void setLowScore(ArrayList<Word> lowScore) {
        this.lowScore = lowScore;
    }

    public void setFile_path(String file_path) {
        this.file_path = file_path;
    }

    public void setTranslate(String translate) {
        this.translate = translate;
    }

    public void setEnd_date(String end_date) {
        this.end_date = end_date;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setS_id(String s_id) {
        this.s_id = s_id;
    }

    public void setText(String text) {
        this.text = text;
    }

    public void setStr_date(String str_date) {
        this.str_date = str_date;
    }

    /**
     * Stores the reference as given, so later changes the caller makes to that list show up here.
     */
    public void setDurations(List durations) {
        this.durations = durations;
    }

    public void setRes_id(String res_id) {
        this.res_id = res_id;
    }

    public void setScore(String score) {
        this.score = score;
    }

    public void setWords(List<TracksData.ScoreResult> words) {
        this.words = words;
    }

    public void setJump_page(int jump_page) {
        this.jump_page = jump_page;
    }

    public String getTranslate() {
        return translate;
    }

    public String getEnd_date() {
        return end_date;
    }

    public String getName() {
        return name;
    }

    public String getS_id() {
        return s_id;
    }

    public String getText() {
        return text;
    }

    public String getStr_date() {
        return str_date;
    }

    public List getDurations() {
        return durations;
    }

    public String getRes_id() {
        return res_id;
    }

    public String getScore() {
        return score;
    }

    public List<TracksData.ScoreResult> getWords() {
        return words;
    }

    public int getJump_page() {
        return jump_page;
    }
}
