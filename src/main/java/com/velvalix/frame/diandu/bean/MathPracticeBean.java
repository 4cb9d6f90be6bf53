/*
 * Top of a two-level structure: a book id with its MathPractice chapters, each of which holds
 * PracticeInfo entries. The practices list is null until set.
 */
package com.velvalix.frame.diandu.bean;

import java.util.List;

public class MathPracticeBean {

    private String book_id;
    private List<MathPractice> practices;

    public String getBook_id() {
        return book_id;
    }

    public void setBook_id(String book_id) {
        this.book_id = book_id;
    }

    public List<MathPractice> getPractices() {
        return practices;
    }

    public void setPractices(List<MathPractice> practices) {
        this.practices = practices;
    }

}
