/*
 * Describes one file to download. Its main job is createData, which copies these fields into a
 * DownloadData request for the download engine. calcTotal does nothing here, so totalSize stays
 * whatever setTotalSize stored.
 */
package com.velvalix.frame.pepbook.download;

import android.text.TextUtils;

import com.velvalix.frame.download.data.DownloadData;
import com.velvalix.frame.pepbook.PathConfig;

/**
 * 描述: 下载参数类
 */
public class DownloadInfo extends AbsDownloadInfo {

    public DownloadInfo(String downloadId) {
        super(downloadId);
    }


    public DownloadInfo(String downloadId, String url, String name, String dirPath) {
        super(downloadId, url, name, dirPath);
    }

    public DownloadInfo(String downloadId, String url, String name, String dirPath, int mode) {
        super(downloadId, url, name, dirPath, mode);
    }

    public DownloadData createData() {
        DownloadData data=new DownloadData();
        // A null or empty dirPath falls back to the shared download path from PathConfig, and the
        // field itself is left unchanged.
        data.setPath(TextUtils.isEmpty(dirPath) ?PathConfig.getInstance().getDownloadPath():dirPath);
        data.setUrl(url);
        data.setId(downloadId);
        data.setName(name);
        data.setChildTaskCount(4);
        data.setType(mode == D_DIRECT ? 0 : 3);
        return data;
    }

    @Override
    public void calcTotal() {

    }
}
