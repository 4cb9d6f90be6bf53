/*
 * Breakpoint store for okdownload in which every method ignores its arguments and answers with a
 * fixed value. The task callbacks do nothing, lookups and creation return null, flag queries and
 * update return false, and findOrCreateId returns 0. Nothing is kept between calls, so no
 * breakpoint data survives from onTaskStart through onSyncToFilesystemSuccess to onTaskEnd.
 */
package com.velvalix.frame.download.download;

import com.liulishuo.okdownload.DownloadTask;
import com.liulishuo.okdownload.core.breakpoint.BreakpointInfo;
import com.liulishuo.okdownload.core.breakpoint.DownloadStore;
import com.liulishuo.okdownload.core.cause.EndCause;

/**
 * 保存断点信息
 */
public class PDownloadStore implements DownloadStore {
    @Override
    public void onTaskStart(int id) {

    }

    @Override
    public void onSyncToFilesystemSuccess(BreakpointInfo info, int blockIndex, long increaseBytes) {

    }

    @Override
    public void onTaskEnd(int id, EndCause cause, Exception realCause) {

    }

    /**
     * Every task gets id 0, so distinct tasks share one id.
     */
    @Override
    public int findOrCreateId(DownloadTask task) {
        return 0;
    }

    @Override
    public BreakpointInfo get(int id) {
        return null;
    }

    @Override
    public BreakpointInfo getAfterCompleted(int id) {
        return null;
    }

    /**
     * Returning false reports that the store is not memory-only.
     */
    @Override
    public boolean isOnlyMemoryCache() {
        return false;
    }

    @Override
    public String getResponseFilename(String url) {
        return null;
    }

    @Override
    public boolean markFileDirty(int id) {
        return false;
    }

    @Override
    public boolean markFileClear(int id) {
        return false;
    }

    @Override
    public boolean isFileDirty(int id) {
        return false;
    }

    @Override
    public BreakpointInfo createAndInsert(DownloadTask task) {
        return null;
    }

    /**
     * Every update is reported as not applied.
     */
    @Override
    public boolean update(BreakpointInfo info) {
        return false;
    }

    @Override
    public void remove(int id) {

    }

    @Override
    public BreakpointInfo findAnotherInfoFromCompare(DownloadTask task, BreakpointInfo ignoreCompareInfo) {
        return null;
    }
}
