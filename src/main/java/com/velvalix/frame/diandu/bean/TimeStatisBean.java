package com.velvalix.frame.diandu.bean;

/**
 * The time statistics of one day (date yyyy-MM-dd, time in seconds).
 */
public class TimeStatisBean {
    private String date;
    /**
     * In seconds; for example, 5400 is an hour and a half.
     */
    private long time;

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }
}
