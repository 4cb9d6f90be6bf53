/*
 * Describes a group of DownloadInfo children whose sizes are summed into this object's totalSize.
 */
package com.velvalix.frame.pepbook.download;

import java.util.List;

public class GroupDownloadInfo extends AbsDownloadInfo {

    private List<DownloadInfo> downloadInfos;

    public GroupDownloadInfo(String downloadId) {
        super(downloadId);
    }

    @Override
    public void calcTotal() {
        // Runs only while totalSize is 0, so children of 100 and 250 give 350 once and later
        // calls, including setDownloadInfos, return early. A null list or null entries are
        // skipped.
        if(totalSize == 0){
            if(downloadInfos != null){
                for(AbsDownloadInfo downloadInfo : downloadInfos){
                    if(downloadInfo != null){
                        downloadInfo.calcTotal();
                        totalSize += downloadInfo.getTotalSize();
                    }
                }
            }
        }
    }

    public List<DownloadInfo> getDownloadInfos() {
        return downloadInfos;
    }

    public void setDownloadInfos(List<DownloadInfo> downloadInfos) {
        this.downloadInfos = downloadInfos;
        calcTotal();
    }
}
