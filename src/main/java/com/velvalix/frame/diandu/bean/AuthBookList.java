/*
 * Carries a response made of a String error code, an error message, a list of device entries and a
 * list of book entries, each modelled by a nested static class. The outer object only stores the
 * list references it is given. The lists are null until set, and changes the caller makes to a
 * list show up here.
 */
package com.velvalix.frame.diandu.bean;

import java.util.List;

public class AuthBookList {

    private String errcode;
    private String errmsg;
    private List<DevlistBean> devlist;
    private List<BooksItem> books;

    public String getErrcode() {
        return errcode;
    }

    public void setErrcode(String errcode) {
        this.errcode = errcode;
    }

    public String getErrmsg() {
        return errmsg;
    }

    public void setErrmsg(String errmsg) {
        this.errmsg = errmsg;
    }

    public List<DevlistBean> getDevlist() {
        return devlist;
    }

    public void setDevlist(List<DevlistBean> devlist) {
        this.devlist = devlist;
    }

    public List<BooksItem> getBooks() {
        return books;
    }

    public void setBooks(List<BooksItem> books) {
        this.books = books;
    }

    /**
     * Each device entry keeps its id, name and creation time as plain Strings; create_time is not
     * parsed into a date.
     */
    public static class DevlistBean {

        private String dev_id;
        private String dev_name;
        private String create_time;

        public String getDev_id() {
            return dev_id;
        }

        public void setDev_id(String dev_id) {
            this.dev_id = dev_id;
        }

        public String getDev_name() {
            return dev_name;
        }

        public void setDev_name(String dev_name) {
            this.dev_name = dev_name;
        }

        public String getCreate_time() {
            return create_time;
        }

        public void setCreate_time(String create_time) {
            this.create_time = create_time;
        }
    }

    /**
     * A book entry pairs a book id with a powertime String, and neither value is checked.
     */
    public static class BooksItem {

        /**
         * The field is named bookid but its accessors are getBook_id and setBook_id. Anything
         * matching by accessor name sees book_id, while anything matching by field name sees
         * bookid.
         */
        private String bookid;
        private String powertime;

        public String getBook_id() {
            return bookid;
        }

        public void setBook_id(String bookid) {
            this.bookid = bookid;
        }

        public String getPowertime() {
            return powertime;
        }

        public void setPowertime(String powertime) {
            this.powertime = powertime;
        }


    }

}
