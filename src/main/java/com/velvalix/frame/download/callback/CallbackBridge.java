/*
 * Adapts okdownload's speed-aware listener to a DownloadCallback: infoReady reports the start
 * offset and total length, progress reports bytes, percentage and speed, and taskEnd turns the end
 * cause into onFinish, onPause or onError. Block- and connection-level events are ignored.
 * cancel() sets a flag that silences only progress reports.
 */
package com.velvalix.frame.download.callback;

import com.liulishuo.okdownload.DownloadTask;
import com.liulishuo.okdownload.SpeedCalculator;
import com.liulishuo.okdownload.core.breakpoint.BlockInfo;
import com.liulishuo.okdownload.core.breakpoint.BreakpointInfo;
import com.liulishuo.okdownload.core.cause.EndCause;
import com.liulishuo.okdownload.core.listener.DownloadListener4WithSpeed;
import com.liulishuo.okdownload.core.listener.assist.Listener4SpeedAssistExtend;
import com.velvalix.frame.download.Utils;
import com.velvalix.frame.download.data.DownloadData;

import java.util.List;
import java.util.Map;

/**
 * 下载监听的桥，把okdownload的回调转给DownloadCallback
 */

public class CallbackBridge extends DownloadListener4WithSpeed {
    private DownloadCallback callback;
    /**
     * Kept from infoReady because progress events carry only the current offset.
     */
    private long totalLength;
    private DownloadData data;
    private boolean isCancel;
    public CallbackBridge(DownloadData data, DownloadCallback callback) {
        this.callback = callback;
        this.data = data;
    }

    @Override
    public void blockEnd(DownloadTask task, int blockIndex, BlockInfo blockInfo, SpeedCalculator blockSpeed) {

    }

    public void cancel() {
        isCancel = true;
    }

    @Override
    public void connectEnd(DownloadTask task, int blockIndex, int responseCode, Map<String, List<String>> responseHeaderFields) {

    }

    @Override
    public void connectStart(DownloadTask task, int blockIndex, Map<String, List<String>> requestHeaderFields) {

    }

    @Override
    public void infoReady(DownloadTask task, BreakpointInfo info, boolean fromBreakpoint, Listener4SpeedAssistExtend.Listener4SpeedModel model) {
        if (callback != null && info != null) {
            long currentOffset = info.getTotalOffset();
            totalLength = info.getTotalLength();
            // Fraction of bytes already present, e.g. 250 of 1000 bytes gives 0.25; a zero total
            // length yields NaN or Infinity from the float division instead of an exception.
            callback.onStart(currentOffset, totalLength, currentOffset / (float) totalLength);
        }
    }

    @Override
    public void progress(final DownloadTask task, long currentOffset, SpeedCalculator taskSpeed) {
        if (callback != null && !isCancel) {
            callback.onProgress(currentOffset, totalLength, Utils.getPercentage(currentOffset, totalLength), taskSpeed.speed());
        }
    }

    @Override
    public void progressBlock(DownloadTask task, int blockIndex, long currentBlockOffset, SpeedCalculator blockSpeed) {

    }

    @Override
    public void taskEnd(DownloadTask task, EndCause cause, Exception realCause, SpeedCalculator taskSpeed) {
        if (callback != null) {
            task.setTag(null);

            // COMPLETED means finished; CANCELED, including cancels from pause and innerCancel, is
            // reported as a pause; every other cause is an error.
            if(EndCause.COMPLETED == cause){
                callback.onFinish(task.getFile());
            }else if(EndCause.CANCELED == cause){
                callback.onPause();
            }else{
                // 出错时先取消任务
                task.cancel();
                if(EndCause.SAME_TASK_BUSY == cause){
                    callback.onError("onErrorSAME_TASK_BUSY");
                }else{
                    // Cause name and exception message are appended with no separator, so ERROR
                    // with message "timeout" becomes "caseERRORtimeout".
                    StringBuilder sb = new StringBuilder("case");
                    if(null != cause){
                        sb.append(cause.toString());
                    }
                    if (null != realCause){
                        sb.append(realCause.getMessage());
                    }
                    callback.onError(sb.toString());
                }
            }
        }
    }

    @Override
    public void taskStart(DownloadTask task) {

    }

}
