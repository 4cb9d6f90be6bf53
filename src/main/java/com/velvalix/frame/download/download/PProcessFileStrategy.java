package com.velvalix.frame.download.download;

import com.liulishuo.okdownload.core.file.ProcessFileStrategy;

/**
 * 处理文件策略
 */
public class PProcessFileStrategy extends ProcessFileStrategy {
}
