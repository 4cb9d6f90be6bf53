/*
 * Runs a listen-and-repeat evaluation screen for one group of sentences passed in the intent.
 * bindGroup appends a blank sentence and a blank track as a final card. It shows the sentences in
 * a horizontal snapping carousel with an indicator, and starts a chain in which PreloadThread, the
 * handler and DownloadThread fetch each sentence's reference audio into the cache one index at a
 * time. Scrolling sets currentPosition, which drives clip playback (stopped at the sentence's end
 * time by a 100 ms timer), recording through XFEvaluate, and the listen and share buttons. Results
 * are written to both the sentence and its index-aligned track. On exit the track data is posted
 * for upload unless a share was started or no channel is set.
 */
package com.velvalix.frame.diandu.activity;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.iflytek.cloud.EvaluatorListener;
import com.iflytek.cloud.EvaluatorResult;
import com.iflytek.cloud.SpeechError;
import com.iflytek.ise.result.Result;
import com.iflytek.ise.result.entity.Word;
import com.iflytek.ise.result.xml.XmlResultParser;
import com.velvalix.frame.analytics.core.EventLogger;
import com.velvalix.frame.file.StringUtils2;
import com.velvalix.frame.diandu.R;
import com.velvalix.frame.diandu.XunFei.XFEvaluate;
import com.velvalix.frame.diandu.XunFei.callback.EvaluateResult;
import com.velvalix.frame.diandu.XunFei.view.RecordButton;
import com.velvalix.frame.diandu.adapter.CardAdapter;
import com.velvalix.frame.diandu.adapter.IndicatorAdapter;
import com.velvalix.frame.diandu.adapter.SentenceAdapter;
import com.velvalix.frame.diandu.api.TextbookApi;
import com.velvalix.frame.diandu.bean.EvaluateGroup;
import com.velvalix.frame.diandu.bean.EvaluateSentence;
import com.velvalix.frame.diandu.bean.PlayTrackInfo;
import com.velvalix.frame.diandu.bean.SharePermissionBean;
import com.velvalix.frame.diandu.bean.TracksData;
import com.velvalix.frame.diandu.cache.DatabaseManager;
import com.velvalix.frame.diandu.config.AppConfig;
import com.velvalix.frame.diandu.event.ChangePositionEvent;
import com.velvalix.frame.diandu.event.ChangeTitleEvent;
import com.velvalix.frame.diandu.event.SystemShareEvent;
import com.velvalix.frame.diandu.event.UploadEvaluateDataEvent;
import com.velvalix.frame.diandu.event.UploadSignEvent;
import com.velvalix.frame.diandu.net.SignedUrlLoader;
import com.velvalix.frame.diandu.net.UrlBuilder;
import com.velvalix.frame.diandu.utils.EvaluateUtils;
import com.velvalix.frame.diandu.utils.Md5Utils;
import com.velvalix.frame.diandu.utils.NetUtils;
import com.velvalix.frame.diandu.utils.NetworkUtils;
import com.velvalix.frame.diandu.utils.PrefsUtils;
import com.velvalix.frame.diandu.utils.QrCodeUtils;
import com.velvalix.frame.diandu.view.CarouselController;
import com.velvalix.frame.diandu.view.ToastUtils;
import com.velvalix.frame.log.LogManager;
import com.velvalix.frame.pepbook.io.StreamWrapper;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import okhttp3.OkHttpClient;
import okhttp3.Request;

import okio.BufferedSink;
import okio.Okio;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import retrofit2.Call;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Two MediaPlayers are kept apart: onlinePlayer plays a time slice of a sentence's downloaded
 * reference audio, and offlinePlayer plays the user's own recording. Each has a playing flag that
 * is set in its prepared callback, so a flag can lag its player while it prepares. Stop paths
 * either release and null a player or only reset it (startEvaluate, and offlinePlayer in
 * updateCurrentSentence), so later code checks for null and isPlaying before acting.
 */
public class EvaluateActivity extends BaseActivity implements View.OnClickListener {
    private TextView unitText;
    private ImageView backButton;
    private TextView gradeText;
    private ImageView shareButton;
    private RecyclerView contentRecycler;
    private CardAdapter sentenceAdapter;
    private RecyclerView indicatorRecycler;
    /**
     * Holds the group's sentences plus the blank card that bindGroup appends, so real sentences
     * are indices 0 to size-2. The same list object is given to the card adapter, the indicator
     * adapter and the preload threads.
     */
    private List<EvaluateSentence> sentences;
    private int currentPage;
    private String chapterId;
    private String bookId;
    private String bookInfo;
    /**
     * Page number shown in the title; defaults to 1 when the extra is absent.
     */
    private int page;
    private boolean fromPcbg;
    private XFEvaluate evaluator;
    private IndicatorAdapter indicatorAdapter;
    private LinearLayoutManager layoutManager;
    /**
     * Carousel position handed to the snap controller when the list is built; defaults to 0.
     */
    private int startIndex;
    private String groupId;
    /**
     * Track of the sentence being recorded, taken from playTrackInfo at the same index as the
     * sentence.
     */
    private TracksData tracksData;
    /**
     * Track data for the whole group, index-aligned with sentences. Evaluation scores and word
     * results are written into it, and it is serialized for sharing and for the upload on destroy.
     */
    private PlayTrackInfo playTrackInfo;
    private CarouselController snapHelper;
    private RecordButton recordButton;
    /**
     * Index of the card treated as current, set by the scroll listener. Recording, listening to
     * one's own recording, the timer's stop of a clip and the share check all read it.
     */
    private int currentPosition;
    private Timer timer;
    private TimerTask timerTask;
    private TextView recordText;
    private EvaluateGroup group;
    private MediaPlayer onlinePlayer;
    private MediaPlayer offlinePlayer;
    /**
     * Set in offlinePlayer's prepared callback and cleared on completion or stop; while true,
     * playOfflineAudio refuses to start another playback.
     */
    private boolean offlinePlaying;
    /**
     * Set once onlinePlayer has started a clip and cleared wherever the clip is stopped;
     * onItemClick ignores taps while it is true and the player is not reported as playing.
     */
    private boolean onlinePlaying;
    /**
     * Clip bounds in milliseconds for the sentence last passed to playOnlineSentence; the timer
     * stops playback once the position reaches endMs.
     */
    private int startMs = 0, endMs = 0;
    private String downloadUrl;
    private String currentFilePath;
    /**
     * Index in sentences that the preload chain is working on. PreloadThread and DownloadThread
     * advance it on their own threads just before posting message 4, and DownloadThread reads it
     * in both its constructor and its run method.
     */
    private int downloadIndex;
    /**
     * Set when a share is started from onClick; onDestroy then skips posting the upload event.
     */
    private boolean shared;
    /**
     * Intent extra read by loadSharePermission: "1" shows the share button and "2" hides it
     * without a network call; any other value, or null, asks the server.
     */
    private String sharePermission;
    /**
     * Last position updateCurrentSentence acted on. It starts at 0, so a scroll that settles on
     * the first card does not replay or reset it.
     */
    private int lastPosition;
    private int scrollPosition = 0;
    /**
     * Copied from ChangeTitleEvent by changeTitle.
     */
    private boolean completed;
    /**
     * True when bookInfo contains the word for English; decides whether startEvaluate may send a
     * sentence's translate text instead of its text.
     */
    private boolean english = false;
    /**
     * Low-scoring words of the latest English result as one dash-joined string, e.g. "cat-dog-";
     * the same string is also stored on the sentence.
     */
    String lowScoreWordsText;
    /**
     * List object given to CardAdapter in bindGroup; it holds the low-scoring words of the most
     * recent English result only, not one list per sentence.
     */
    ArrayList<Word> lowScoreWords = new ArrayList<Word>();

    //筛选得分低于2分的单词，排除sil和fil
    private ArrayList filterLowScoreWords(ArrayList<Word> words) {
        // A word is kept only if its total_score is strictly below 2, so 1.9 stays and 2.0 does
        // not. The sil/fil test is a substring match on content, so any word containing either run
        // of letters is skipped as well. The result is a new list and the input is not changed.
        ArrayList<Word> lowScoreWord = new ArrayList<Word>();
        for (Word w : words) {
            if (w.total_score < 2 && !w.content.contains("sil") && !w.content.contains("fil")) {
                lowScoreWord.add(w);
            }
        }
        return lowScoreWord;
    }

    /**
     * Installs the two card callbacks. onItemClick toggles the reference clip for the tapped card,
     * and onListenClick toggles playback of the user's recording. Each first stops the other
     * player, so only one sound plays. Nothing is installed when the adapter is null.
     */
    private void bindSentenceClicks(final CardAdapter adapter, final List<EvaluateSentence> sentences) {
        if (adapter != null) {
            adapter.setListener(new SentenceAdapter.SentenceClickListener() {
                @Override
                public void onItemClick(View view, final int position) {
                    // A tap while a clip is playing acts as stop. The player is released so the
                    // next tap builds a fresh one, and the method returns without replaying.
                    if (onlinePlayer != null && onlinePlayer.isPlaying()) {
                        onlinePlayer.stop();
                        onlinePlayer.release();
                        onlinePlayer = null;
                        onlinePlaying = false;
                        sentences.get(position).setOnlineListening(false);
                        adapter.notifyDataSetChanged();
                        return;
                    }
                    if (onlinePlaying) {
                        return;
                    }
                    // The user's recording is stopped and released before the reference clip
                    // starts.
                    offlinePlaying = false;
                    if (offlinePlayer != null && offlinePlayer.isPlaying()) {
                        sentences.get(position).setOfflineListening(false);
                        adapter.notifyDataSetChanged();
                        offlinePlayer.stop();
                        offlinePlayer.release();
                        offlinePlayer = null;
                    }
                    EventLogger.logEvent("dd010037", sentences.get(position).getS_id(), "", "g_id:" + groupId);
                    playOnlineSentence(position);
                }

                @Override
                public void onListenClick(View view, final int position) {
                    try {
                        // A tap while the recording plays stops it; otherwise any clip is stopped
                        // and the recording is started.
                        if (offlinePlayer != null && offlinePlayer.isPlaying()) {
                            offlinePlayer.stop();
                            offlinePlayer.release();
                            offlinePlayer = null;
                            offlinePlaying = false;
                            sentences.get(position).setOfflineListening(false);
                            adapter.notifyDataSetChanged();
                        } else {
                            onlinePlaying = false;
                            if (onlinePlayer != null && onlinePlayer.isPlaying()) {
                                sentences.get(position).setOnlineListening(false);
                                adapter.notifyDataSetChanged();
                                onlinePlayer.stop();
                                onlinePlayer.release();
                                onlinePlayer = null;
                            }
                            EventLogger.logEvent("dd010038", sentences.get(position).getS_id(), "", "g_id:" + groupId);
                            // The recording chosen is the one for currentPosition, not the tapped
                            // position; position serves only the listening flag and the log event.
                            EvaluateSentence eSentence = sentences.get(currentPosition);
                            // The path is the one startEvaluate saved under this s_id, and it is
                            // written before evaluation ends, so the file may not exist yet. In
                            // that case a toast is shown instead of playback.
                            String audioPath = DatabaseManager.getInstance().getAudioPath(eSentence.getS_id());
                            if (audioPath == null || TextUtils.isEmpty(audioPath)) {
                                return;
                            }
                            File file = new File(audioPath);
                            if (file.exists()) {
                                playOfflineAudio(audioPath, eSentence);
                            } else {
                            	ToastUtils.makeToast(EvaluateActivity.this,"请先录音",Toast.LENGTH_SHORT).show();
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    private void loadGroup(EvaluateGroup group) {
        bindGroup(group);
    }

    /**
     * Hands the share data to ShareActivity: the group JSON under "sentence", the track JSON under
     * "playInfo", the description under "str", plus the isFromPcbg flag.
     */
    private void startShare(UploadSignEvent event) {
        String sentence = event.getSentence();
        String item_translate = event.getItem_translate();
        String des = event.getDes();
        EvaluateGroup evaluateGroup = new Gson().fromJson(sentence, EvaluateGroup.class);
        PlayTrackInfo info = new Gson().fromJson(sentence, PlayTrackInfo.class);

        evaluateGroup.getSentences();

        Intent intent = new Intent(EvaluateActivity.this, ShareActivity.class);
        intent.putExtra("sentence", sentence);
        intent.putExtra("playInfo", item_translate);
        intent.putExtra("str", des);
        intent.putExtra("isFromPcbg", event.isFromPcbg());
        startActivity(intent);
    }

    /**
     * Plays from a copy in the temporary audio directory, or from the original file if copying
     * fails. prepareAsync returns at once, so the caller attaches its listeners right after this
     * call, and playback begins only in onPrepared. An IOException from setDataSource is printed
     * and the player is left unprepared.
     */
    private void prepareOnlinePlayer(File file) {
        if (onlinePlayer == null) {
            onlinePlayer = new MediaPlayer();
        }
        File tempAudioFile = copyToTempCache(file);
        try {
            onlinePlayer.setDataSource(tempAudioFile.getAbsolutePath());
            onlinePlayer.prepareAsync();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Plays the user's recording at audioPath. The offlinePlaying guard drops a second request
     * while one plays. The completion listener releases and nulls the player, so the next call
     * creates a new one. If setDataSource or prepareAsync throws, the flag is cleared and the
     * exception printed.
     */
    private void playOfflineAudio(String audioPath, final EvaluateSentence sentence) {
        if (offlinePlaying) {
            return;
        }
        try {
            if (offlinePlayer == null) {
                offlinePlayer = new MediaPlayer();
            }
            offlinePlayer.setDataSource(audioPath);
            offlinePlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mediaPlayer) {
                    offlinePlayer.start();
                    sentence.setOfflineListening(true);
                    offlinePlaying = true;
                    sentenceAdapter.notifyDataSetChanged();
                }
            });
            offlinePlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mediaPlayer) {
                    if (offlinePlayer != null) {
                        sentence.setOfflineListening(false);
                        offlinePlaying = false;
                        offlinePlayer.release();
                        offlinePlayer = null;
                        sentenceAdapter.notifyDataSetChanged();
                    }
                }
            });
            offlinePlayer.prepareAsync();
        } catch (Exception exception) {
            offlinePlaying = false;
            exception.printStackTrace();
        }
    }

    /**
     * Copies a cached reference file into a temporary directory and returns the copy. The
     * directory path is getCacheDir() joined to "audio_d_temp" by plain string concatenation, with
     * no separator. A copy already present is reused without copying again; on any exception the
     * original file is returned.
     */
    private File copyToTempCache(File originalAudio) {
        try {
            String tempDir = getCacheDir() + "audio_d_temp";
            File tempFileDir = new File(tempDir);
            if (!tempFileDir.exists()) {
                tempFileDir.mkdirs();
            }
            File tempFile = new File(tempDir, originalAudio.getName());
            // Pruning runs before the existence check and spares the target, so a cached copy of
            // this file survives and only other copies are removed.
            cleanOldAudio(tempFileDir, tempFile);
            if (tempFile.exists()) {
                return tempFile;
            }
            FileInputStream fis = new FileInputStream(originalAudio);
            NetUtils.copyToFile(new StreamWrapper(fis), tempFile);
            LogManager.info("EvaluateActivity", "file size is" + tempFile.length());
            return tempFile;
        } catch (Exception e) {
            e.printStackTrace();
            return originalAudio;
        }
    }

    /**
     * Fills the screen from one group. When the group has no sentences, it closes the activity and
     * returns early. Otherwise it builds the track data, the carousel, the indicator, the click
     * handlers and the scroll listener, and starts the preload chain. It uses the views set in
     * initViews, so it must run after them.
     */
    private void bindGroup(EvaluateGroup group) {
        unitText.setText(group.getName());
        sentences = group.getSentences();
        groupId = group.getG_id();
        // An empty or null list closes the screen and skips the rest of this method.
        if (sentences == null || sentences.size() == 0) {
        	ToastUtils.makeToast(getApplicationContext(),"当前页面没有测评内容",Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        playTrackInfo = EvaluateUtils.toPlayTrackInfo(group, bookId, chapterId);
        // A blank track and a blank sentence are appended together, so both lists grow by one and
        // an index still picks a sentence and its track. The extra card is the final one, which
        // updateCurrentSentence treats as the share card and computeAverageScore leaves out.
        TracksData tracksData = new TracksData();
        playTrackInfo.getTracks().add(playTrackInfo.getTracks().size(), tracksData);
        EvaluateSentence evaluateSentence = new EvaluateSentence();
        evaluateSentence.setOnlineListening(false);
        sentences.add(sentences.size(), evaluateSentence);
        layoutManager = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
        contentRecycler.setLayoutManager(layoutManager);
        sentenceAdapter = new CardAdapter(sentences,lowScoreWords,this);
        contentRecycler.setAdapter(sentenceAdapter);
        snapHelper = new CarouselController();
        // The controller starts at the index passed in the intent.
        snapHelper.setCurrentPosition(startIndex);
        // Clears any fling listener already on the list before the controller is attached.
        contentRecycler.setOnFlingListener(null);
        snapHelper.attachToRecyclerView(contentRecycler);
        bindSentenceClicks(sentenceAdapter, sentences);
        // Starts the audio preload chain at downloadIndex, which is 0 on first entry.
        new PreloadThread(sentences).start();
        LinearLayoutManager indicatorLayoutManager = new LinearLayoutManager(this);
        indicatorLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        indicatorAdapter = new IndicatorAdapter(this, sentences);
        indicatorRecycler.setLayoutManager(indicatorLayoutManager);
        indicatorRecycler.setAdapter(indicatorAdapter);
        contentRecycler.addOnScrollListener(new RecyclerView.OnScrollListener() {
                                                @Override
                                                public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                                                    layoutManager.findFirstVisibleItemPosition();
                                                    layoutManager.findLastVisibleItemPosition();
                                                    LogManager.info("EvaluateActivity", "onScrollStateChanged: ....");
                                                    // findFirstCompletelyVisibleItemPosition gives -1
                                                    // while no card is fully on screen, as in mid-swipe;
                                                    // the snap controller's index is used then.
                                                    currentPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
                                                    if (currentPosition < 0) {
                                                        currentPosition = snapHelper.getCurrentPosition();
                                                    }
                                                    scrollPosition = currentPosition;
                                                    indicatorAdapter.setSelectedIndex(currentPosition);
                                                    indicatorAdapter.notifyDataSetChanged();
                                                    // updateCurrentSentence returns early when the index
                                                    // has not changed, so repeated state changes within
                                                    // one swipe act once.
                                                    updateCurrentSentence();
                                                    super.onScrollStateChanged(recyclerView, newState);
                                                }

                                                @Override
                                                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                                                    super.onScrolled(recyclerView, dx, dy);
                                                }
                                            }
        );
    }

    /**
     * Polls onlinePlayer every 100 ms on the Timer's own thread, starting at once, and ends a clip
     * once its position reaches endMs. Example: a sentence with str_date 2.5 and end_date 4.0
     * gives startMs 2500 and endMs 4000, so playback stops on the first tick at or after 4000 ms.
     * Only the adapter refresh is posted to the UI thread; the listening flag for currentPosition
     * is changed on the timer thread.
     */
    private void startPlaybackTimer() {
        timer = new Timer();
        timerTask = new TimerTask() {
            @Override
            public void run() {
                try {
                    if (onlinePlayer != null && onlinePlayer.isPlaying()) {
                        if (onlinePlayer.getCurrentPosition() >= endMs) {
                            LogManager.info("EvaluateActivity", "run: mediaPlayer.getCurrentPosition()");
                            onlinePlaying = false;
                            onlinePlayer.stop();
                            onlinePlayer.release();
                            onlinePlayer = null;
                            sentences.get(currentPosition).setOnlineListening(false);
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    sentenceAdapter.notifyDataSetChanged();
                                }
                            });
                        }
                    }
                } catch (Exception e) {
                    // Any exception is printed and swallowed, so one failing tick does not cancel
                    // the Timer.
                    e.printStackTrace();
                }
            }
        };
        timer.schedule(timerTask, 0, 100);
    }

    /**
     * Looks up the views and wires the evaluator. XFEvaluate is the record button's recording
     * strategy, ResultCallback receives its volume updates, and the button's onStart callback runs
     * the permission check. The record button starts disabled; updateCurrentSentence enables it
     * when a card other than the last becomes current. The title is bookInfo followed by the page,
     * e.g. book info X and page 12 give "X·第12页".
     */
    private void initViews() {
        backButton = (ImageView) findViewById(R.id.iv_back);
        contentRecycler = (RecyclerView) findViewById(R.id.recy_content);
        indicatorRecycler = (RecyclerView) findViewById(R.id.recy_indictor);
        recordButton = (RecordButton) findViewById(R.id.record_btn);
        unitText = (TextView) findViewById(R.id.tv_unit);
        gradeText = (TextView) findViewById(R.id.tv_grade);
        recordText = (TextView) findViewById(R.id.tv_record);
        shareButton = (ImageView) findViewById(R.id.iv_upload_share);
        evaluator = new XFEvaluate(this);
        recordButton.setRecordStrategy(evaluator);
        evaluator.setOnEvaluateResult(new ResultCallback());
        backButton.setOnClickListener(this);
        recordButton.setEnabled(false);
        recordButton.setClickable(false);
        recordButton.setEva(new RecordButton.RecordListener() {
            @Override
            public void onStart() {
                checkRecordPermission();
            }
        });
        gradeText.setText(bookInfo + "·第" + page + "页");
        shareButton.setImageResource(R.drawable.share_black);
    }

    /**
     * Receives evaluator callbacks. Only the volume is used, forwarded to the record button's
     * dialog image; score and failure text are ignored here, since scores arrive through
     * EvaluateListener.
     */
    private class ResultCallback implements EvaluateResult {

        @Override
        public void showResult(float i) {
        }

        @Override
        public void setDialogImg(int vol) {
            recordButton.setDialogImage(vol);
        }

        @Override
        public void setEvaluateFailerText(String s) {
        }
    }

    /**
     * Starts evaluation when RECORD_AUDIO is already granted; otherwise asks for it with request
     * code 10001, which onRequestPermissionsResult matches.
     */
    private void checkRecordPermission() {
        int mRecordPermssion = ContextCompat.checkSelfPermission(EvaluateActivity.this, Manifest.permission.RECORD_AUDIO);
        if (mRecordPermssion != PackageManager.PERMISSION_GRANTED) {
            LogManager.info("EvaluateActivity", "获取录音权限");
            ActivityCompat.requestPermissions(EvaluateActivity.this, new String[]{Manifest.permission.RECORD_AUDIO}, 10001);
        } else {
            startEvaluate();
        }
    }

    /**
     * Records and scores the current card. Any playing clip or recording is reset first and its
     * listening flag cleared. The evaluator gets the sentence, a file to write the recording to
     * and an EvaluateListener bound to this sentence and its track.
     */
    private void startEvaluate() {
        LogManager.info("EvaluateActivity", "startEvaluate");
        if (offlinePlayer != null && offlinePlayer.isPlaying()) {
            if (sentenceAdapter != null) {
                offlinePlayer.reset();
                offlinePlaying = false;
                sentences.get(currentPosition).setOfflineListening(false);
                sentenceAdapter.notifyDataSetChanged();
            }
        }
        if (onlinePlayer != null && onlinePlayer.isPlaying()) {
            if (sentenceAdapter != null) {
                onlinePlaying = false;
                onlinePlayer.reset();
                sentences.get(currentPosition).setOnlineListening(false);
                sentenceAdapter.notifyDataSetChanged();
            }
        }
        if (sentences != null && sentences.size() > 0) {
            if (evaluator == null) {
                evaluator = new XFEvaluate(this);
            }
            final EvaluateSentence evaluateSentence = sentences.get(currentPosition);
            // The track at the same index receives the score; the two lists were aligned in
            // bindGroup.
            tracksData = playTrackInfo.getTracks().get(currentPosition);
            // The recording's name is the MD5 of channel plus s_id, so the same sentence for the
            // same channel always maps to the same file under the external cache directory.
            String audioFilePath = "/" + Md5Utils.md5(AppConfig.channel
                    + evaluateSentence.getS_id()) + ".mp3";
            audioFilePath = getExternalCacheDir().getAbsolutePath() + audioFilePath;
            // Non-English books evaluate the translate text when present. A
            // "<customizer:interphonic>" line is added before it, and each literal backslash-n is
            // turned into a real line break. English books always use the sentence text.
            if (!english) {
                if (!StringUtils2.isEmpty(evaluateSentence.getTranslate())) {
                    String desc = "<customizer:interphonic>\n" + evaluateSentence.getTranslate().replace("\\n", "\n");
                    evaluator.startEvaluate(desc, new File(audioFilePath), new EvaluateListener(evaluateSentence, tracksData));
                } else {
                    evaluator.startEvaluate(evaluateSentence.getText(), new File(audioFilePath), new EvaluateListener(evaluateSentence, tracksData));
                }
            } else {
                evaluator.startEvaluate(evaluateSentence.getText(), new File(audioFilePath), new EvaluateListener(evaluateSentence, tracksData));
            }
            // The path is stored as soon as evaluation starts, before the file is complete, so
            // onListenClick can look it up by s_id.
            DatabaseManager.getInstance().insertAudioPath(evaluateSentence.getS_id(), audioFilePath);
            EventLogger.logEvent("dd010039", sentences.get(currentPosition).getS_id(), "", "g_id:" + groupId);
        }
    }

    private void bindClickListeners() {
        recordButton.setOnClickListener(this);
        shareButton.setOnClickListener(this);
    }

    /**
     * Averages the scores of the real sentences, leaving out the blank final card. Each score
     * string is parsed and truncated to an int, then the mean is rounded half up. Example: "80",
     * "75" and "90.6" plus the blank card give 80 + 75 + 90 = 245, and 245 / 3 = 81.67, plus 0.5
     * is 82.17, so the result is 82. Every real sentence must hold a numeric score; onClick checks
     * hasAllScores before calling it.
     */
    private int computeAverageScore() {
        int sum = 0;
        for (int i = 0; i < sentences.size() - 1; i++) {
            sum += (int) Double.parseDouble(sentences.get(i).getScore());
        }
        return (int) (sum * 1.0 / (sentences.size() - 1) + 0.5);
    }

    /**
     * Evaluator listener bound to one sentence and its track when recording starts, so results are
     * written to that card even if the user scrolls away before they arrive.
     */
    private class EvaluateListener implements EvaluatorListener {

        private EvaluateSentence sentence;
        private TracksData tracks;

        public EvaluateListener(EvaluateSentence evaluateSentence, TracksData tracksData) {
            sentence = evaluateSentence;
            tracks = tracksData;
        }

        @Override
        public void onVolumeChanged(int i, byte[] bytes) {
            recordButton.setDialogImage(i);
        }

        @Override
        public void onBeginOfSpeech() {
        }

        @Override
        public void onEndOfSpeech() {
        }

        /**
         * A failed evaluation scores the sentence 0 and clears its low-word text; the track is not
         * changed.
         */
        @Override
        public void onError(SpeechError speechError) {
            sentence.setScore("0");
            sentence.setLowWord("");
            if (sentenceAdapter != null) {
                sentenceAdapter.notifyDataSetChanged();
            }
        }

        /**
         * Only the final callback carries the result; earlier ones just refresh the adapter. The
         * XML is parsed, the score is written to the sentence and the track, and for English the
         * low-scoring words are refreshed.
         */
        @Override
        public void onResult(EvaluatorResult evaluatorResult, boolean isLast) {
            String text = "";
            if (isLast) {
                text += evaluatorResult.getResultString();
                if (!TextUtils.isEmpty(text)) {
                    XmlResultParser xmlResultParser = new XmlResultParser();
                    Result parse = xmlResultParser.parse(text);
                    if (parse != null) {
                        String language = parse.language;
                        // Word results come from the first parsed sentence only.
                        ArrayList<Word> words = parse.sentences.get(0).words;
                        // total_score is scaled by 20 and rounded half up by adding 0.5 before
                        // truncation: 4.2 gives 84.5, so 84; 3.96 gives 79.7, so 79.
                        float v = 0.5f + parse.total_score * 20;
                        sentence.setScore(((int) v) + "");
                        tracks.setScore((int) v);
                        // The single duration is end_date minus str_date, truncated to an int, so
                        // 4.0 and 2.5 give 1.
                        ArrayList<Integer> durations = new ArrayList<Integer>();
                        EvaluateSentence evaluateSentence = sentence;
                        if (evaluateSentence != null) {
                            durations.add((int) (Double.parseDouble(evaluateSentence.getEnd_date()) - Double.parseDouble(evaluateSentence.getStr_date())));
                        }
                        tracks.setDurations(durations);
                        // Chinese results store no word list on the track; a language other than
                        // cn or en leaves the track's words as they were.
                        if (language.equals("cn")) {
                            tracks.setWords(null);
                        } else if (language.equals("en")) {
                            tracks.setWords(EvaluateUtils.toScoreResults(words));
                            // lowScoreWords is the list the adapter was built with, so it is
                            // refilled in place; the sentence keeps its own copy.
                            lowScoreWords.clear();
                            lowScoreWordsText = "";
                            lowScoreWords.addAll(filterLowScoreWords(words));
                            // Each word is followed by a dash, so three words give three dashes
                            // and no words give an empty string.
                            for (int i = 0; i < lowScoreWords.size(); i++) {
                                lowScoreWordsText += lowScoreWords.get(i).content + "-";
                            }
                            sentence.setLowScore(new ArrayList<Word>(lowScoreWords));
                            sentence.setLowWord(lowScoreWordsText);
                        }
                    } else {
                        ToastUtils.makeToast(getApplicationContext(),"解析结果为空",Toast.LENGTH_SHORT).show();
                    }
                }
            }
            if (sentenceAdapter != null) {
                sentenceAdapter.notifyDataSetChanged();
            }
        }

        @Override
        public void onEvent(int i, int i1, int i2, Bundle bundle) {

        }
    }


    /**
     * Plays the reference clip for a card. The audio is looked up in the cache directory under the
     * last segment of the sentence's file_path, which is where DownloadThread saves it. If the
     * file is not there yet, the call returns silently; DownloadThread later calls this for index
     * 0 once the first file is saved.
     */
    public void playOnlineSentence(final int position) {
        if (sentences != null && sentences.size() > 0) {
            LogManager.info("EvaluateActivity", "onListenOnline: sid==" +
                    sentences.get(position).getS_id() +
                    "...start==" + sentences.get(position).getStr_date() + "...stop==" +
                    sentences.get(position).getEnd_date());
            String filePath = sentences.get(position).getFile_path();
            String[] split = filePath.split("/");
            String fileName = split[split.length - 1];
            File AudioFile = new File(getCacheDir(), fileName);
            if (!AudioFile.exists()) {
                return;
            }
            // str_date and end_date are in seconds and become milliseconds, e.g. 2.5 becomes 2500.
            startMs = (int) (Double.parseDouble(sentences.get(position).getStr_date()) * 1000);
            endMs = (int) (Double.parseDouble(sentences.get(position).getEnd_date()) * 1000);
            prepareOnlinePlayer(AudioFile);
            onlinePlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mediaPlayer) {
                    // The player starts and then seeks to startMs, and the timer supplies the stop
                    // at endMs, since consecutive sentences may share one file.
                    onlinePlayer.start();
                    onlinePlayer.seekTo(startMs);
                    onlinePlaying = true;
                    if (sentences != null && sentences.size() > position) {
                        sentences.get(position).setOnlineListening(true);
                    }
                    sentenceAdapter.notifyDataSetChanged();
                }
            });
            onlinePlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mediaPlayer) {
                    // Completion releases and nulls the player, so the next clip builds a new one.
                    onlinePlayer.release();
                    onlinePlayer = null;
                    onlinePlaying = false;
                    if (sentences != null && sentences.size() > position) {
                        sentences.get(position).setOnlineListening(false);
                    }
                    sentenceAdapter.notifyDataSetChanged();
                }
            });
        }
    }

    /**
     * One step of the preload chain, run off the main thread. For the sentence at downloadIndex,
     * it either finds the file cached and posts message 4 to check the next index, or requests a
     * signed URL and posts message 3 to start a DownloadThread. The chain ends at an empty
     * file_path, at the last index when its file is cached, or when the URL request fails, since
     * onError posts nothing.
     */
    class PreloadThread extends Thread {
        List<EvaluateSentence> sentences;

        public PreloadThread(List<EvaluateSentence> sentences) {
            this.sentences = sentences;
        }

        public void run() {
            currentFilePath = sentences.get(downloadIndex).getFile_path();
            if (currentFilePath == null || currentFilePath.isEmpty()) return;
            String[] split = sentences.get(downloadIndex).getFile_path().split("/");
            final String fileName = split[split.length - 1];
            File AudioFile = new File(getCacheDir(), fileName);
            if (AudioFile.exists()) {
                if (downloadIndex < sentences.size() - 1) {
                    Message message = new Message();
                    message.what = 4;
                    downloadIndex++;
                    handler.sendMessage(message);
                }
                return;
            }
            // onUrlReady hands the URL to the main-thread handler as message 3.
            new SignedUrlLoader(getApplicationContext(), AppConfig.channel, currentFilePath) {
                @Override
                public void onUrlReady(String url) {
                    Message message = new Message();
                    message.what = 3;
                    message.obj = url.toString();
                    handler.sendMessage(message);
                }

                @Override
                public void onError(String errorCode, String message) {

                }
            };
        }
    }

    /**
     * Downloads one sentence's audio into the cache directory and then continues the chain. The
     * constructor records the file path at downloadIndex. run skips the download, posting message
     * 4 instead, when that sentence reuses the previous sentence's file or the file is already
     * cached.
     */
    class DownloadThread extends Thread {

        List<EvaluateSentence> sentences;
        String url;
        String filePath;

        public DownloadThread(List<EvaluateSentence> sentences, String url) {
            this.sentences = sentences;
            this.url = url;
            Log.i("audio_loader", sentences.size() + "______" + downloadIndex);
            if (sentences != null && sentences.size() > downloadIndex)
                this.filePath = sentences.get(downloadIndex).getFile_path();
        }

        public void run() {

            // An index past the end of the list ends the chain.
            if (sentences.size() <= downloadIndex) return;
            String filePath = sentences.get(downloadIndex).getFile_path();
            String lastFilePath = "";
            if (downloadIndex == 0) {
                lastFilePath = "";
            } else {
                lastFilePath = sentences.get(downloadIndex - 1).getFile_path();
            }
            String[] split = this.filePath.split("/");
            final String fileName = split[split.length - 1];
            File AudioFile = new File(getCacheDir(), fileName);
            // && binds before ||, so the step is skipped either when the previous sentence has the
            // same non-empty file path or when the file already exists.
            if (!TextUtils.isEmpty(lastFilePath) && lastFilePath.equals(filePath) || AudioFile.exists()) {
                Message message = new Message();
                message.what = 4;
                downloadIndex++;
                handler.sendMessage(message);
                return;
            }
            // A new OkHttpClient is built for each download; the request is enqueued and the
            // response is handled on an OkHttp worker thread.
            Request request = new Request.Builder().url(url).build();
            OkHttpClient okHttpClient = new OkHttpClient();
            okHttpClient.newCall(request).enqueue(new okhttp3.Callback() {
                @Override
                public void onFailure(okhttp3.Call call, IOException e) {
                    // A failed request only logs, which ends the chain at this index.
                    e.printStackTrace();
                    LogManager.info("DOWNLOAD", "download failed");
                }

                @Override
                public void onResponse(okhttp3.Call call, okhttp3.Response response) throws IOException {
                    BufferedSink sink = null;
                    // A non-success status closes the body and stops the chain.
                    if (!response.isSuccessful()) {
                        response.body().close();
                        LogManager.info("DOWNLOAD", "download failed");
                        return;
                    }
                    try {
                        String[] split = DownloadThread.this.filePath.split("/");
                        final String fileName = split[split.length - 1];
                        // The file name comes from the path recorded in the constructor, the same
                        // name that PreloadThread and playOnlineSentence look for.
                        sink = Okio.buffer(Okio.sink(new File(getCacheDir(), fileName)));
                        sink.writeAll(response.body().source());
                        sink.close();
                        // At index 0 the first clip is played as soon as its file is saved, and
                        // last_position is stored as 0. At the last index nothing more is posted.
                        if (downloadIndex < sentences.size() - 1) {
                            if (downloadIndex == 0) {
                                playOnlineSentence(0);
                                PrefsUtils.putPrefInt(EvaluateActivity.this, "last_position", 0);
                            }
                            Message message = new Message();
                            message.what = 4;
                            downloadIndex++;
                            handler.sendMessage(message);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        if (sink != null) {
                            sink.close();
                        }
                    }
                }
            });

        }
    }

    // 3：已取得下载地址，开始下载；4：继续预加载下一句音频
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // The handler is created with the activity and runs on the main thread. Each message
            // starts the next worker thread, so one preload or download step finishes before the
            // next begins.
            switch (msg.what) {
                case 3:
                    downloadUrl = (String) msg.obj;
                    new DownloadThread(sentences, downloadUrl).start();
                    break;
                case 4:
                    new PreloadThread(sentences).start();
                    break;
            }
            super.handleMessage(msg);
        }
    };

    /**
     * Deletes every file in dir except one whose name matches targetFile case-insensitively, but
     * only once dir holds more than three entries. Example: four files including the target leave
     * only the target; three files are left alone.
     */
    void cleanOldAudio(File dir, File targetFile) {
        if (dir.listFiles() != null && dir.listFiles().length > 3) {
            for (File file : dir.listFiles()) {
                if (!file.getName().equalsIgnoreCase(targetFile.getName())) {
                    file.delete();
                }
            }
        }
    }

    /**
     * Reacts to a new current card. It stops any playback, sets the record and share controls for
     * that card, stores the index under "last_position" and starts the card's reference clip. It
     * runs only when currentPosition differs from lastPosition. On the blank final card recording
     * is disabled and the share icon changes; on any other card recording is enabled.
     */
    public void updateCurrentSentence() {
        try {
            if (lastPosition == currentPosition) {
                return;
            }
            lastPosition = currentPosition;
            PrefsUtils.getPrefInt(this, "last_position", 0);
            if (offlinePlayer != null && offlinePlayer.isPlaying()) {
                offlinePlayer.reset();
                offlinePlaying = false;
                sentences.get(currentPosition).setOfflineListening(false);
            }
            if (onlinePlayer != null && onlinePlayer.isPlaying()) {
                onlinePlaying = false;
                onlinePlayer.stop();
                onlinePlayer.release();
                onlinePlayer = null;
                sentences.get(currentPosition).setOnlineListening(false);
            }
            if (currentPosition == sentences.size() - 1) {
                shareButton.setImageResource(R.drawable.share);
                recordButton.setImageResource(R.drawable.tape_3);
                recordText.setVisibility(View.INVISIBLE);
                recordButton.setClickable(false);
                recordButton.setEnabled(false);
                recordButton.setDisabled(true);
            } else {
                shareButton.setImageResource(R.drawable.share_black);
                recordButton.setImageResource(R.drawable.tape_1);
                recordText.setVisibility(View.VISIBLE);
                recordButton.setClickable(true);
                recordButton.setEnabled(true);
                recordButton.setDisabled(false);
            }
            // The listening flag is set here, before playOnlineSentence prepares the clip.
            sentences.get(currentPosition).setOnlineListening(true);
            PrefsUtils.putPrefInt(this, "last_position", currentPosition);
            playOnlineSentence(currentPosition);
            sentenceAdapter.notifyDataSetChanged();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Decides whether the share button shows. The intent extra settles it when it is "1" or "2";
     * otherwise the server is asked, through the legacy endpoint when AppConfig.hasFlagF is set.
     * The button shows only when the reply has errcode "110" and isInvalid() is true; any other
     * reply hides it, and a failed call or a parse error leaves it as it was. Retrofit delivers
     * the callback on the Android main thread, so the view is changed directly.
     */
    public void loadSharePermission() {

        if (sharePermission != null) {
            if (sharePermission.equals("1")) {
                shareButton.setVisibility(View.VISIBLE);
                return;
            } else if (sharePermission.equals("2")) {
                shareButton.setVisibility(View.GONE);
                return;
            }
        }
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(UrlBuilder.getBaseUrl())
                .addConverterFactory(GsonConverterFactory.create())
                .build();
        TextbookApi textbookApi = retrofit.create(TextbookApi.class);
        Call<JsonObject> call;
        if (AppConfig.hasFlagF)
            call = textbookApi.checkEvaluationLegacy(AppConfig.basePath);
        else
            call = textbookApi.checkEvaluation(AppConfig.basePath);
        call.enqueue(new retrofit2.Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                if (response != null && response.body() != null) {
                    try {
                        String responseString = response.body().toString();
                        SharePermissionBean sharePermissionBean = new Gson().fromJson(responseString, SharePermissionBean.class);
                        if ("110".equals(sharePermissionBean.getErrcode())) {
                            if (sharePermissionBean.isInvalid()) {
                                shareButton.setVisibility(View.VISIBLE);
                            } else
                                shareButton.setVisibility(View.GONE);
                        } else
                            shareButton.setVisibility(View.GONE);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }


                }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
            }
        });
    }

    @Subscribe
    public void changeTitle(ChangeTitleEvent event) {
        if (event != null) {
            completed = event.isCompleted();
        }
    }

    @Subscribe
    public void getPosition(ChangePositionEvent changePositionEvent) {
    }


    /**
     * For the share button, a missing channel gives a toast and a missing network returns
     * silently, on any card. On the final card with every sentence scored, it marks the screen as
     * shared, logs dd010014 when opened from pcbg or dd010041 otherwise, and opens ShareActivity
     * with the group, the tracks and a description. On the final card without all scores it logs
     * dd010040 and shows a toast. On other cards nothing more happens.
     */
    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.iv_upload_share) {
        	if(TextUtils.isEmpty(AppConfig.channel)){
        		ToastUtils.makeToast(EvaluateActivity.this,"登入后才能分享",Toast.LENGTH_SHORT).show();
        		return;
        	}
            if (!NetworkUtils.isNetworkAvailable(EvaluateActivity.this)){
                return;
            }
            if (EvaluateUtils.hasAllScores(sentences) && currentPosition == (sentences.size() - 1)) {
                shared = true;
                try {
                    String eventKey = "dd010041";
                    if (!fromPcbg) {
                        eventKey = "dd010041";
                    } else {
                        eventKey = "dd010014";
                    }
                    EventLogger.logEvent(eventKey, "", "", groupId);
                    EvaluateGroup uploadGroup = new EvaluateGroup();
                    uploadGroup.setSentences(sentences);
                    uploadGroup.setG_id(groupId);
                    int i = computeAverageScore();
                    // The description is bookInfo, the group name and the rounded average, so an
                    // average of 82 ends in "得分82分".
                    String str = bookInfo + group.getName() + " 得分" + i + "分";
                    UploadSignEvent uploadSignEvent = new UploadSignEvent();
                    String sentence = new Gson().toJson(uploadGroup);
                    String item_translate = new Gson().toJson(playTrackInfo);
                    uploadSignEvent.setSentence(sentence);
                    uploadSignEvent.setItem_translate(item_translate);
                    uploadSignEvent.setDes(str);
                    uploadSignEvent.setFromPcbg(fromPcbg);
                    startShare(uploadSignEvent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (currentPosition == (sentences.size() - 1)) {
                EventLogger.logEvent("dd010040", "", "", "g_id:" + groupId);
                ToastUtils.makeToast(EvaluateActivity.this,"请评测完再分享",Toast.LENGTH_SHORT).show();
            }
        } else if (v.getId() == R.id.iv_back) {
            finish();
        }
    }

    /**
     * Reads the launch extras, then builds the screen in an order later steps rely on. initViews
     * runs before loadGroup because bindGroup fills the views, and loadGroup runs before
     * playOnlineSentence, which reads the sentences. playOnlineSentence(0) plays only if the first
     * audio file is already cached; otherwise DownloadThread starts it. The activity registers
     * with EventBus here and unregisters in onDestroy.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_evaluate);
        EventBus.getDefault().register(this);
        currentPage = getIntent().getIntExtra("currentPage", 0);
        chapterId = getIntent().getStringExtra("chapter_id");
        bookId = getIntent().getStringExtra("book_ID");
        bookInfo = getIntent().getStringExtra("book_info");
        startIndex = getIntent().getIntExtra("index", 0);
        page = getIntent().getIntExtra("page", 1);
        fromPcbg = getIntent().getBooleanExtra("isFromPcbg", false);
        sharePermission = getIntent().getStringExtra("isCanSharePermission");
        group = (EvaluateGroup) getIntent().getSerializableExtra("groupsBean");
        // english depends on whether bookInfo contains the word for English; bookInfo comes from
        // the "book_info" extra.
        english = bookInfo.contains("英语");
        initViews();
        loadSharePermission();
        bindClickListeners();
        loadGroup(group);
        startPlaybackTimer();
        playOnlineSentence(0);
        PrefsUtils.putPrefInt(EvaluateActivity.this, "last_position", 0);
    }

    /**
     * Tears down the screen. The sentences list is cleared and the close is logged with the group
     * id. If no share was started and a channel is set, the track data is posted as
     * UploadEvaluateDataEvent. Players are released only when playing, and the timer is cancelled.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (sentences != null) {
            sentences.clear();
        }
        EventLogger.logEventWithId("dd010036", group.getG_id());
        if (!shared && !TextUtils.isEmpty(AppConfig.channel)) {
            String content = new Gson().toJson(playTrackInfo);
            UploadEvaluateDataEvent uploadEvaluateDataEvent = new UploadEvaluateDataEvent();
            uploadEvaluateDataEvent.setEvaluateData(content);
            EventBus.getDefault().post(uploadEvaluateDataEvent);
        }
        if (offlinePlayer != null && offlinePlayer.isPlaying()) {
            offlinePlayer.reset();
            offlinePlayer.release();
            offlinePlayer = null;
        }
        if (onlinePlayer != null && onlinePlayer.isPlaying()) {
            onlinePlayer.reset();
            onlinePlayer.release();
            onlinePlayer = null;
        }


        if (null != timerTask) {
            timerTask.cancel();
            timerTask = null;
        }
        if (null != timer) {
            timer.cancel();
            timer.purge();
            timer = null;
        }
        // Pending messages are dropped, so no preload or download thread is started from a queued
        // message after the screen closes.
        handler.removeCallbacksAndMessages(null);
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == 10001) {
            // Recording does not start here after a grant; the user must press again. An empty
            // array, as on a cancelled request, is ignored.
            if (grantResults.length == 0) {
                return;
            }
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                LogManager.info("EvaluateActivity", "获取录音权限成功");
            } else {
                LogManager.info("EvaluateActivity", "获取录音权限失败");
                // When the permission is denied and the system will no longer show a rationale, a
                // dialog offers the app's settings page; its negative button and cancelling the
                // dialog both close the activity. The toast below is shown on every denial.
                if (!ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.RECORD_AUDIO)) {
                    new AlertDialog.Builder(this)
                            .setMessage("获取录音权限失败,将导致部分功能无法正常使用，需要到设置页面手动授权")
                            .setPositiveButton("去授权", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface arg0, int arg1) {
                                    // Opens this app's details page in system settings, addressed
                                    // by package name.
                                    Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                    Uri uri = Uri.fromParts("package", getApplicationContext().getPackageName(), null);
                                    intent.setData(uri);
                                    startActivity(intent);
                                }
                            }).setNegativeButton("取消", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    })
                            .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                @Override
                                public void onCancel(DialogInterface dialog) {
                                    finish();
                                }
                            }).show();
                }
                ToastUtils.makeToast(getApplicationContext(),"请打开录音权限",Toast.LENGTH_SHORT).show();
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Subscribe
    public void share(SystemShareEvent systemShareEvent) {
        String str = UrlBuilder.getEvaluationUrl(groupId);
        Bitmap shareBack = BitmapFactory.decodeResource(getResources(), R.drawable.share_back);
        Bitmap qrCode = QrCodeUtils.createQrCode(str, 666);
        Bitmap bitmap = QrCodeUtils.composeWithLogo(shareBack, qrCode);
        String uri = MediaStore.Images.Media.insertImage(getContentResolver(), bitmap, null, null);
        // insertImage returns null if saving fails, and then nothing is shared.
        if (uri == null) {
            return;
        }
        Uri parse = Uri.parse(uri);
        Intent shareIntent = new Intent();//创建Intent对象
        shareIntent.setAction(Intent.ACTION_SEND);//设置分享行为
        shareIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        shareIntent.addCategory(Intent.CATEGORY_DEFAULT);
        shareIntent.setType("image/*");
        shareIntent.putExtra(Intent.EXTRA_STREAM, parse);
        shareIntent = Intent.createChooser(shareIntent, "分享");//创建分享的Dialog
        startActivity(shareIntent);
    }
}
