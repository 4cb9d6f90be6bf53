package com.velvalix.frame.download.download;

import com.liulishuo.okdownload.core.download.DownloadStrategy;

/**
 * 下载策略
 */
public class PDownloadStrategy extends DownloadStrategy {
}
