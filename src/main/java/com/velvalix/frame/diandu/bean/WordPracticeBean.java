/*
 * Describes one practice word as a Serializable bean: id, word text, phonetic, interpretation,
 * image and two mp3 strings, plus int flags, a read score, a learn state and several counters.
 * Each field has a plain getter and setter with no checks, so whatever values arrive are stored as
 * given. Unset fields stay at Java defaults, null for strings and 0 for ints.
 */
package com.velvalix.frame.diandu.bean;

import java.io.Serializable;

public class WordPracticeBean implements Serializable {
    /**
     * The flags are ints, not booleans, so any int is kept as it stands and nothing here limits
     * them to 0 or 1.
     */
    private int flag_emphasis;
    private int flag_mark;
    private int flag_read_pass;
    private int flag_spell_pass;
    private String id;
    private String img;
    private String interpretation;
    /**
     * Stored as a raw int, and no constants or checks here give its values a meaning or a range.
     */
    private int learn_state;
    private String mp3;
    /**
     * Kept apart from mp3, so the word's audio and its interpretation's audio can be set
     * independently.
     */
    private String mp3_interpretation;
    private String phonetic;
    /**
     * An int, so a fractional score cannot be held here.
     */
    private int read_score;
    /**
     * Each counter is set on its own. Nothing keeps a pass count at or below its matching attempt
     * count, such as times_read_pass against times_read.
     */
    private int times_learn;
    private int times_read;
    private int times_read_pass;
    private int times_spell;
    private int times_spell_pass;
    private String word;

    public int getFlag_emphasis() {
        return this.flag_emphasis;
    }

    public int getFlag_mark() {
        return this.flag_mark;
    }

    public int getFlag_read_pass() {
        return this.flag_read_pass;
    }

    public int getFlag_spell_pass() {
        return this.flag_spell_pass;
    }

    public String getId() {
        return this.id;
    }

    public String getImg() {
        return this.img;
    }

    public String getInterpretation() {
        return this.interpretation;
    }

    public int getLearn_state() {
        return this.learn_state;
    }

    public String getMp3() {
        return this.mp3;
    }

    public String getMp3_interpretation() {
        return this.mp3_interpretation;
    }

    public String getPhonetic() {
        return this.phonetic;
    }

    public int getRead_score() {
        return this.read_score;
    }

    public int getTimes_learn() {
        return this.times_learn;
    }

    public int getTimes_read() {
        return this.times_read;
    }

    public int getTimes_read_pass() {
        return this.times_read_pass;
    }

    public int getTimes_spell() {
        return this.times_spell;
    }

    public int getTimes_spell_pass() {
        return this.times_spell_pass;
    }

    public String getWord() {
        return this.word;
    }

    public void setFlag_emphasis(int flag_emphasis) {
        this.flag_emphasis = flag_emphasis;
    }

    public void setFlag_mark(int flag_mark) {
        this.flag_mark = flag_mark;
    }

    public void setFlag_read_pass(int flag_read_pass) {
        this.flag_read_pass = flag_read_pass;
    }

    public void setFlag_spell_pass(int flag_spell_pass) {
        this.flag_spell_pass = flag_spell_pass;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setImg(String img) {
        this.img = img;
    }

    public void setInterpretation(String interpretation) {
        this.interpretation = interpretation;
    }

    public void setLearn_state(int learn_state) {
        this.learn_state = learn_state;
    }

    public void setMp3(String mp3) {
        this.mp3 = mp3;
    }

    public void setMp3_interpretation(String mp3_interpretation) {
        this.mp3_interpretation = mp3_interpretation;
    }

    public void setPhonetic(String phonetic) {
        this.phonetic = phonetic;
    }

    public void setRead_score(int read_score) {
        this.read_score = read_score;
    }

    public void setTimes_learn(int times_learn) {
        this.times_learn = times_learn;
    }

    public void setTimes_read(int times_read) {
        this.times_read = times_read;
    }

    public void setTimes_read_pass(int times_read_pass) {
        this.times_read_pass = times_read_pass;
    }

    public void setTimes_spell(int times_spell) {
        this.times_spell = times_spell;
    }

    public void setTimes_spell_pass(int times_spell_pass) {
        this.times_spell_pass = times_spell_pass;
    }

    public void setWord(String word) {
        this.word = word;
    }
}
