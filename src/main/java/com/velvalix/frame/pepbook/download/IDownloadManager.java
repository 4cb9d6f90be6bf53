/*
 * Manager contract, generic in the info type that getDownloadInfo returns, with a pluggable
 * real-url getter.
 */
package com.velvalix.frame.pepbook.download;

import com.velvalix.frame.download.callback.RealUrlGeter;

/**
 * 描述: 下载管理的接口
 */
public interface IDownloadManager<T> {

    void downloadBookGroup(String bookId);

    T getDownloadInfo(String downloadId);

    boolean isUnzip(String id);

    void setUrlGet(RealUrlGeter urlGet);


}
