/*
 * Upload listener that adds start, progress, finish-with-file-URL and error-message notifications
 * to FileCallback.
 */
package com.velvalix.frame.download.callback;

public interface UploadCallback extends FileCallback {
    void onError(String error);

    void onStart();

    void onFinish(final String fileUrl);

    void onProgress(final long current, final long max, final float progress);
}
