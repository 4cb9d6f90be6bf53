/*
 * Holds one catalog's word-practice payload: catalog and book strings, three int counts, an
 * errcode and errmsg pair, the list of WordPracticeBean words, read and spell record lists, and a
 * Halfway_datas block with saved indices. The outer fields use plain getters and setters with no
 * checks. The three nested record classes are inner, not static, so each instance is tied to an
 * enclosing WordPracticeData.
 */
package com.velvalix.frame.diandu.bean;

import java.io.Serializable;
import java.util.List;

public class WordPracticeData implements Serializable {
    private String book_edition;
    private String catalog_id;
    private String catalog_name;
    private int count_emphasis;
    private int count_not_emphasis;
    /**
     * Stored as given, and nothing here keeps count_total equal to count_emphasis plus
     * count_not_emphasis or to the size of words.
     */
    private int count_total;
    private int errcode;
    private String errmsg;
    private Halfway_datas halfway_datas;
    private List<Read_datas> read_datas;
    private List<Spell_datas> spell_datas;
    private List<WordPracticeBean> words;

    /**
     * Non-static, so creating one needs a WordPracticeData instance, and serializing it also
     * writes that enclosing object. Its index fields are public as well as reachable through
     * getters and setters.
     */
    public class Halfway_datas implements Serializable {
        public int learn_index;
        /**
         * Typed with Readdata, not the Read_datas class declared below, and likewise spell_datas
         * uses Spelldata rather than Spell_datas.
         */
        private List<Readdata> read_datas;
        public int read_index;
        private List<Spelldata> spell_datas;
        public int spell_index;

        public int getLearn_index() {
            return this.learn_index;
        }

        public List<Readdata> getRead_datas() {
            return this.read_datas;
        }

        public int getRead_index() {
            return this.read_index;
        }

        public List<Spelldata> getSpell_datas() {
            return this.spell_datas;
        }

        public int getSpell_index() {
            return this.spell_index;
        }

        public void setLearn_index(int learn_index) {
            this.learn_index = learn_index;
        }

        public void setRead_datas(List<Readdata> read_datas) {
            this.read_datas = read_datas;
        }

        public void setRead_index(int read_index) {
            this.read_index = read_index;
        }

        public void setSpell_datas(List<Spelldata> spell_datas) {
            this.spell_datas = spell_datas;
        }

        public void setSpell_index(int spell_index) {
            this.spell_index = spell_index;
        }
    }

    /**
     * Fields are package-private with no accessors, so only code in this package can read or set
     * them directly.
     */
    public class Read_datas implements Serializable {
        int read_index;
        int score;
        String word_id;
    }

    /**
     * Same access as Read_datas: package-private fields, no methods, and an enclosing
     * WordPracticeData instance needed to create one.
     */
    public class Spell_datas implements Serializable {
        int flag;
        int spell_index;
        String word_id;
        String word_user;
    }

    public String getBook_edition() {
        return this.book_edition;
    }

    public String getCatalog_id() {
        return this.catalog_id;
    }

    public String getCatalog_name() {
        return this.catalog_name;
    }

    public int getCount_emphasis() {
        return this.count_emphasis;
    }

    public int getCount_not_emphasis() {
        return this.count_not_emphasis;
    }

    public int getCount_total() {
        return this.count_total;
    }

    public int getErrcode() {
        return this.errcode;
    }

    public String getErrmsg() {
        return this.errmsg;
    }

    /**
     * Returns null until setHalfway_datas stores a block.
     */
    public Halfway_datas getHalfway_datas() {
        return this.halfway_datas;
    }

    public List<Read_datas> getRead_datas() {
        return this.read_datas;
    }

    public List<Spell_datas> getSpell_datas() {
        return this.spell_datas;
    }

    public List<WordPracticeBean> getWords() {
        return this.words;
    }

    public void setBook_edition(String book_edition) {
        this.book_edition = book_edition;
    }

    public void setCatalog_id(String catalog_id) {
        this.catalog_id = catalog_id;
    }

    public void setCatalog_name(String catalog_name) {
        this.catalog_name = catalog_name;
    }

    public void setCount_emphasis(int count_emphasis) {
        this.count_emphasis = count_emphasis;
    }

    public void setCount_not_emphasis(int count_not_emphasis) {
        this.count_not_emphasis = count_not_emphasis;
    }

    public void setCount_total(int count_total) {
        this.count_total = count_total;
    }

    public void setErrcode(int errcode) {
        this.errcode = errcode;
    }

    public void setErrmsg(String errmsg) {
        this.errmsg = errmsg;
    }

    public void setHalfway_datas(Halfway_datas halfway_datas) {
        this.halfway_datas = halfway_datas;
    }

    public void setRead_datas(List<Read_datas> read_datas) {
        this.read_datas = read_datas;
    }

    public void setSpell_datas(List<Spell_datas> spell_datas) {
        this.spell_datas = spell_datas;
    }

    public void setWords(List<WordPracticeBean> words) {
        this.words = words;
    }
}
