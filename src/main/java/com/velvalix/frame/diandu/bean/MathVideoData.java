/*
 * Holds a book identifier with its list of MathVideoBean entries; both are read and replaced whole
 * through plain getters and setters.
 */
package com.velvalix.frame.diandu.bean;

import java.util.List;

public class MathVideoData {
   private  List<MathVideoBean> book;
    private String book_id;

    public List<MathVideoBean> getBook() {
        return book;
    }

    public String getBook_id() {
        return book_id;
    }

    public void setBook(List<MathVideoBean> book) {
        this.book = book;
    }

    public void setBook_id(String book_id) {
        this.book_id = book_id;
    }
}
