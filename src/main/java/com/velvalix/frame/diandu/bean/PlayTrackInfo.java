/*
 * Records one session for a book: its id, open and close times as strings, a page number, and a
 * list of TracksData. The list lives in a field named sentences, but its accessors are getTracks
 * and setTracks, so code reading fields by name sees sentences rather than tracks.
 */
package com.velvalix.frame.diandu.bean;

import java.util.List;

public class PlayTrackInfo {
    private String book_id;
    private String openTime;
    private String closeTime;
    private int pageNum;
    private List<TracksData> sentences;

    public String getBook_id() {
        return book_id;
    }

    public String getCloseTime() {
        return closeTime;
    }

    public String getOpenTime() {
        return openTime;
    }

    public int getPageNum() {
        return pageNum;
    }

    public List<TracksData> getTracks() {
        return sentences;
    }

    public void setBook_id(String book_id) {
        this.book_id = book_id;
    }

    public void setCloseTime(String closeTime) {
        this.closeTime = closeTime;
    }

    public void setOpenTime(String openTime) {
        this.openTime = openTime;
    }

    public void setPageNum(int pageNum) {
        this.pageNum = pageNum;
    }

    public void setTracks(List<TracksData> sentences) {
        this.sentences = sentences;
    }
}
