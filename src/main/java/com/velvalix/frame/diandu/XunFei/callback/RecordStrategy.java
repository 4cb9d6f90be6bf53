/*
 * Declares one record-and-evaluate session: start with reference text, optionally with an output
 * path or file and a listener, then stop, then either cancel or parse the returned data.
 * RecordButton calls stopEvaluate on every release before choosing cancelEvaluate or parseResult.
 */
package com.velvalix.frame.diandu.XunFei.callback;

import com.iflytek.cloud.EvaluatorListener;

import java.io.File;

/**
 * @desc 评测策略接口
 */
public interface RecordStrategy {
    /**
     * 开始录音评测
     */
    void startEvaluate(String text);

    /**
     * 结束录音，开始评测
     */
    void stopEvaluate();

    /**
     * 录音取消
     */
    void cancelEvaluate();

    void startEvaluate(String text, String path);

    void startEvaluate(String text, String path, EvaluatorListener evaluatorListener);

    void startEvaluate(String text, EvaluatorListener evaluatorListener);

    void startEvaluate(String text, File file, EvaluatorListener evaluatorListener);

    /**
     * 解析评测接口返回的数据
     */
    void parseResult();
}
