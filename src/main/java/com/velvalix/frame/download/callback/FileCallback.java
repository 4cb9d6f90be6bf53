/*
 * Empty marker interface that DownloadCallback extends.
 */
package com.velvalix.frame.download.callback;

public interface FileCallback {
}
