/*
 * Splits the evaluation screen in two: the View owns widgets and receives its Presenter through
 * ValueCallback, while the Presenter plays, records and stops per sentence index and must be
 * released; EvaluateActivityHD is the View.
 */
package com.velvalix.frame.diandu.evaluate;

import android.content.Context;

import com.velvalix.frame.diandu.bean.EvaluateSentence;
import com.velvalix.frame.diandu.view.ValueCallback;

import java.util.List;

public interface EvaluateContract {
    interface View extends ValueCallback<Presenter> {

        Context getContext();

        void setCanScroll(boolean canScroll);

        void updateSentences(List<EvaluateSentence> sentences,int currentIndex);

        void setShareEnabled(boolean enabled);
    }

    interface Presenter {

        void start();
        void startRecording(List<EvaluateSentence> sentences,int index);
        void playSentence(List<EvaluateSentence> sentences,int index);
        void stopRecording(List<EvaluateSentence> sentences,int index);
        void release();
    }
}
