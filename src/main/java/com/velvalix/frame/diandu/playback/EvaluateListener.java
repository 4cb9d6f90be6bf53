package com.velvalix.frame.diandu.playback;

import com.velvalix.frame.diandu.bean.EvaluateSentence;

/**
 * Separate from the listener package type of the same name, which is passed in through
 * setCallback.
 */
public interface EvaluateListener {
    void onBegin();

    void onEnd();

    void setCallback(com.velvalix.frame.diandu.listener.EvaluateListener callback);

    void onResult2(EvaluateSentence evaluateSentence, int total);



}
