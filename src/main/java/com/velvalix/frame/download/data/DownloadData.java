package com.velvalix.frame.download.data;

/**
 * One download: url, target folder (path) and file name, keyed by id.
 */
public class DownloadData {
    private String id;
    private String url;
    private String path;
    private String name;
    /**
     * Whether callbacks go to the main thread; nothing sets it, so they run on the download thread.
     */
    private boolean isMain;
    private int childTaskCount;
    private int type;

    /**
     * Every field starts unset; fill them through the setters.
     */
    public DownloadData() {
    }

    /**
     * The id is not part of this constructor; set it with setId.
     */
    public DownloadData(String url, String path, String name) {
        this.url = url;
        this.path = path;
        this.name = name;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isMain() {
        return isMain;
    }

    public void setChildTaskCount(int childTaskCount) {
        this.childTaskCount = childTaskCount;
    }

    public void setType(int type) {
        this.type = type;
    }
}
