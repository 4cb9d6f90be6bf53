/*
 * Carries a String error code, a message, a list of DeviceInfo entries and a list of BuyBook
 * entries. Setters store the given references directly and getters return them, so the lists are
 * null until set and stay shared with the caller.
 */
package com.velvalix.frame.diandu.bean;

import java.util.List;

public class DevAndBooks {

    private String errcode;
    private String errmsg;
    private List<DeviceInfo> devlist;
    private List<BuyBook> books;

    public void setErrcode(String errcode) {
        this.errcode = errcode;
    }

    public void setErrmsg(String errmsg) {
        this.errmsg = errmsg;
    }

    public void setDevlist(List<DeviceInfo> devlist) {
        this.devlist = devlist;
    }

    public void setBooks(List<BuyBook> books) {
        this.books = books;
    }

    public String getErrcode() {
        return errcode;
    }

    public String getErrmsg() {
        return errmsg;
    }

    public List<DeviceInfo> getDevlist() {
        return devlist;
    }

    public List<BuyBook> getBooks() {
        return books;
    }
}
