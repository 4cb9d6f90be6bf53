package com.velvalix.frame.pepbook;

/**
 * Download and unzip events, reported by SingleTask and GroupTask with the download id.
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

    /**
     * Only the download is done at this point; archive work reports through onUnzipStart and
     * onUnzipFinish.
     */
    void onDownloadFinish(String id);

    void onDownloadError(String id, String error);

    void onDownloadWait(String id);

    void onUnzipStart(String id);

    void onUnzipFinish(String id);

    /**
     * Returning true skips the unzip: the archive is left as is and unzip still counts as finished.
     */
    boolean canInterceptZip(String id, String zipPath, String targetDir);
}
