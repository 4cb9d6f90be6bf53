package com.velvalix.frame.diandu.playback;

import com.velvalix.frame.diandu.bean.EvaluateSentence;

/**
 * Evaluates one sentence at a time; results go to the listener package's EvaluateListener, which is
 * passed in through setCallback.
 */
public interface SentenceEvaluator {
    void stopEvaluate();

    void release();

    /**
     * Set the callback before startEvaluate, since results are delivered only through it.
     */
    void setCallback(com.velvalix.frame.diandu.listener.EvaluateListener callback);

    void startEvaluate(EvaluateSentence evaluateSentence, int position);



}
