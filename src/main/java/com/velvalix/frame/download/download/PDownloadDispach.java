package com.velvalix.frame.download.download;

import com.liulishuo.okdownload.core.dispatcher.DownloadDispatcher;

/**
 * 任务管理
 */
public class PDownloadDispach extends DownloadDispatcher {
}
