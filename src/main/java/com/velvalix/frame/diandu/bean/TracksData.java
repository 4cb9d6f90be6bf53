/*
 * Carries one track's data as a Serializable bean: chapter and name strings, a file path, start
 * and end values held as doubles, an overall score, text, and a list of per-word ScoreResult
 * entries. All fields are filled through plain setters and read through getters, with no checks on
 * any value. Identity comes only from s_id: equals compares it without regard to case and ignores
 * every other field.
 */
package com.velvalix.frame.diandu.bean;

import java.io.Serializable;
import java.util.List;

public class TracksData implements Serializable {
    private String chapter_id;
    private String chapter_name;
    /**
     * Raw List with no element type, so callers must cast whatever elements they read out.
     */
    private List durations;
    private double end_date;
    private String evaluateText;
    private String file_path;
    private String g_id;
    private int jump_page;
    private String name;
    private String s_id;
    private double score;
    private double str_date;
    private String text;
    /**
     * Per-word results, where each ScoreResult pairs a word string with its own score and type.
     */
    private List<ScoreResult> words;

    /**
     * Static nested, so it can be created without a TracksData instance and serialized on its own.
     */
    public static class ScoreResult implements Serializable {
        private double score;
        private String type;
        private String word;

        public double getScore() {
            return this.score;
        }

        public String getType() {
            return this.type;
        }

        public String getWord() {
            return this.word;
        }

        public void setScore(double score) {
            this.score = score;
        }

        public void setType(String type) {
            this.type = type;
        }

        public void setWord(String word) {
            this.word = word;
        }
    }

    /**
     * Two tracks match when both have a non-null s_id and the ids agree ignoring case, so "A1"
     * equals "a1". If either s_id is null the result is false, even when an object is compared
     * with itself. The getClass test means a subclass instance never equals a TracksData.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj == null || obj.getClass() != getClass()) {
            return false;
        }
        TracksData tracksData = (TracksData) obj;
        return (tracksData.getS_id() == null || this.s_id == null) ? false : this.s_id.equalsIgnoreCase(tracksData.getS_id());
    }

    public String getChapter_id() {
        return this.chapter_id;
    }

    public String getChapter_name() {
        return this.chapter_name;
    }

    public List getDurations() {
        return this.durations;
    }

    public double getEnd_date() {
        return this.end_date;
    }

    public String getEvaluateText() {
        return this.evaluateText;
    }

    public String getFile_path() {
        return this.file_path;
    }

    public String getG_id() {
        return this.g_id;
    }

    public int getJump_page() {
        return this.jump_page;
    }

    public String getName() {
        return this.name;
    }

    public String getS_id() {
        return this.s_id;
    }

    public double getScore() {
        return this.score;
    }

    public double getStr_date() {
        return this.str_date;
    }

    public String getText() {
        return this.text;
    }

    public List<ScoreResult> getWords() {
        return this.words;
    }

    public void setChapter_id(String chapter_id) {
        this.chapter_id = chapter_id;
    }

    public void setChapter_name(String chapter_name) {
        this.chapter_name = chapter_name;
    }

    public void setDurations(List durations) {
        this.durations = durations;
    }

    public void setEnd_date(double end_date) {
        this.end_date = end_date;
    }

    public void setEvaluateText(String evaluateText) {
        this.evaluateText = evaluateText;
    }

    public void setFile_path(String file_path) {
        this.file_path = file_path;
    }

    public void setG_id(String g_id) {
        this.g_id = g_id;
    }

    public void setJump_page(int jump_page) {
        this.jump_page = jump_page;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setS_id(String s_id) {
        this.s_id = s_id;
    }

    /**
     * Takes an int and widens it into the double field, so any value set here is a whole number.
     */
    public void setScore(int score) {
        this.score = score;
    }

    public void setStr_date(double str_date) {
        this.str_date = str_date;
    }

    public void setText(String text) {
        this.text = text;
    }

    public void setWords(List<ScoreResult> words) {
        this.words = words;
    }
}
