package com.velvalix.frame.download.download;

import com.liulishuo.okdownload.core.dispatcher.CallbackDispatcher;

/**
 * 任务执行结果回调
 */
public class PCallBackDispach extends CallbackDispatcher {
}
