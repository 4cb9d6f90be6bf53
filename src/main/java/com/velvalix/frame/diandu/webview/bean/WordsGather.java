/*
 * Groups a book name with its list of UnitOfWords, forming the top of a book → unit → word tree
 * that Cmd.wordsGather can hold.
 */
package com.velvalix.frame.diandu.webview.bean;

import java.util.List;

public class WordsGather {

    private String book_name;
    private List<UnitOfWords> units;

    public String getBook_name() {
        return book_name;
    }

    public List<UnitOfWords> getUnits() {
        return units;
    }

    public void setBook_name(String book_name) {
        this.book_name = book_name;
    }

    public void setUnits(List<UnitOfWords> units) {
        this.units = units;
    }
}
