/*
 * Download events a client receives; CallbackBridge feeds onStart, onProgress, onFinish, onError
 * and onPause from okdownload.
 */
package com.velvalix.frame.download.callback;

import java.io.File;

public interface DownloadCallback extends FileCallback {
    void onStart(long currentOffset, long allSize, float progress);

    void onProgress(long currentOffset, long allSize, float progress, String speed);

    void onFinish(File file);

    void onError(String message);

    void onPause();

    void onCancel();

    void onWait();
}
