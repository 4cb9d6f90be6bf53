/*
 * Runs pronunciation scoring for one sentence at a time through XFEvaluate and reports the outcome
 * to the listener given to setCallback. startEvaluate picks the text to score, names a cache audio
 * file after the channel and sentence id, and hands a new SentenceEvaluatorListener to the engine.
 * That listener updates the sentence's testing, finished, score and word-result fields. It
 * forwards results, volume and errors to the view callback, along with the position saved by
 * startEvaluate. UiResultHandler, the engine's other result hook, only logs, and release destroys
 * the engine, so it must come last.
 */
package com.velvalix.frame.diandu.playback;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.iflytek.cloud.EvaluatorListener;
import com.iflytek.cloud.EvaluatorResult;
import com.iflytek.cloud.SpeechError;
import com.iflytek.ise.result.Result;
import com.iflytek.ise.result.entity.Word;
import com.iflytek.ise.result.xml.XmlResultParser;
import com.velvalix.frame.diandu.R;
import com.velvalix.frame.diandu.XunFei.XFEvaluate;
import com.velvalix.frame.diandu.XunFei.callback.EvaluateResult;
import com.velvalix.frame.diandu.bean.EvaluateSentence;
import com.velvalix.frame.diandu.config.AppConfig;
import com.velvalix.frame.diandu.evaluate.EvaluateFileUtils;
import com.velvalix.frame.diandu.utils.EvaluateUtils;
import com.velvalix.frame.file.StringUtils2;
import com.velvalix.frame.log.LogManager;

import java.io.File;
import java.util.ArrayList;

/**
 * Drives sentence evaluation through XFEvaluate and reports scores and errors to the callback.
 */
public class EvaluatePresenter implements SentenceEvaluator {
    private String tag = "EvaluatePresenter";
    private Context context;
    private XFEvaluate xfEvaluate;
    private com.velvalix.frame.diandu.listener.EvaluateListener viewCallback;
    /**
     * Index from the most recent startEvaluate call; every result is reported with it, so a result
     * arriving after a newer start carries the newer index.
     */
    private int position;

    public EvaluatePresenter(Context context) {
        this.context = context;
        xfEvaluate = new XFEvaluate(context);
        // Engine-level callbacks go to UiResultHandler, which only logs them; per-sentence results
        // arrive through the listener created in startEvaluate.
        xfEvaluate.setOnEvaluateResult(new UiResultHandler());
    }

    @Override
    public void stopEvaluate() {
        xfEvaluate.stopEvaluate();
        xfEvaluate.parseResult();
    }

    @Override
    public void startEvaluate(EvaluateSentence sentence, int position) {
        this.position = position;
        // Marked as testing before the engine starts; the listener clears the flag on any result
        // or error.
        sentence.setTesting(true);
        // The file name depends only on channel and sentence id, so scoring the same sentence
        // again reuses the same cache path.
        String evaluateFile = EvaluateFileUtils.buildAudioFileName(AppConfig.getChannel(), sentence.getS_id());
        String path = EvaluateFileUtils.getCacheDirPath(context, evaluateFile);
        LogManager.info(tag, path + "");
        // Plain text is used when subjectId is "12" or there is no translation. For "11" with a
        // translation, the translation text is sent instead, with an interphonic header and
        // literal "\n" turned into real line breaks. Other combinations start nothing.
        if (("12".equals(AppConfig.subjectId) || StringUtils2.isEmpty(sentence.getTranslate()))) {
            xfEvaluate.startEvaluate(sentence.getText(), new File(path), new SentenceEvaluatorListener(sentence));
        } else if (("11".equals(AppConfig.subjectId) && !StringUtils2.isEmpty(sentence.getTranslate()))) {
            String evalue_content = "<customizer:interphonic>\n" + sentence.getTranslate().replace("\\n", "\n");
            xfEvaluate.startEvaluate(evalue_content, new File(path), new SentenceEvaluatorListener(sentence));
        }

    }

    @Override
    public void setCallback(com.velvalix.frame.diandu.listener.EvaluateListener viewCallback) {
        this.viewCallback = viewCallback;
    }


    @Override
    public void release() {
        xfEvaluate.destroyIse();
        // The engine reference is dropped after destroying it, and every other method uses it, so
        // release must be the last call on this presenter.
        xfEvaluate = null;
    }

    private class SentenceEvaluatorListener implements EvaluatorListener {
        private EvaluateSentence sentence;

        public SentenceEvaluatorListener(EvaluateSentence sentence) {
            this.sentence = sentence;
        }

        @Override
        public void onBeginOfSpeech() {
            sentence.setTesting(true);
            LogManager.info(tag, "onBeginOfSpeech");
        }

        @Override
        public void onEndOfSpeech() {
            LogManager.info(tag, "onEndOfSpeech");
        }

        @Override
        public void onError(SpeechError arg0) {
            LogManager.info(tag, "onError");
            sentence.setTesting(false);
            sentence.setHasFinish(false);
            // This path calls viewCallback without a null check, so setCallback must run before
            // any evaluation starts.
            viewCallback.onError(context.getResources().getString(R.string.evaluate_error));
        }

        @Override
        public void onEvent(int arg0, int arg1, int arg2, Bundle arg3) {
            LogManager.info(tag, "onEvent");
        }

        @Override
        public void onResult(EvaluatorResult result, boolean isLast) {
            try {
                // Every partial result clears the testing flag, but only the final one (isLast) is
                // parsed, scored and reported.
                sentence.setTesting(false);
                if (isLast) {
                    sentence.setHasFinish(true);
                    LogManager.info(tag, "onResult");
                    String resultString = "" + result.getResultString();
                    if (TextUtils.isEmpty(resultString))
                        return;
                    Result xmlresult = new XmlResultParser().parse(resultString);
                    if (xmlresult != null) {
                        String language = xmlresult.language;
                        // Only the first parsed sentence's words are used; an empty sentence list
                        // throws and lands in the catch block below, which reports the generic
                        // error.
                        ArrayList<Word> words = xmlresult.sentences.get(0).words;
                        // Scales total_score by 20 and adds 0.5 so the int cast rounds to nearest:
                        // a total of 4.38 gives 87.6 + 0.5 = 88.1, stored as "88".
                        float score = xmlresult.total_score * 20 + 0.5f;
                        sentence.setScore("" + (int) score);
                        // Chinese results keep no per-word detail, English results get per-word
                        // scores, and any other language leaves the sentence's earlier word
                        // results in place.
                        if (language.equals("cn")) {
                            sentence.setScoreResults(null);
                        } else if (language.equals("en")) {
                            sentence.setScoreResults(EvaluateUtils.toEvaluateScoreResults(words));
                        }
                        sentence.setCurrentProgress(-2);
                        if (viewCallback != null) {
                            viewCallback.onResult(sentence, position);
                        }

                    } else {
                        if (viewCallback != null) {
                            viewCallback.onError(context.getResources().getString(R.string.evaluate_error));
                        }
                    }
                }
            } catch (Exception e) {
                // Any failure while parsing or scoring ends here and is reported with the same
                // generic evaluation error as the engine's onError.
                e.printStackTrace();
                sentence.setTesting(false);
                if (viewCallback != null) {
                    viewCallback.onError(context.getResources().getString(R.string.evaluate_error));
                }
            }
        }

        @Override
        public void onVolumeChanged(int volume, byte[] data) {
            // Engine volume levels are forwarded as progress, so the view can show input level
            // while recording.
            if (viewCallback != null) {
                viewCallback.onProgress(volume);
            }
        }

    }

    /**
     * Receives XFEvaluate's own dialog, failure-text and score callbacks; each only logs, so all
     * view updates come from SentenceEvaluatorListener.
     */
    private class UiResultHandler implements EvaluateResult {

        @Override
        public void setDialogImg(int img) {
            LogManager.info(tag, "setDialogImg_"+ img);

        }

        @Override
        public void setEvaluateFailerText(String text) {
            LogManager.info(tag, "setEvaluateFailerText_"+ text);

        }

        @Override
        public void showResult(float score) {
            LogManager.info(tag, "showResult_"+ score);

        }
    }
}
