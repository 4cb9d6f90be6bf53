/*
 * Wraps a catalogue response: an int error code, a message, the list of Catalog entries, a
 * hasChild flag and the book id. Each accessor reads or writes one field directly. catalogList
 * stays null until setCatalogList runs, and it is shared with whoever supplied it.
 */
package com.velvalix.frame.diandu.bean;

import java.util.List;

public class CataLogBean {
    //返回码:0表示正常，其他错误
    private int errcode;
    //错误信息
    private String errmsg;
    //目录列表
    private List<Catalog> catalogList;
    //是否有后台目录(true为有，false为无）
    private boolean hasChild;
    //书的id
    private String bookID;

    public String getBookID() {
        return bookID;
    }

    public void setBookID(String bookID) {
        this.bookID = bookID;
    }

    public void setHasChild(boolean hasChild) {
        this.hasChild = hasChild;
    }

    public boolean isHasChild() {
        return hasChild;
    }

    public List<Catalog> getCatalogList() {
        return catalogList;
    }

    public void setCatalogList(List<Catalog> catalogList) {
        this.catalogList = catalogList;
    }

    public void setErrcode(int errcode) {
        this.errcode = errcode;
    }

    public void setErrmsg(String errmsg) {
        this.errmsg = errmsg;
    }

    public int getErrcode() {
        return errcode;
    }

    public String getErrmsg() {
        return errmsg;
    }
}
