/*
 * Handler contract for start, progress, pause, cancel, error and teardown events, with int sizes
 * and progress.
 */
package com.velvalix.frame.download.callback;

public interface IDownloadHandler {
    void onStart(int totalSize, int currentSize, String speed, boolean result);
    void onCancel();
    void pause();
    void onProgress(int progress);
    void error(String msg);
    void destory();
}
