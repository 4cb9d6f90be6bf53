/*
 * Wraps an iFlytek SpeechSynthesizer that speaks text aloud. The text is spoken either as given or
 * inside an XML document that attaches a tag through a phoneme element's py attribute. Each
 * startSynthesize call checks that the synthesizer exists, reapplies all parameters with
 * setParams, and starts speaking with the shared mTtsListener. That listener forwards buffering
 * progress and successful completion to the EvaluateCallback set by setOnSynthesizeListener, and
 * toasts any completion error.
 */
package com.velvalix.frame.diandu.XunFei;

import android.app.Activity;
import android.os.Bundle;

import com.iflytek.cloud.InitListener;
import com.iflytek.cloud.SpeechError;
import com.iflytek.cloud.SpeechSynthesizer;
import com.iflytek.cloud.SynthesizerListener;
import com.velvalix.frame.log.LogManager;
import com.velvalix.frame.diandu.XunFei.callback.EvaluateCallback;
import com.velvalix.frame.diandu.view.ToastUtils;

public class XFSynthesize {

    private static final String TAG = "XFSynthesize";

    private SpeechSynthesizer mTts;
    private Activity activity;
    private EvaluateCallback synthesizeProgressListener;

    public XFSynthesize(Activity context) {
        mTts = SpeechSynthesizer.createSynthesizer(context, null);
        this.activity = context;
    }


    // 合成引擎类型
    private String mEngineType = "cloud";

    private InitListener mTtsInitListener = new InitListener() {
        @Override
        public void onInit(int code) {
            LogManager.debug(TAG, "InitListener init() code = " + code);
            if (code != 0) {
                showTip("初始化失败,错误码：" + code);
            }
        }
    };

    /**
     * Called before every startSynthesize, so each session gets these settings. The stream type
     * and audio focus values apply to both engine types.
     */
    private void setParams() {
        mTts.setParameter("params", null);
        if (mEngineType.equals("cloud")) {
            mTts.setParameter("engine_type", "cloud");
            mTts.setParameter("voice_name", "xiaoyan");
            mTts.setParameter("speed", "30"); // 速度  0 ～ 100
            mTts.setParameter("pitch", "50"); // 音高  0 ～ 100
            mTts.setParameter("volume", "50"); // 音量  0 ～ 100

            // CSSML and GB2312 here match the XML document built by the tagged startSynthesize,
            // which declares GB2312 encoding.
            mTts.setParameter("ttp", "cssml");
            mTts.setParameter("text_encoding", "GB2312");
        } else {
            mTts.setParameter("engine_type", "local");

            mTts.setParameter("voice_name", "");
        }
        mTts.setParameter("stream_type", "3");
        mTts.setParameter("request_audio_focus", "true");
    }

    private void showTip(final String str) {
        ToastUtils.makeToast(activity, str).show();
    }

    public void destroyTts() {
        if (null != mTts) {
            // Stops playback before destroying the synthesizer.
            mTts.stopSpeaking();
            mTts.destroy();
        }
    }

    // 合成监听器
    private SynthesizerListener mTtsListener = new SynthesizerListener() {
        @Override
        public void onSpeakBegin() {
        }

        @Override
        public void onSpeakPaused() {
        }

        @Override
        public void onSpeakResumed() {
        }

        @Override
        public void onBufferProgress(int percent, int beginPos, int endPos, String info) {
            // What reaches onVolumeChange is the buffering percent, not the speaking progress.
            if (synthesizeProgressListener != null)
                synthesizeProgressListener.onVolumeChange(percent);
        }

        @Override
        public void onSpeakProgress(int percent, int beginPos, int endPos) {
        }

        @Override
        public void onCompleted(SpeechError error) {
            if (error == null) {
                // On successful completion the callback's onStart is called; an error is only
                // toasted with its plain description.
                if (synthesizeProgressListener != null)
                    synthesizeProgressListener.onStart();
            } else if (error != null) {
                showTip(error.getPlainDescription(true));
            }
        }

        @Override
        public void onEvent(int eventType, int arg1, int arg2, Bundle obj) {
        }
    };

    public void setOnSynthesizeListener(EvaluateCallback evaluateCallback) {
        synthesizeProgressListener = evaluateCallback;
    }

    public void startSynthesize(String evaText) {
        if (mTts == null) {
            showTip("创建对象失败，请确认 libmsc.so 放置正确，且有调用 createUtility 进行初始化");
            return;
        }
        setParams();
        mTts.startSpeaking(evaText, mTtsListener);
    }

    public void startSynthesize(String evaText, String tag) {
        if (mTts == null) {
            showTip("创建对象失败，请确认 libmsc.so 放置正确，且有调用 createUtility 进行初始化");
            return;
        }

        // The tag goes into the py attribute exactly as given, without quotes. For example, text
        // "好" with tag "hao3" gives <speak><phoneme py=hao3>好</phoneme></speak> after the XML
        // declaration.
        String header = "<?xml version=\"1.0\" encoding=\"GB2312\"?><speak><phoneme py=" + tag + ">" + evaText + "</phoneme></speak>";
        // 设置参数
        setParams();
        mTts.startSpeaking(header, mTtsListener);
    }


    public void stopSynthesize() {
        // Unlike destroyTts, this keeps the synthesizer for later calls.
        mTts.stopSpeaking();
    }
}
