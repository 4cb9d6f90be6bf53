/*
 * Package-private hooks for progress and errors, which UnzipTask passes to ZipExtractor.
 */
package com.velvalix.frame.pepbook.unzip;

interface UnzipListener {

    void onProgress(int progress);

    void onError(String msg);
}
