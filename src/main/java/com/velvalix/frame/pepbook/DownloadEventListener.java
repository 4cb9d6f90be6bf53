package com.velvalix.frame.pepbook;

/**
 * 下载与解压事件, reported by SingleTask and GroupTask with the download id.
 */
public interface DownloadEventListener {

    /**
     * progress is currentSize / totalSize as a ratio (NaN while the size is unknown).
     */
    void onDownloadStart(String id, long currentSize, long totalSize, float progress);

    /**
     * progress is a percentage 0..100; speed is the speed text of the download engine.
     */
    void onDownloadProgress(String id, float progress, String speed);

    void onDownloadFinish(String id);

    void onDownloadError(String id, String error);

    void onDownloadWait(String id);

    void onUnzipStart(String id);

    void onUnzipFinish(String id);

    /**
     * 返回true时不解压, the archive is left as is and unzip still counts as finished.
     */
    boolean canInterceptZip(String id, String zipPath, String targetDir);
}
