/*
 * Wraps an iFlytek SpeechEvaluator that scores spoken reading of a given text. Each startEvaluate
 * overload checks that the evaluator exists, clears the last result, sets syllable or sentence
 * parameters, and starts evaluating with either the internal listener or one supplied by the
 * caller. Only the internal listener feeds results back here: its final onResult stores the result
 * XML, and showResult parses it and passes a scaled score to the EvaluateResult given through
 * setOnEvaluateResult. After destroyIse releases the evaluator, every start call only shows a tip.
 */
package com.velvalix.frame.diandu.XunFei;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.iflytek.cloud.EvaluatorListener;
import com.iflytek.cloud.EvaluatorResult;
import com.iflytek.cloud.SpeechError;
import com.iflytek.cloud.SpeechEvaluator;
import com.iflytek.ise.result.Result;
import com.iflytek.ise.result.xml.XmlResultParser;
import com.velvalix.frame.log.LogManager;
import com.velvalix.frame.diandu.XunFei.callback.EvaluateResult;
import com.velvalix.frame.diandu.XunFei.callback.RecordStrategy;
import com.velvalix.frame.diandu.view.ToastUtils;

import java.io.File;

/**
 * description：科大讯飞评测对象
 */
public class XFEvaluate implements RecordStrategy {

    private static final String TAG = "XFEvaluate";

    /**
     * Null after destroyIse; every start method checks for that.
     */
    private SpeechEvaluator mIse;
    private Context activity;
    /**
     * Holds the XML of the final result. It is cleared on each start and on cancel, so showResult
     * never parses a result from an earlier session.
     */
    private String mLastResult;
    private EvaluateResult evaluateResult;

    public XFEvaluate(Context context) {
        this.activity = context;
        mIse = SpeechEvaluator.createEvaluator(context, null);
    }

    /**
     * Syllable-reading setup with the language fixed to Chinese. A null file sets no audio-saving
     * parameters. Its end-of-speech value of 1800 is far shorter than the 100000 used for
     * sentences.
     */
    private void setParams(File file) {
        mIse.setParameter("language", "zh_cn");
        mIse.setParameter("category", "read_syllable");
        mIse.setParameter("result_level", "complete");
        mIse.setParameter("text_encoding", "utf-8");

        mIse.setParameter("vad_bos", "5000");
        mIse.setParameter("vad_eos", "1800");
        mIse.setParameter("timeout", "3000");
        mIse.setParameter("speech_timeout", "-1");

        if (file != null) {
            mIse.setParameter("audio_format", "wav");
            mIse.setParameter("ise_audio_path", file.getAbsolutePath());
        }
    }

    /**
     * True when the char's code point lies between 19968 and 40869 inclusive.
     */
    public static boolean isChinese(char a) {
        int v = (int) a;
        return (v >= 19968 && v <= 40869);
    }

    /**
     * One matching char is enough: "abc" gives false and "abc中" gives true; null gives false.
     */
    public static boolean isChinese(String s) {
        if (s == null)
            return false;

        char[] cArray = s.toCharArray();
        for (char c : cArray) {
            if (isChinese(c))
                return true;
        }

        return false;
    }

    /**
     * Sentence-reading setup with the language chosen by the caller; a non-null file adds the wav
     * format and the file's absolute path as the audio path.
     */
    private void setSentenceParams(File file, boolean isCn) {
        mIse.setParameter("language", isCn ? "zh_cn" : "en_us");
        mIse.setParameter("category", "read_sentence");
        mIse.setParameter("result_level", "complete");
        mIse.setParameter("text_encoding", "utf-8");

        mIse.setParameter("vad_bos", "5000");
        mIse.setParameter("vad_eos", "100000");
        mIse.setParameter("timeout", "3000");
        mIse.setParameter("speech_timeout", "-1");

        if (file != null) {
            mIse.setParameter("audio_format", "wav");
            mIse.setParameter("ise_audio_path", file.getAbsolutePath());
        }
    }

    /**
     * 评测监听器
     **/
    private EvaluatorListener mEvaluatorListener = new EvaluatorListener() {
        @Override
        public void onResult(EvaluatorResult endResult, boolean isLast) {
            LogManager.debug(TAG, "evaluator result :" + isLast);
            // Intermediate results are ignored; only the last one is stored and parsed.
            if (isLast) {
                StringBuilder builder = new StringBuilder();
                builder.append((endResult.getResultString()));
                TextUtils.isEmpty(builder);
                mLastResult = builder.toString();
                showResult();
            }
        }

        @Override
        public void onError(SpeechError error) {
            if (error != null) {
                // On a real error the result receiver first gets fallback text, then the error
                // description is toasted; a null error is only logged.
                if (evaluateResult != null) evaluateResult.setEvaluateFailerText("快来挑战！决胜全国");
                showTip(error.getErrorDescription());
            } else {
                LogManager.debug(TAG, "evaluator over");
            }
        }

        @Override
        public void onBeginOfSpeech() {
            // 此回调表示：sdk内部录音机已经准备好了，用户可以开始语音输入
            LogManager.debug(TAG, "evaluator begin");
        }

        @Override
        public void onEndOfSpeech() {
            // 此回调表示：检测到了语音的尾端点，已经进入识别过程，不再接受语音输入
            LogManager.debug(TAG, "evaluator stoped");

        }

        @Override
        public void onVolumeChanged(int volume, byte[] data) {
            // Forwards the volume so the receiver can update its image while recording.
            if (evaluateResult != null)
                evaluateResult.setDialogImg(volume);
            LogManager.debug(TAG, "返回音频数据：" + data.length);
        }

        @Override
        public void onEvent(int eventType, int arg1, int arg2, Bundle obj) {
            // 20001：会话id事件
            if (20001 == eventType) {
                String sid = obj.getString("session_id");
                LogManager.debug(TAG, "session id =" + sid);
            }
        }
    };

    @Override
    public void startEvaluate(String evaText) {
        if (mIse == null) {
            showTip("创建对象失败，请确认 libmsc.so 放置正确，且有调用 createUtility 进行初始化");
            return;
        }
        mLastResult = null;
        setParams(null);
        // Uses the internal listener, so the score reaches evaluateResult through showResult.
        mIse.startEvaluating(evaText, null, mEvaluatorListener);
    }

    @Override
    public void startEvaluate(String evaText, String tag) {
        if (mIse == null) {
            showTip("创建对象失败，请确认 libmsc.so 放置正确，且有调用 createUtility 进行初始化");
            return;
        }
        mLastResult = null;
        setParams(null);

        // The text is sent as three lines: this header, the text, then the tag. For example, "ba"
        // with tag "x" becomes "<customizer: interphonic>\nba\nx".
        String header = "<customizer: interphonic>";
        String tailer = header + "\n" + evaText + "\n" + tag;
        mIse.startEvaluating(tailer, null, mEvaluatorListener);
    }

    @Override
    public void startEvaluate(String evaText, String tag, EvaluatorListener listener) {
        if (mIse == null) {
            showTip("创建对象失败，请确认 libmsc.so 放置正确，且有调用 createUtility 进行初始化");
            return;
        }
        mLastResult = null;
        setParams(null);

        String header = "<customizer: interphonic>";
        String tailer = header + "\n" + evaText + "\n" + tag;
        // The caller's listener replaces the internal one, so results from this call never reach
        // showResult or evaluateResult.
        mIse.startEvaluating(tailer, null, listener);
    }

    @Override
    public void startEvaluate(String evaText, File wavfile, EvaluatorListener listener) {
        if (mIse == null) {
            showTip("创建对象失败，请确认 libmsc.so 放置正确，且有调用 createUtility 进行初始化");
            return;
        }
        mLastResult = null;
        // The only overload that uses sentence parameters; the language comes from isChinese
        // applied to the text.
        setSentenceParams(wavfile, isChinese(evaText));
        mIse.startEvaluating(evaText, null, listener);
    }

    @Override
    public void startEvaluate(String evaText, EvaluatorListener listener) {
        if (mIse == null) {
            showTip("创建对象失败，请确认 libmsc.so 放置正确，且有调用 createUtility 进行初始化");
            return;
        }
        mLastResult = null;
        setParams(null);
        mIse.startEvaluating(evaText, null, listener);
    }

    @Override
    public void stopEvaluate() {
        // Stops only a session that is running and keeps mLastResult; cancelEvaluate discards it
        // as well.
        if (mIse != null && mIse.isEvaluating())
            mIse.stopEvaluating();
    }

    @Override
    public void cancelEvaluate() {
        if (mIse != null)
            mIse.cancel();
        mLastResult = null;
    }

    @Override
    public void parseResult() {

    }

    public void destroyIse() {
        if (null != mIse) {
            // 退出时释放连接
            mIse.cancel();
            mIse.destroy();
            // Nulling the field makes later start calls show the tip instead of using the
            // destroyed evaluator.
            mIse = null;
        }
    }

    private void showResult() {
        // A null or empty result does nothing.
        if (!TextUtils.isEmpty(this.mLastResult)) {
            Result result = new XmlResultParser().parse(mLastResult);
            if (null != result) {
                float total = result.total_score;
                // The score is multiplied by 20 before delivery, e.g. a total_score of 4.5 is
                // shown as 90.
                total = total * 20;
                if (evaluateResult != null)
                    evaluateResult.showResult(total);
            } else {
                showTip("解析结果为空");
            }
        }
    }

    public void setOnEvaluateResult(EvaluateResult rusult) {
        evaluateResult = rusult;
    }

    private void showTip(String tip) {
        // Toasts through the Context passed to the constructor.
        ToastUtils.makeToast(activity, tip).show();
    }
}
