/*
 * Holds the mutable description of one download (id, url, file name, target directory, total size,
 * progress, state, type and mode) and implements every IDownloadInfo accessor as a plain field
 * read or write. calcTotal is left to subclasses: DownloadInfo turns these fields into a
 * DownloadData request, and GroupDownloadInfo sums its children into totalSize. No setter checks
 * its argument, so state and progress accept any int.
 */
package com.velvalix.frame.pepbook.download;

public abstract class AbsDownloadInfo implements IDownloadInfo {

    /**
     * Mode values. mode starts at D_DIRECT unless a constructor passes one, and
     * DownloadInfo.createData maps D_DIRECT to data type 0 and any other mode to 3. These fields
     * are not final, so reassigning them changes that comparison for every instance.
     */
    public static int D_DIRECT = 1;
    public static int D_302 = 2;

    protected String downloadId;
    /**
     * Starts at 0, the value of State_NULL, until setDownloadState runs.
     */
    protected int state;
    protected String url;
    protected String name;
    /**
     * Stays 0 until set; GroupDownloadInfo.calcTotal treats 0 as not yet summed.
     */
    protected long totalSize;
    protected String dirPath;
    protected int progress;
    private int type;
    protected int mode = D_DIRECT;

    public AbsDownloadInfo(String downloadId) {
        this.downloadId = downloadId;
    }

    public AbsDownloadInfo(String downloadId, String url, String name, String dirPath) {
        this.downloadId = downloadId;
        this.url = url;
        this.name = name;
        this.dirPath = dirPath;
    }

    public AbsDownloadInfo(String downloadId, String url, String name, String dirPath, int mode) {
        this.downloadId = downloadId;
        this.url = url;
        this.name = name;
        this.dirPath = dirPath;
        this.mode = mode;
    }

    @Override
    public String getDirPath() {
        return dirPath;
    }

    @Override
    public String getDownloadId() {
        return downloadId;
    }

    @Override
    public int getDownloadState() {
        return state;
    }

    @Override
    public int getMode() {
        return mode;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public int getProgress() {
        return this.progress;
    }

    @Override
    public long getTotalSize() {
        return totalSize;
    }

    @Override
    public int getType() {
        return type;
    }

    @Override
    public String getUrl() {
        return url;
    }

    @Override
    public void setDirPath(String path) {
        this.dirPath = path;
    }

    @Override
    public void setDownloadId(String id) {
        this.downloadId = id;
    }

    @Override
    public void setDownloadState(int state) {
        this.state = state;
    }

    @Override
    public void setMode(int mode) {
        this.mode = mode;
    }

    @Override
    public void setName(String name) {
        this.name = name;
    }

    @Override
    public void setProgress(int progress) {
        this.progress = progress;
    }

    @Override
    public void setTotalSize(long totalSize) {
        this.totalSize = totalSize;
    }

    @Override
    public void setType(int type) {
        this.type = type;
    }

    @Override
    public void setUrl(String url) {
        this.url = url;
    }
}
