package com.velvalix.frame.diandu.bean;

/**
 * The reading time of one book on one day (date yyyy-MM-dd, duration in seconds).
 */
public class ReadTimeBean {
    private String date;
    private String book_id;
    /**
     * In seconds; for example, 150 is 2 minutes 30 seconds.
     */
    private long duration;

    public String getDate() {
        return date;
    }

    public String getBook_id() {
        return book_id;
    }

    public long getDuration() {
        return duration;
    }
}
