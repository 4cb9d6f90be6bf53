/*
 * Carries the progress and status of one download, identified by key. It can be built from
 * explicit values or from a BookList.TextbooksBean, whose book_id becomes the key. It can also be
 * built from an AbsDownloadInfo, whose id, total size, progress and state code are copied over,
 * with the state renumbered. Every field has a plain getter and setter, and most fields are also
 * public.
 */
package com.velvalix.frame.diandu.bean;

import com.velvalix.frame.pepbook.download.AbsDownloadInfo;

public class PRDownloadInfo {
    public long total;
    public long current;
    public int progress;
    public float speed;
    /**
     * Defaults to 0, the same value that downloader code 0 maps to.
     */
    public int state = 0;
    public String key;
    public String name;
    public String url;
    public String filePath;
    public long startTime;
    private BookList.TextbooksBean item;
    private String msg;

    public PRDownloadInfo(String key) {
        this.key = key;
    }

    public PRDownloadInfo(String key, int state, String msg) {
        this.key = key;
        this.state = state;
        this.msg = msg;
    }

    public PRDownloadInfo(String key, int progress, int state, String msg, BookList.TextbooksBean item) {
        this.key = key;
        this.progress = progress;
        this.state = state;
        this.item = item;
        this.msg = msg;
    }

    /**
     * item must be non-null, since its book_id is read at once; progress, total and msg keep their
     * defaults.
     */
    public PRDownloadInfo(BookList.TextbooksBean item, int state) {
        this.key = item.book_id;
        this.item = item;
        this.state = state;
    }

    /**
     * Only key, total, progress and state are filled; current, speed, url, filePath, name, item
     * and msg keep their defaults.
     */
    public PRDownloadInfo(AbsDownloadInfo info) {
        key = info.getDownloadId();
        total = info.getTotalSize();
        progress = info.getProgress();
        // maps the downloader's state codes onto this class's states
        switch (info.getDownloadState()) {
            // Any code with no case, such as 3, leaves state at its initial 0, exactly as code 0
            // does.
            case 0:
                this.state = 0;
                break;
            // Downloader codes 1 and 4 both map to state 1.
            case 1:
            case 4:
                this.state = 1;
                break;
            case 2:
                this.state = 2;
                break;
            case 5:
                this.state = 5;
                break;
            // From here the numbers shift: code 6 becomes 3 and code 7 becomes 4, while code 5
            // above keeps 5.
            case 6:
                this.state = 3;
                break;
            case 7:
                this.state = 4;
                break;
        }
    }

    public long getCurrent() {
        return current;
    }

    public String getFilePath() {
        return filePath;
    }

    public BookList.TextbooksBean getItem() {
        return item;
    }

    public String getKey() {
        return key;
    }

    public String getMsg() {
        return msg;
    }

    public String getName() {
        return name;
    }

    public int getProgress() {
        return progress;
    }

    public float getSpeed() {
        return speed;
    }

    public long getStartTime() {
        return startTime;
    }

    public int getState() {
        return state;
    }

    public long getTotal() {
        return total;
    }

    public String getUrl() {
        return url;
    }

    public void setCurrent(long current) {
        this.current = current;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public void setItem(BookList.TextbooksBean item) {
        this.item = item;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }

    public void setSpeed(float speed) {
        this.speed = speed;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public void setState(int state) {
        this.state = state;
    }

    public void setTotal(long total) {
        this.total = total;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
