/*
 * Runs a listen-then-speak test on a background thread. It plays a resource's audio, has the
 * iFlytek SpeechEvaluator score the user reading text taken from the same resource, then moves on
 * to the next resource. The run loop works through a queue and the evalState field, which the
 * evaluator listener sets to 3 when a result or error arrives. Evaluator callbacks become Messages
 * handled by resultCallback on the Handler's thread, which converts scores and passes them to the
 * PointReadListener. release stops playback and evaluation and interrupts the thread, which ends
 * run.
 */
package com.velvalix.frame.diandu.playback;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.iflytek.cloud.EvaluatorListener;
import com.iflytek.cloud.EvaluatorResult;
import com.iflytek.cloud.SpeechError;
import com.iflytek.cloud.SpeechEvaluator;
import com.iflytek.cloud.SpeechUtility;
import com.iflytek.ise.result.Result;
import com.iflytek.ise.result.entity.Sentence;
import com.iflytek.ise.result.entity.Word;
import com.iflytek.ise.result.xml.XmlResultParser;
import com.velvalix.frame.diandu.bean.PlayData;
import com.velvalix.frame.diandu.bean.ResData;
import com.velvalix.frame.diandu.config.AppConfig;
import com.velvalix.frame.diandu.listener.PointReadListener;
import com.velvalix.frame.diandu.utils.AudioPlayer;
import com.velvalix.frame.diandu.utils.ParseUtils;
import com.velvalix.frame.diandu.utils.ResourcePathUtils;
import com.velvalix.frame.log.LogManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class VoiceTestThread extends Thread implements AudioPlayer.PlayerListener {
    private PlayData playData;
    private AudioPlayer player;
    private List<ResData> resQueue;
    /**
     * playing gates the loop; playComplete is set when the player finishes and cleared when the
     * next file starts, and lets the loop begin an evaluation.
     */
    private boolean playing = true, playComplete = false;
    private PointReadListener resultListener;
    private SpeechEvaluator evaluator;
    private Context context;
    private String recordPath;
    private EvaluatorListener evaluatorListener;
    /**
     * Written by the evaluator listener (to 3) and by run (to 1 and 2); run starts an evaluation
     * only from 1 and advances only from 3.
     */
    private int evalState = 1;//1：未开始/2：进行中/3：已结束
    private Handler handler;
    private Handler.Callback resultCallback = new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case 0://音量回调
                    int vol = msg.arg1;
                    if (null != resultListener) resultListener.onVolumeChanged(vol);
                    return true;
                case 1://结果回调
                    if (null != resultListener && ((msg.obj) instanceof Result)) {
                        Result result = (Result) msg.obj;
                        // The total is total_score times 20, truncated by intValue with no
                        // rounding: 4.37 gives 87.4 and the text "87".
                        String total = String.valueOf(Float.valueOf(result.total_score * 20).intValue());
                        List<String> scoreWord = new ArrayList<>();
                        List<String> scoreText = new ArrayList<>();
                        if (null != result.sentences) {
                            for (Sentence item : result.sentences) {
                                if (null != item.words) {
                                    for (Word word : item.words) {
                                        // Words whose content is sil, silv or fil are left out, so
                                        // scoreWord and scoreText hold only the remaining words,
                                        // matched by index.
                                        if (!word.content.equals("sil") && !word.content.equals("silv")
                                                && !word.content.equals("fil")) {
                                            String score = String.valueOf(Float.valueOf(word.total_score * 20).intValue());
                                            scoreWord.add(word.content);
                                            scoreText.add(score);
                                        }
                                    }
                                }
                            }
                        }
                        // The record path is the file the evaluator was configured to write; the
                        // last argument is always null here.
                        resultListener.onResult(total, scoreWord, scoreText, recordPath, null);
                    }
                    return true;
                case 2://错误回调
                    if (null != resultListener) {
                        String error = (String) msg.obj;
                        // Errors are always reported with false as the first argument.
                        resultListener.onError(false, error);
                    }
                    return true;
            }
            return false;
        }
    };

    public VoiceTestThread(Context context, PlayData playData) {
        this.playData = playData;
        this.context = context;
        this.player = new AudioPlayer(context, context.getCacheDir());
        SpeechUtility.createUtility(this.context, "appid=" + AppConfig.xunfeiAppId);
        evaluator = SpeechEvaluator.createEvaluator(this.context, null);
        player.setListener(this);
        resQueue = Collections.synchronizedList(new ArrayList<ResData>());
        // Handler(Callback) binds to the Looper of the thread running this constructor, so that
        // thread needs one, and all listener calls happen there.
        handler = new Handler(resultCallback);
        evaluatorListener = new EvaluatorListener() {
            @Override
            public void onResult(EvaluatorResult result, boolean isLast) {
                // Any result, partial or final, marks the evaluation finished for run; only the
                // final one is parsed and posted.
                evalState = 3;
                if (isLast) {
                    String resultString = result.getResultString();
                    Result parsedResult = new XmlResultParser().parse(resultString);
                    Message message = handler.obtainMessage(1);
                    message.obj = parsedResult;
                    handler.sendMessage(message);
                }
            }

            @Override
            public void onError(SpeechError speechError) {
                // An error also sets state 3, so run moves on to the next resource just as it
                // would after a result.
                evalState = 3;
                Log.e("VoiceTestThread", "evaluator error: " + speechError);
                Message message = handler.obtainMessage(2);
                message.obj = speechError.toString();
                handler.sendMessage(message);
            }

            @Override
            public void onBeginOfSpeech() {
                Log.d("VoiceTestThread", "evaluator begin");
            }

            @Override
            public void onEndOfSpeech() {
                Log.d("VoiceTestThread", "evaluator end");
            }

            @Override
            public void onEvent(int eventType, int arg1, int arg2, Bundle obj) {
            }

            @Override
            public void onVolumeChanged(int v, byte[] data) {
                Message message = handler.obtainMessage(0);
                // Volume is tripled before posting: an engine level of 10 reaches the listener as
                // 30.
                message.arg1 = v * 3;
                handler.sendMessage(message);
            }
        };
    }


    @Override
    public void onState(int state) {

    }

    @Override
    public void onProgress(int currentTime, int totalTime) {

    }

    private void evaluateRes(ResData resData) {
        if (null == resData || null == resData) return;
        try {
            File file = new File(ResourcePathUtils.getRootDir() + resData.getAnnotInfo().getResOnPath());
            // The time range is parsed only for logging; the whole file plays in both branches.
            String[] playtime = ParseUtils.splitParams(resData.getAnnotInfo().getOriWord());
            if (null != playtime && playtime.length >= 2) {
                LogManager.info("VoiceTestThread", "播放音频--->" + (int) (Double.parseDouble(playtime[0]) * 1000) + "______" + (int) (Double.parseDouble(playtime[1]) * 1000));
                player.play(file);
            } else {
                player.play(file);
                LogManager.info("VoiceTestThread", "播放音频--->" + resData.getAnnotInfo().getOriWord());
            }
            // Cleared after playback starts; the player's onPlayComplete sets it again, which lets
            // run begin the evaluation.
            playComplete = false;
        } catch (Exception e) {
            e.printStackTrace();
            // A failed start counts as finished playback, so evaluation still begins.
            onPlayComplete();
        }
    }

    private void configEvaluator() {
        evaluator.setParameter("language", "en_us");
        evaluator.setParameter("category", "read_sentence");
        evaluator.setParameter("text_encoding", "utf-8");
        evaluator.setParameter("vad_bos", "2000");
        evaluator.setParameter("vad_eos", "2000");
        evaluator.setParameter("result_level", "complete");
        evaluator.setParameter("timeout", "3000");
        evaluator.setParameter("audio_format", "wav");
        // The recording path is read from the field, so startEngine sets recordPath before calling
        // this.
        evaluator.setParameter("ise_audio_path", recordPath);
    }

    public void setResultListener(PointReadListener resultListener) {
        this.resultListener = resultListener;
    }

    @Override
    public void onError(String errorMsg) {
        onPlayComplete();
    }

    protected void startEngine(String content, final String testId, int number) {
        LogManager.debug("VoiceTestThread", "startEngine");
        // The file name joins the test id and number; run always passes the book id and 123, so
        // every evaluation for a book writes the same file.
        recordPath = new File(context.getCacheDir(), "record_" + testId + "_" + number).getAbsolutePath();
        configEvaluator();
        evaluator.startEvaluating(content, null, evaluatorListener);
        try {
            // Blocks the run loop for the duration ParseUtils gives for the text; an interrupt
            // sets the flag again so the loop ends.
            sleep(ParseUtils.getReadDuration(content));
        } catch (InterruptedException e) {
            interrupt();
        }
    }

    @Override
    public void onFocusChanged(boolean hasFocus) {

    }

    @Override
    public void onPlayComplete() {
        LogManager.info("VoiceTestThread", "playComplete");
        playComplete = true;
    }

    public void startThread() {
        if (null != playData) {
            resQueue.add(playData.getFristResData());
            start();
        }
    }

    @Override
    public void onDownloadProgress(int progress) {

    }

    /**
     * Unlike pause, this ends the thread: the interrupt makes a pending sleep in run throw, and
     * run returns.
     */
    public void release() {
        playing = false;
        player.stopPlayThread();
        playData.clear();
        stopEngine();
        interrupt();
    }

    public void pause() {
        playing = false;
        player.pause();
    }

    public void resumePlay() {
        playing = true;
        player.resume();
    }

    /**
     * Stops the evaluator only if an evaluation is in progress, but always notifies the listener's
     * onStop.
     */
    protected void stopEngine() {
        LogManager.info("VoiceTestThread", "stopEngine");
        if (null != evaluator) {
            if (evaluator.isEvaluating()) {
                evaluator.stopEvaluating();
            }
        }
        if (null != resultListener) resultListener.onStop();
    }

    @Override
    public void run() {
        ResData playingRes = null;
        while (!isInterrupted()) {
            try {
                // When not playing, the loop idles in 100 ms steps.
                if (playing) {
                    if (resQueue.size() != 0) {
                        playingRes = resQueue.remove(0);
                        evaluateRes(playingRes);
                    } else {
                        // Playback has finished, and evalState decides whether to start scoring or
                        // move on.
                        if (playComplete) {
                            if (evalState == 1) {
                                LogManager.info("VoiceTestThread", "测评进行中");
                                // Set to 2 before startEngine so this branch runs once per
                                // resource; startEngine then blocks for the read duration.
                                evalState = 2;
                                startEngine(ParseUtils.getThirdField(playingRes.getAnnotInfo().getOriWord()), playingRes.getAnnotInfo().getBookid(), 123);
                            } else if (evalState == 3) {
                                // After a result or error, the next resource is queued and the
                                // state reset to 1; continue skips the sleep so it plays right
                                // away.
                                ResData resData = playData.getNext(playingRes, true);
                                if (resData != null) {
                                    LogManager.info("VoiceTestThread", "开始下一个测评");
                                    resQueue.add(resData);
                                    evalState = 1;
                                    continue;
                                }
                                // With no next resource the state stays 3, so this branch calls
                                // getNext again every 200 ms.
                                LogManager.info("VoiceTestThread", "测评结束");
                            }
                            sleep(200);
                        } else {
                            // The audio is still playing, so the loop polls every 100 ms.
                            sleep(100);
                        }
                    }
                } else {
                    try {
                        sleep(100);
                    } catch (InterruptedException e) {
                        return;
                    }
                }
            } catch (InterruptedException e) {
                return;
            }
        }
    }
}
