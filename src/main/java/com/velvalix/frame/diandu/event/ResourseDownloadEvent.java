/*
 * Holds a page number, an int state and a tip string, all set once in the constructor and read
 * only through getters. ResourceDownloadThread posts states 0 to 4.
 */
package com.velvalix.frame.diandu.event;

public class ResourseDownloadEvent {
    private int pageNum;
    private int state;
    private String tip;

    public ResourseDownloadEvent(int pageNum,int state,String tip){
        this.pageNum=pageNum;
        this.state=state;
        this.tip=tip;
    }

    public int getPageNum() {
        return pageNum;
    }

    public int getState() {
        return state;
    }

    public String getTip() {
        return tip;
    }
}
