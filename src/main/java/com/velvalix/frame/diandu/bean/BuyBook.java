/*
 * Pairs a book id with a powertime String. Both are null until their setters run and are never
 * checked or parsed here.
 */
package com.velvalix.frame.diandu.bean;

public class BuyBook {
    private String bookid;
    private String powertime;

    public void setBookid(String bookid) {
        this.bookid = bookid;
    }

    public void setPowertime(String powertime) {
        this.powertime = powertime;
    }

    public String getBookid() {
        return bookid;
    }

    public String getPowertime() {
        return powertime;
    }
}
