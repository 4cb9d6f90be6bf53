/*
 * Holds command-name constants and one flat command record whose public fields are read and
 * written directly, with no accessors or checks. Nested types carry word entries (words),
 * button-like entries (Menu) and a text set (Back), and wordsGather links to the WordsGather book
 * tree.
 */
package com.velvalix.frame.diandu.webview.bean;

import java.util.List;

public class Cmd {

    /**
     * These values are case-sensitive literals, and their styles differ: "wordwrite" and
     * "wordlisten" are all lower case while others use camel case or underscores, so any match
     * must copy the spelling exactly.
     */
    public static final String CMD_XF_SYN_STOP = "xfSynthesizeStop";
    public static final String CMD_MSG_UPLOAD = "recordEvent";
    public static final String CMD_START_EDIT = "startEdit";
    public static final String CMD_SELECT_VERSION = "enVersion";
    public static final String CMD_WORD_WRITE = "wordwrite";
    public static final String CMD_WORD_EDIT_CANCEL = "cancelEdit";
    public static final String CMD_WORD_LISTEN = "wordlisten";
    public static final String WORD_PRACTICE = "enter_studyWord";

    public static final String WORD_TOGGLE_ALTERNATE = "toggle_book_alternate";
    public static final String NEW_LISTEN_WORD = "playWord";

    public static final String CMD_CLOSE_VIEW = "closeview";

    public String command;
    public String version;
    public String message;
    public int index;
    public String action;
    public String type;
    public String url;
    public String mode;
    public int keeplight;
    public String template;
    public float template_ratio;
    public String en_version;
    public String xueke;
    public String duration;

    /**
     * volume is the only field given a start value, 1. template_ratio, alpha and the ints start at
     * 0, and the strings start at null until set.
     */
    public float volume = 1.f;

    public String catalog_id;
    public WordsGather wordsGather;

    public List<words> wordList;
    public String book_id;
    /**
     * book_id and bookid are separate fields, so a value stored in one is not seen through the
     * other.
     */
    public String bookid;

    public String which;
    public String port;
    public String icon;

    public String name;

    public String title;

    public String view_name;
    public int lighteness;
    public String content;
    public float alpha;

    public String id;

    public String company;

    public String subtitle;
    public String[] message_name;
    public String region_name;
    public int width;
    public int height;

    public static class Back {
        public String text;
        public String title;
        public String confirm;
        public String cancel;


    }

    public static class words {
        public String word;
        public String spell;
        public String phoneticize;
    }

    public static class Menu {

        public String backgroundcolor;
        public String foregroundcolor;
        public String name;
        public String action;
        public boolean strokeStyle;
        public String image;
        /**
         * id starts as a non-null string, so reading it before any assignment does not give null,
         * unlike the other Menu fields.
         */
        public String id = "";
    }

}
