/*
 * Reports download events with a progress value, and errors with a message.
 */
package com.velvalix.frame.diandu.listener;

public interface PRSoLoadListener {

    void onDownloadEvent(int code, int progress);

    void onError(int code, String msg);
}
