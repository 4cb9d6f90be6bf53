/*
 * Lifecycle contract that SingleTask and GroupTask fulfil through AbsTask.
 */
package com.velvalix.frame.pepbook.download;

/**
 * 描述: 定义下载任务接口
 */
public interface ITask {


    void pause();

    boolean resume();

    void cancel();

    void start();
}
