/*
 * Drives a sentence-by-sentence speaking exercise screen: it plays a sentence's source audio clip,
 * records and scores the user's reading through the evaluator, and plays the user's own recording
 * back. The view passes in the sentence list and position, and the presenter writes progress,
 * scores and the summary row into those same objects before asking the view to redraw. A message
 * loop on timerHandler counts down an estimated recording time and stops the evaluator when it
 * runs out. The isTesting, listenMode, currentIndex and playState fields are shared by all paths,
 * and they block playback while a test is running.
 */
package com.velvalix.frame.diandu.evaluate;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.velvalix.frame.log.LogManager;
import com.velvalix.frame.diandu.PRSDKManager;
import com.velvalix.frame.diandu.api.TextbookApi;
import com.velvalix.frame.diandu.bean.EvaluateSentence;
import com.velvalix.frame.diandu.bean.SharePermissionBean;
import com.velvalix.frame.diandu.config.AppConfig;
import com.velvalix.frame.diandu.net.UrlBuilder;
import com.velvalix.frame.diandu.playback.SentenceEvaluator;
import com.velvalix.frame.diandu.utils.PRFileUtil;
import com.velvalix.frame.diandu.utils.PrefsUtils;
import com.velvalix.frame.diandu.utils.SentencePlayer;
import com.velvalix.frame.diandu.utils.ResourcePathUtils;
import com.velvalix.frame.diandu.view.ToastUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import okhttp3.CacheControl;
import okhttp3.Call;
import okhttp3.Request;
import okhttp3.Response;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class EvaluatePresenter implements EvaluateContract.Presenter {

    private String tag = "EvaluatePresenter";

    private EvaluateContract.View view;

    /**
     * The same list the view shows. The last element is a summary row that gets the average score
     * and is never played.
     */
    private List<EvaluateSentence> sentences;

    private Context context;

    private SentencePlayer audioPlayer;

    private SentenceEvaluator evaluator;



    /**
     * Which clip is loaded: 0 before any playback, 1 for the source clip (playSentence), 2 for the
     * user's recording (stopRecording). Together with currentIndex and playState, it decides
     * whether a second press toggles playback or starts it again.
     */
    int listenMode = 0;

    /**
     * Position of the sentence last played. downloadAudio reads it when the download ends, to
     * replay that sentence.
     */
    private int currentIndex;

    private boolean isTesting;


    public EvaluatePresenter(EvaluateContract.View view){
        this.view = view;
        // Registers this presenter with the view before the context is read from it.
        this.view.onValue(this);
        this.context = view.getContext();

        // A class from the playback package with the same simple name as this one, used here
        // through the SentenceEvaluator type.
        this.evaluator = new com.velvalix.frame.diandu.playback.EvaluatePresenter(context);
        audioPlayer = new SentencePlayer(context);
        audioPlayer.setListener(new SentencePlayer.PlaybackListener() {
            @Override
            public void onStateChanged(int state) {
                LogManager.info(tag, "playStateChange:  " + state);
                // Records the state that playSentence and stopRecording compare against 1 and 2 to
                // resume or stop the current clip.
                playState = state;
                if (state != 3){
                    isPlaying = false;
                }
                refreshList(currentIndex);
            }

            @Override
            public void onPlayStopped() {
                LogManager.info(tag, "playComplete");
            }
        });

        this.evaluator.setCallback(new com.velvalix.frame.diandu.listener.EvaluateListener() {
            @Override
            public void onError(String message) {
                // An error ends the test the same way a result does: the countdown is cancelled
                // and scrolling is enabled again.
                isTesting = false;
                timerHandler.removeCallbacksAndMessages(null);
                view.setCanScroll(true);
                view.updateSentences(sentences,currentIndex);
            }

            @Override
            public void onResult(EvaluateSentence sentence, int index) {
                // Runs before the redraw so the summary row can be filled if this result completed
                // the last unscored sentence.
                finishEvaluation();
                isTesting = false;
                timerHandler.removeCallbacksAndMessages(null);
                view.setCanScroll(true);
                view.updateSentences(sentences,index);
            }

            @Override
            public void onProgress(int index) {

            }
        });

    }

    int playState;
    /**
     * Milliseconds left in the current recording. It is set by startRecording and reduced by
     * tickInterval on each timer message.
     */
    private long remainingTime;
    private long tickInterval = 700;
    /**
     * The no-argument Handler uses the looper of the thread that builds the presenter. A message
     * with what 0 is a countdown tick; what 1 ends the recording.
     */
    private Handler timerHandler = new Handler (){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 0:
                    remainingTime -= tickInterval;
                    int index = msg.arg1;
                    Message message = new Message();
                    // Example: with 3200 ms estimated, the ticks leave 2500, 1800, 1100, 400 and
                    // then -300. At -300 a what-1 message is queued, so the evaluator stops one
                    // tick after the count drops to zero or below.
                    if (remainingTime > 0) {
                        message.what = 0;
                    }else{
                        message.what = 1;
                    }
                    message.arg1 = index;
                    updateProgress(remainingTime, index);
                    timerHandler.sendMessageDelayed(message, tickInterval);
                    break;
                case 1:
                    isTesting = false;
                    LogManager.info(tag, "计时完成");
                    // -1 tells the view that the countdown for this row has ended.
                    updateProgress(-1, msg.arg1);
                    evaluator.stopEvaluate();
                    break;
            }
        }
    };

    private void refreshList(int position){
        view.updateSentences(this.sentences,position);
    }

    private boolean isPlaying;

    private void updateProgress(long progress, int index){
        sentences.get(index).setCurrentProgress(progress);
        view.updateSentences(this.sentences,index);
    }

    /**
     * Runs when the source clip for a sentence is not on disk. The toast asks the user to retry,
     * and a successful download starts playback of currentIndex by itself.
     */
    private void downloadAudio(final String file_path){
        LogManager.debug(tag, "下载_"+file_path);
        ToastUtils.makeToast(context,"下载中，请稍后重试").show();
        final File mFile = new File(ResourcePathUtils.getRootDir()+file_path);
        // The modify time is added as a query string, and FORCE_NETWORK below makes OkHttp skip
        // its cache, so the server copy is fetched.
        final String url = UrlBuilder.getTestBaseUrl() + file_path+"?"+ AppConfig.modifyTime;
        // Data is written to a side file and renamed only when complete, so playSentence's
        // exists() check never finds a partial clip at the real path.
        final File tmpFile = new File(mFile.getAbsolutePath() + "_tmp");
        String signatureUrl = UrlBuilder.getUrlSignatureUrl(AppConfig.getChannel(), PrefsUtils.getValidToken(context, AppConfig.channel), url, "0");
        final Request request = new Request.Builder()
                .cacheControl(CacheControl.FORCE_NETWORK).url(PRFileUtil.encodeString(signatureUrl))
                .build();
        // OkHttp calls these callbacks on a background thread, which is why the UI work below goes
        // through runOnUiThread and requires the context to be an Activity.
        PRSDKManager.getInstance().getOkHttpClient().newCall(request).enqueue(new okhttp3.Callback() {
            public void onFailure(Call call, IOException e) {
                LogManager.info(tag, "下载失败");
                showLoadFailed("下载失败!");
            }

            public void onResponse(Call call, Response response) {
                try {
                    LogManager.info(tag, "连接成功");
                    if (response.isSuccessful()) {
                        InputStream inputStream = response.body().byteStream();
                        FileOutputStream fileOutputStream = new FileOutputStream(tmpFile);
                        long currentLength = 0;
                        int offset;
                        int process = -1;
                        byte[] buffer = new byte[10240];
                        int length;
                        long totalLength = response.body().contentLength();
                        while ((length = inputStream.read(buffer)) > 0) {
                            fileOutputStream.write(buffer, 0, length);
                            currentLength+=length;
                            offset = (int) (currentLength * 100L / totalLength);
                            if(process!=offset){
                                process = offset;
                            }
                        }
                        fileOutputStream.close();
                        // Any old file is removed before the rename puts the new download in its
                        // place.
                        if (mFile.exists()) {
                            mFile.delete();
                        }
                        tmpFile.renameTo(mFile);
                        inputStream.close();
                        LogManager.debug(tag, toString() + "--下载完成");
                        ((Activity) context).runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                playSentence(sentences,currentIndex);
                            }
                        });
                    }else{
                        LogManager.debug(tag, toString() + "--下载失败");
                        showLoadFailed("下载失败!");
                    }
                    if(response.body() != null){
                        response.body().close();
                    }
                }catch (Exception e){
                    showLoadFailed("下载失败!");
                    LogManager.info(tag, "下载失败");
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * 预估录音时间
     */
    private long estimateTotalTime(String content) {
        int estimatTime =0;
        if("12".equals(AppConfig.subjectId)){
            estimatTime = content.trim().split("\\s+").length * 600;
        }else{
            estimatTime = content.length() * 500;
        }
        estimatTime += 2000;
        return estimatTime;
    }

    /**
     * Fills the summary row only when every other sentence is finished. Each score is truncated to
     * an int before summing, and the average is rounded half up, e.g. 80.6 and 90.2 → (80+90)/2 +
     * 0.5 → 85.
     */
    private void finishEvaluation(){
        int count = sentences.size();
        int total = 0;
        for(int i = 0; i < count-1; i++){
            if(!sentences.get(i).isHasFinish()){
                // One unscored sentence leaves the summary row untouched until a later result.
                return;
            }
            total += (int) Double.parseDouble(sentences.get(i).getScore());
        }

        sentences.get(count-1).setTotalScore((int)(total * 1.0 / (count-1) + 0.5));
        sentences.get(count-1).setHasFinish(true);
        view.updateSentences(sentences,sentences.size()-1);
    }

    private void showLoadFailed(final String message){
        ((Activity)context).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ToastUtils.makeToast(context, "资源加载失败，请稍后再试").show();
            }
        });
    }

    @Override
    public void release() {
        // Removes pending countdown messages so no tick reaches the sentences or view after
        // teardown.
        timerHandler.removeCallbacksAndMessages(null);
        if(audioPlayer != null){
            audioPlayer.releasePlayer();
        }
        if(evaluator != null){
            evaluator.release();
        }
    }

    @Override
    public void startRecording(List<EvaluateSentence> sentences, int position) {
        // Playback is stopped first so the source clip or earlier recording is not captured by the
        // recording.
        audioPlayer.stop();
        this.sentences = sentences;
        if(isTesting){
            LogManager.info(tag, "stop test");
            // Only tick messages are removed. isTesting stays true here and is cleared by the
            // evaluator's onResult or onError callback.
            timerHandler.removeMessages(0);
            updateProgress(-1, position);
            evaluator.stopEvaluate();
        }else {
            LogManager.info(tag, "start test");
            isTesting = true;
            // Scrolling stays locked until the evaluator reports a result or an error.
            view.setCanScroll(false);
            if (evaluator != null) {
                EvaluateSentence sentence = sentences.get(position);
                evaluator.startEvaluate(sentence, position);
                remainingTime = estimateTotalTime(sentence.getText());
                LogManager.info(tag, "totalTime:" + remainingTime);
                sentence.setTotalProgress(remainingTime);
                Message message = new Message();
                message.what = 0;
                message.arg1 = position;
                timerHandler.sendMessageDelayed(message, tickInterval);
            }
        }
    }

    @Override
    public void start() {
        Retrofit retrofit = new Retrofit.Builder().baseUrl(UrlBuilder.getBaseUrl())
                .addConverterFactory(GsonConverterFactory.create())
                .build();
        TextbookApi textbookApi = retrofit.create(TextbookApi.class);
        retrofit2.Call<JsonObject> call = AppConfig.hasFlagF?textbookApi.checkEvaluationLegacy(AppConfig.basePath):
                textbookApi.checkEvaluation(AppConfig.basePath);
        call.enqueue(new retrofit2.Callback<JsonObject>() {
            @Override
            public void onResponse(retrofit2.Call<JsonObject> call, retrofit2.Response<JsonObject> response) {
                if(response != null && response.body() != null) {
                    try {
                        String json = response.body().toString();
                        SharePermissionBean bean = new Gson().fromJson(json, SharePermissionBean.class);
                        if ("110".equals(bean.getErrcode()) && bean.isInvalid()) {
                            view.setShareEnabled(true);
                            return;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                view.setShareEnabled(false);
            }

            @Override
            public void onFailure(retrofit2.Call<JsonObject> call, Throwable t) {
                view.setShareEnabled(false);
            }
        });
    }

    @Override
    public void playSentence(List<EvaluateSentence> sentences, int position) {
        // The last position is the summary row, so any playback is stopped and nothing new starts.
        if(sentences == null || sentences.size()-1 == position){
            //播放最后一个不播放
            if(audioPlayer != null){
                audioPlayer.stop();
            }
            return;
        }
        // Source playback is refused while a recording is being evaluated.
        if(isTesting){
            ToastUtils.makeToast(context,"测评中…").show();
            return;
        }
        this.sentences = sentences;
        if(listenMode == 1 && this.currentIndex == position) {
            if (playState == 2) {
                audioPlayer.stop();
                return;
            } else if (playState == 1) {
                audioPlayer.resume();
                return;
            }
        }
        audioPlayer.stop();
        currentIndex = position;
        listenMode = 1;
        if(sentences != null && sentences.size()>position) {
            LogManager.info(tag, "onListenOnline: sid==" + sentences.get(position).getS_id() + "...start==" + sentences.get(position).getStr_date() + "...stop==" + sentences.get(position).getEnd_date());
            File file = new File(ResourcePathUtils.getRootDir() + sentences.get(position).getFile_path());
            if (file.exists()) {
                // Start and end times are second strings converted to milliseconds, e.g. "1.25" →
                // 1250, to play only this sentence's part of the shared file.
                int start = (int) (Double.parseDouble(sentences.get(position).getStr_date()) * 1000);
                int end = (int) (Double.parseDouble(sentences.get(position).getEnd_date()) * 1000);
                audioPlayer.playOriginal(this.sentences.get(position), file, start, end);
            } else {
                downloadAudio(sentences.get(position).getFile_path());
            }
        }
    }

    @Override
    public void stopRecording(List<EvaluateSentence> sentences, int position) {

        if(listenMode == 2 && this.currentIndex == position) {
            if (playState == 2) {
                audioPlayer.stop();
                return;
            } else if (playState == 1) {
                audioPlayer.resume();
                return;
            }
        }
        // Playback is stopped before the testing check, so a press during a test still silences
        // any playing clip before the toast is shown.
        audioPlayer.stop();
        if(isTesting){
            ToastUtils.makeToast(context,"测评中…").show();
            return;
        }
        listenMode = 2;
        this.sentences = sentences;
        this.currentIndex = position;
        // The recording path is built from the context, the channel and the sentence's s_id, so
        // each sentence has its own recording file.
        File file = new File(EvaluateFileUtils.getAudioFilePath(context, AppConfig.getChannel(), sentences.get(position).getS_id()));
        LogManager.info(tag, "" + EvaluateFileUtils.getAudioFilePath(context, AppConfig.getChannel(), sentences.get(position).getS_id()));
        audioPlayer.playMine(this.sentences.get(this.currentIndex), file);
    }
}
