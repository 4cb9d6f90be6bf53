/*
 * Runs a spelling quiz over the emphasised words of one catalog. It fetches the catalog with a
 * token, may resume a saved session, then for each word plays its audio, lets the learner type on
 * an on-screen keyboard and checks the typed letters against the answer. Control flows from
 * fetchPracticeData to initPractice, showQuestion, bindWord and setupKeyboard; after that the
 * confirm button alternates between checkAnswer and nextWord according to answerState. EventBus
 * events link the keyboard and input adapters to the activity, which keeps the typed text in
 * userInput and inputChars and redraws the input slots on each AddCharacterEvent or
 * DeleteCharacterEvent. Per-word records collect in spellDatas and are posted when the last word
 * is done or the learner leaves, while a background thread caches each word's audio on disk.
 */
package com.velvalix.frame.diandu.activity;

import android.content.Intent;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.Chronometer;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.velvalix.frame.common.json.GsonHelper;
import com.velvalix.frame.diandu.R;
import com.velvalix.frame.diandu.adapter.InputAdapter;
import com.velvalix.frame.diandu.adapter.KeyboardAdapter;
import com.velvalix.frame.diandu.api.TextbookApi;
import com.velvalix.frame.diandu.bean.Markdata;
import com.velvalix.frame.diandu.bean.PracticeDataBean;
import com.velvalix.frame.diandu.bean.SaveRecordBean;
import com.velvalix.frame.diandu.bean.Spelldata;
import com.velvalix.frame.diandu.bean.WordPracticeBean;
import com.velvalix.frame.diandu.bean.WordPracticeData;
import com.velvalix.frame.diandu.bean.WordPracticeSubmitData;
import com.velvalix.frame.diandu.callback.ImageCallBack;
import com.velvalix.frame.diandu.config.AppConfig;
import com.velvalix.frame.diandu.event.AddCharacterEvent;
import com.velvalix.frame.diandu.event.CharacterRightEvent;
import com.velvalix.frame.diandu.event.CompareCharacterEvent;
import com.velvalix.frame.diandu.event.CompareOffEvent;
import com.velvalix.frame.diandu.event.CompletionEvent;
import com.velvalix.frame.diandu.event.DeleteCharacterEvent;
import com.velvalix.frame.diandu.event.UpdateWordEvent;
import com.velvalix.frame.diandu.net.UrlBuilder;
import com.velvalix.frame.diandu.utils.FileCacheUtils;
import com.velvalix.frame.diandu.utils.Md5Utils;
import com.velvalix.frame.diandu.utils.NetworkUtils;
import com.velvalix.frame.diandu.utils.SpellUtils;
import com.velvalix.frame.diandu.utils.StatisticsUtils;
import com.velvalix.frame.diandu.utils.TimeUtils;
import com.velvalix.frame.diandu.view.ConfirmDialog;
import com.velvalix.frame.diandu.view.PracticeResultDialog;
import com.velvalix.frame.diandu.view.ToastUtils;
import com.velvalix.frame.diandu.webview.bean.ListenWorldResult;
import com.velvalix.frame.pepbook.net.HttpClientProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import okhttp3.CacheControl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * The activity handles its own button clicks and must stay registered with EventBus from onCreate
 * to onDestroy, because the input slots are redrawn only through its subscriber methods.
 */
public class PracticeWordActivity extends AppCompatActivity implements  View.OnClickListener{
    private Toolbar toolbar;
    private TextView titleView;
    private String unitName;
    private String bookName;
    private RecyclerView keyboardView;
    private RecyclerView inputView;
    private TextView questionView;

    /**
     * Letters taken from the current answer by SpellUtils.extractLetters; keyboardChars is built
     * from them.
     */
    private ArrayList<String> answerWordChars;

    /**
     * Keys of the on-screen keyboard; the key at the last position acts as delete rather than as a
     * letter.
     */
    private ArrayList<String> keyboardChars;
    private KeyboardAdapter keyboardAdapter;
    private GridLayoutManager keyboardLayoutManager;
    private InputAdapter inputAdapter;
    private Button confirmButton;
    private ConfirmDialog exitDialog;
    private TextView distanceView;
    private ImageView playIcon;
    private Button retryButton;
    /**
     * 0 while waiting for a check, 1 after a correct answer, 2 after a wrong one; a confirm click
     * checks the answer in state 0 and moves on in states 1 and 2.
     */
    private int answerState;
    /**
     * Text of the word being asked, set by loadWordAt and compared in checkAnswer after its
     * non-letters are stripped.
     */
    private String currentAnswer;
    private Chronometer timer;
    private boolean isLastWord;
    private PracticeDataBean practiceData;
    private WordPracticeData wordPracticeData;
    /**
     * Gets one entry per recordAnswer call, is seeded from the on-disk cache by loadCache and is
     * handed back to the caller by finishWithResult.
     */
    private List<ListenWorldResult.TestListBean> testResults = new ArrayList<>();
    private String token;
    private String catalogId;
    /**
     * Zero-based position in words; bindWord wraps it to the start when it is too large and
     * nextWord steps it forward.
     */
    private int currentIndex;
    /**
     * Only the words whose flag_emphasis is 1, as returned by filterEmphasisWords; these are the
     * same bean objects held in wordPracticeData.
     */
    private List<WordPracticeBean> words;
    private WordPracticeSubmitData submitData;
    private ImageView collectIcon;
    private TextView collectText;
    /**
     * Letters typed so far, kept no longer than answerChars because each key press passes through
     * trimInput.
     */
    private String userInput = "";
    /**
     * One entry per typed character; splitToChars refills this same list object, so the
     * InputAdapter built in setupKeyboard keeps seeing the current contents.
     */
    public ArrayList<String> inputChars = new ArrayList<>();
    /**
     * recordAnswer makes this an alias of inputChars, so any edit made through it also changes
     * inputChars.
     */
    public ArrayList<String> spacedChars = new ArrayList<>();
    /**
     * The current answer split into single characters by SpellUtils.splitChars; its size is the
     * number of input slots and the limit on typed length.
     */
    public ArrayList<String> answerChars = new ArrayList<>();
    /**
     * Key presses are ignored while this is false; a confirm click and autoSubmit clear it, and
     * retry or moving to the next word sets it again.
     */
    private boolean inputEnabled = true;


    /**
     * Holds the onResume timestamp until onPause turns it into the foreground duration.
     */
    private long startTime;
    private String unitId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_listen_word);
        // Registration comes before anything can post to the subscriber methods; onDestroy
        // unregisters.
        EventBus.getDefault().register(this);
        initViews();
        Intent intent = getIntent();
        submitData = new WordPracticeSubmitData();
        unitName = intent.getStringExtra("unit_name");
        unitId = intent.getStringExtra("unit_id");
        bookName = intent.getStringExtra("bookName");
        token = intent.getStringExtra("token");
        catalogId = intent.getStringExtra("catalog_id");
        // The extras are read first because the request needs catalogId. The call is asynchronous,
        // so the first question appears only after the response has been parsed.
        fetchPracticeData(token);
        // Starts the chronometer at zero; onResume and retry later restart it from its displayed
        // text.
        timer.setBase(SystemClock.elapsedRealtime());
        timer.start();
    }

    /**
     * Set by loadCache to the result cache file for this unit; cachedCount records how many
     * results that file held when it was read.
     */
    private File cacheFile;
    private int cachedCount;

    /**
     * Replaces testResults with the list cached under this unit id. A null read gives an empty
     * list, and a read failure is only logged, leaving testResults unchanged; a missing file also
     * leaves it unchanged.
     */
    private void loadCache() {

        cacheFile = FileCacheUtils.getCacheFile(this, "listenword" + unitId);
        if (cacheFile.exists()) {
            try {
                testResults = FileCacheUtils.readJsonList(cacheFile, ListenWorldResult.TestListBean.class);
                if (testResults == null) {
                    testResults = new ArrayList<>();
                }
                cachedCount = testResults.size();
            } catch (Exception exception) {
                exception.printStackTrace();
            }
        }
    }

    private void initViews() {

        // 初始化头部
        toolbar = (Toolbar) findViewById(R.id.tool_bar);
        toolbar.setTitle("");
        toolbar.setBackgroundColor(NetworkUtils.getColor(this, R.color.ddsdk_theme_color));
        toolbar.setNavigationIcon(R.drawable.ic_chevron_left_black_24dp);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowCustomEnabled(true);
        }

        titleView = (TextView) findViewById(R.id.tv_title);
        playIcon = (ImageView) findViewById(R.id.iv_paly);
        keyboardView = (RecyclerView) findViewById(R.id.recy_keyboard);
        inputView = (RecyclerView) findViewById(R.id.recy_input);
        questionView = (TextView) findViewById(R.id.question_item);
        confirmButton = (Button) findViewById(R.id.confirm);
        distanceView = (TextView) findViewById(R.id.tv_distance);
        retryButton = (Button) findViewById(R.id.btn_retry);
        timer = (Chronometer) findViewById(R.id.time_sum);
        collectIcon = (ImageView) findViewById(R.id.iv_collect);
        collectText = (TextView) findViewById(R.id.tv_collect);

        playIcon.setOnClickListener(this);
        collectIcon.setOnClickListener(this);
        confirmButton.setOnClickListener(this);
        retryButton.setOnClickListener(this);
        
        // The toolbar back arrow goes through the same confirmExit path as the system back key.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                confirmExit();
            }
        });
    }


    /**
     * Builds fresh adapters from keyboardChars, inputChars and answerChars on every call, so those
     * lists must already hold the current word. Keys are laid out six per row and input slots in a
     * single horizontal row.
     */
    private void setupKeyboard() {
        keyboardAdapter = new KeyboardAdapter(this, keyboardChars);
        keyboardLayoutManager = new GridLayoutManager(this, 6);
        inputAdapter = new InputAdapter(inputChars, answerChars, this);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        inputView.setLayoutManager(layoutManager);
        inputView.setAdapter(inputAdapter);
        keyboardView.setLayoutManager(keyboardLayoutManager);
        keyboardView.setAdapter(keyboardAdapter);
        keyboardAdapter.setKeyClickListener(new ImageCallBack() {
            @Override
            public void onImageChosen(String value, int position) {
                if (!inputEnabled) {
                    return;
                }
                // Any key except the last appends its value, then trimInput cuts userInput to the
                // answer length. For a 5-letter answer, a sixth letter typed onto "apple" gives
                // "applex", which is cut back to "apple". AddCharacterEvent then redraws the
                // slots.
                if (position != keyboardChars.size() - 1) {
                    userInput += value;
                    userInput = trimInput(userInput);
                    EventBus.getDefault().post(new AddCharacterEvent());
                } else {
                    // The delete subscriber removes the character and clears its slot through
                    // adjustInputSlots.
                    EventBus.getDefault().post(new DeleteCharacterEvent());
                }
            }
        });
    }
    /**
     * Shares the activity lock with playFile, the stop in playMp3 and the release in onDestroy.
     * Returning on a null player covers a streaming thread that runs after onDestroy has released
     * it. Playback starts in the onPrepared listener once prepareAsync finishes.
     */
    private synchronized void playUri(Uri uri) throws IOException {
        if (mediaPlayer == null) {
            return;
        }
        mediaPlayer.reset();
        mediaPlayer.setDataSource(this, uri);
        mediaPlayer.prepareAsync();
    }

    private MediaPlayer mediaPlayer;
    private long lastPlayTime;

    /**
     * Plays the current word's audio from the disk cache when the file exists, otherwise streams
     * it from its URL on a new thread. With a network connection it also starts a fresh download
     * of the file into the cache.
     */
    private void playMp3() {
        try {
            long now = System.currentTimeMillis();
            // A call within 1500 ms of the previous call is dropped but still moves lastPlayTime,
            // so steady tapping keeps being ignored: taps at 0, 1000 and 2000 ms play only the
            // first, because each later tap is 1000 ms after the one before it.
            if (now - lastPlayTime < 1500) {
                lastPlayTime = now;
                return;
            }
            lastPlayTime = now;
            synchronized (this) {
                if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                    mediaPlayer.stop();
                }
            }
            // The player is created once and reused. Its listeners start playback when preparation
            // finishes and switch the speaker icon between its playing and idle images.
            if (mediaPlayer == null) {
                mediaPlayer = new MediaPlayer();
                mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer mp) {
                        mp.start();
                        playIcon.setImageResource(R.drawable.sound_2);
                    }
                });
                mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        playIcon.setImageResource(R.drawable.sound_1);
                    }
                });
            }
            if (getMp3CacheFile().exists()) {
                // Any running download is cancelled before the cached file is opened for playback.
                releasePlayerThread();
                playFile(getMp3CacheFile());
            } else {
                // 检查网络
                if (NetworkUtils.isNetworkAvailable(this)) {
                    releasePlayerThread();
                    final Uri uri = Uri.parse(currentWord.getMp3());
                    new Thread() {
                        @Override
                        public void run() {
                            super.run();
                            try {
                                playUri(uri);
                            } catch (IOException exception) {
                                exception.printStackTrace();
                            }
                        }
                    }.start();
                } else {
                    showToast(R.string.check_network);
                }
            }
            // Runs whether or not the cached file was used and replaces any earlier download; the
            // new thread deletes the cached file before fetching it again.
            if (NetworkUtils.isNetworkAvailable(this)) {
                if (downloadThread != null) {
                    downloadThread.cancel();
                }
                downloadThread = new DownloadThread(currentWord.getMp3());
                downloadThread.start();
            }
        } catch (IOException exception) {
            exception.printStackTrace();
        }
    }

    /**
     * Cancels the running download, if there is one, and drops the reference.
     */
    private void releasePlayerThread() {
        if (downloadThread != null) {
            downloadThread.cancel();
            downloadThread = null;
        }
    }
    /**
     * Called only from playMp3, after mediaPlayer has been created.
     */
    private synchronized void playFile(File file) throws IOException {
        mediaPlayer.reset();
        mediaPlayer.setDataSource(file.getAbsolutePath());
        mediaPlayer.prepareAsync();
    }

    /**
     * The file name is the MD5 of the current word's mp3 URL, so each URL maps to one cache file;
     * the folder is created on first use. The result depends on currentWord at the moment of the
     * call.
     */
    private File getMp3CacheFile() {
        File cacheDir = new File(getCacheDir().getAbsolutePath(), "listen_word_mp3_cache");
        if (!cacheDir.exists()) {
            cacheDir.mkdirs();
        }
        return new File(cacheDir, Md5Utils.md5(currentWord.getMp3()));
    }

    private DownloadThread downloadThread;

    /**
     * Fetches one mp3 URL into the cache file; cancel stops both the HTTP call and the copy loop.
     */
    private class DownloadThread extends Thread {
        private String url;

        private boolean cancelled;

        private okhttp3.Call call;

        public DownloadThread(String url) {
            super("DownloadThread");
            this.url = url;
        }

        /**
         * Setting the flag stops the copy loop between chunks, and cancelling the OkHttp call
         * makes a blocked execute or read fail with an IOException.
         */
        public void cancel() {
            cancelled = true;
            if (call != null) {
                call.cancel();
            }
        }

        @Override
        public void run() {
            super.run();
            File file = null;
            FileOutputStream fileOutputStream = null;
            InputStream inputStream = null;
            try {
                // The target file is resolved when the thread runs, from the currentWord of that
                // moment.
                file = getMp3CacheFile();
                // FORCE_NETWORK makes OkHttp skip its HTTP cache and always ask the server.
                Request request = new Request.Builder()
                        .url(NetworkUtils.formatUrl(url))
                        .cacheControl(CacheControl.FORCE_NETWORK)
                        .build();
                OkHttpClient okHttpClient = HttpClientProvider.getClient(PracticeWordActivity.this);
                // Any earlier copy is removed before downloading, so a failed download leaves no
                // file and the next playMp3 streams from the network instead.
                if (file.exists()) {
                    file.delete();
                }
                call = okHttpClient.newCall(request);
                okhttp3.Response response = call.execute();
                if (response.isSuccessful()) {
                    inputStream = response.body().byteStream();
                    // A body of unknown length (-1) is rejected before anything is written.
                    if (response.body().contentLength() == -1) {
                        throw new IllegalStateException("invalid contentLength");
                    }
                    fileOutputStream = new FileOutputStream(file);
                    byte[] bytes = new byte[1024];
                    int len = 0;
                    // Copies 1024 bytes at a time until the stream ends or cancel is called.
                    while (!cancelled && (len = inputStream.read(bytes)) != -1) {
                        fileOutputStream.write(bytes, 0, len);
                    }
                } else {
                    throw new IllegalStateException("Response is not successful.");
                }
            } catch (IOException exception) {
                exception.printStackTrace();
            } catch (IllegalStateException exception) {
                exception.printStackTrace();
            } finally {
                try {
                    if (inputStream != null) {
                        inputStream.close();
                    }
                    if (fileOutputStream != null) {
                        fileOutputStream.close();
                    }
                } catch (IOException exception) {
                    exception.printStackTrace();
                }
            }
            // A cancelled download may have written only part of the file, so that partial file is
            // deleted rather than kept for later playback.
            if (cancelled && file != null && file.exists()) {
                file.delete();
            }
        }
    }

    private void showToast(int resourceId) {
        ToastUtils.makeToast(this, resourceId, Toast.LENGTH_SHORT).show();
    }

    /**
     * Builds a Retrofit client on the download base URL and requests the catalog with catalogId
     * and the token. The JSON body is re-serialised and parsed into WordPracticeData before
     * initPractice runs. Parse errors are only logged and onFailure does nothing, so in either
     * case no question is shown.
     */
    private void fetchPracticeData(String token) {
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(UrlBuilder.getDownloadBaseUrl())
                .addConverterFactory(GsonConverterFactory.create())
                .build();
        TextbookApi textbookApi = retrofit.create(TextbookApi.class);
        Call<JsonObject> call = textbookApi.getEnglishCatalog(AppConfig.basePath,catalogId,token);
        call.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {

                if (response != null && response.body() != null) {
                    try {
                        String str = response.body().toString();
                        Gson gson = new Gson();
                        wordPracticeData = gson.fromJson(str, WordPracticeData.class);
                        initPractice(wordPracticeData);
                    } catch (Exception exception) {
                        exception.printStackTrace();
                    }
                }

            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {

            }
        });
    }

    private List<Spelldata> spellDatas;
    /**
     * Records the catalog id for submission, keeps only emphasised words and then either asks
     * whether to resume or starts at the first word.
     */
    private void initPractice(final WordPracticeData data){

        submitData.setCatalog_id(catalogId);
        spellDatas = new ArrayList<>();
        words = filterEmphasisWords(data.getWords());
        // filterEmphasisWords never returns null; an empty list closes the screen with a toast.
        if (words == null || words.size() == 0 ){
            ToastUtils.makeToast(this,"没有重点单词",Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        // A spell_index other than -1 in the saved halfway data triggers the offer to resume.
        if (data.getHalfway_datas() != null && data.getHalfway_datas().getSpell_index() != -1) {
            final ConfirmDialog dialog = new ConfirmDialog();
            dialog.setContent(getResources().getString(R.string.dialog_title_word),
                    getResources().getString(R.string.dialog_message_word),
                    null,
                    getResources().getString(R.string.dialog_yes_word),
                    getResources().getString(R.string.dialog_no_word));
            dialog.setListener(new ConfirmDialog.OnConfirmListener() {
                @Override
                public void onCancel() {
                    dialog.dismiss();
                    // Starting over leaves spellDatas empty and begins at the first word.
                    currentIndex = 0;
                    showQuestion(currentIndex);
                }

                @Override
                public void onConfirm() {
                    dialog.dismiss();
                    List<Spelldata> datas = data.getHalfway_datas().getSpell_datas();
                    // With saved records, the quiz resumes one word after the saved index and
                    // carries those records into spellDatas for the final submission: spell_index
                    // 3 gives currentIndex 4, the fifth word. Without saved records, the word at
                    // the saved index is asked again.
                    if (datas != null && datas.size() > 0){
                        currentIndex = data.getHalfway_datas().getSpell_index() + 1;
                        spellDatas.addAll(data.getHalfway_datas().getSpell_datas());
                    }else{
                        currentIndex = data.getHalfway_datas().getSpell_index();
                    }
                    showQuestion(currentIndex);
                }
            });
            dialog.show(getFragmentManager(), "breakDdialog");
        } else {
            showQuestion(0);
        }
    }


    /**
     * The order matters: bindWord sets currentWord and the answer lists that setupKeyboard then
     * hands to the new adapters.
     */
    private void showQuestion(int index) {
        confirmButton.setVisibility(View.VISIBLE);
        playIcon.setVisibility(View.VISIBLE);
        loadCache();
        bindWord(index);
        setupKeyboard();
    }
    /**
     * Derives three per-word lists: the answer's letters, the keyboard options built from them,
     * and one entry per character of the full word for the input slots.
     */
    private void loadWordChars(String word) {
        answerWordChars = SpellUtils.extractLetters(word);
        keyboardChars = SpellUtils.buildLetterOptions(answerWordChars);
        answerChars = SpellUtils.splitChars(word);
    }
    /**
     * order is one-based, so order 1 reads words[0]. currentWord must already point at the same
     * word, because playSound reads the mp3 URL from it.
     */
    private void loadWordAt(int order, boolean disablePlayback) {

        currentAnswer = words.get(order - 1).getWord();
        loadWordChars(currentAnswer);
        if (!disablePlayback) {
            playSound();
        }
    }

    /**
     * A word with an empty mp3 URL plays nothing.
     */
    private void playSound() {
        if (!currentWord.getMp3().isEmpty()){
            playMp3();
        }
    }

    /**
     * An index at or past the end wraps to the first word, so a resume index beyond the list
     * starts again at 1/N. Sets currentIndex, loads and plays the word, writes the "(n/total)"
     * title and shows the collect state from flag_mark.
     */
    private void bindWord(int page) {
        // practiceData holds a single blank WordsBean.
        practiceData = new PracticeDataBean();
        PracticeDataBean.WordsBean word1 = new PracticeDataBean.WordsBean();
        List<PracticeDataBean.WordsBean> list = new ArrayList<>();
        list.add(word1);
        practiceData.setWords(list);
        practiceData.setCatalog_id("");
        if (page >= words.size()) {
            page = 0;
            currentWord = words.get(page);
        } else {
            currentWord = words.get(page);
        }
        currentIndex = page;
        loadWordAt(currentIndex + 1, false);
        titleView.setText("拼写评测(" + (currentIndex + 1) + "/" + words.size() + ")");

        if(words.get(currentIndex).getFlag_mark() == 1){
            collectIcon.setBackgroundResource(R.drawable.word_collect);
            collectText.setText("已收藏");
        }else{
            collectIcon.setBackgroundResource(R.drawable.word_uncollect);
            collectText.setText("收藏");
        }
    }

    /**
     * Records the answer for the word just finished before currentIndex moves on.
     */
    private void nextWord() {
        recordAnswer(currentWord.getWord());
        currentIndex++;
        // Past the last word: the last word is reloaded without playback so currentAnswer stays
        // valid, every record is submitted as a finished practice and the result dialog is shown.
        if (currentIndex == words.size()) {
            // 练习结束
            loadWordAt(words.size(), true);
            submitData.setSpell_datas(spellDatas);
            submitData.setSubmit_type(1);
            // With isAuto true, a successful response does not close the screen, which stays
            // behind the result dialog; a failed request still finishes the activity in onFailure.
            submitRecord(submitData,false,true,true,true);
            practiceData.setCatalog_id(unitId);
            String timerTime = timer.getText().toString();
            timer.stop();
            PracticeResultDialog dialog = new PracticeResultDialog();
            Bundle bundle = new Bundle();
            bundle.putSerializable("submitData",submitData);
            bundle.putString("time",timer.getText().toString());
            dialog.setArguments(bundle);
            dialog.show(getFragmentManager(),"practiceDialog");
            // Steps back so currentIndex stays a valid index: with 10 words it goes from 9 to 10
            // and back to 9.
            currentIndex--;
        } else {
            currentWord = words.get(currentIndex);
            titleView.setText("拼写评测(" + (currentIndex + 1) + "/" + words.size() + ")");

            if(words.get(currentIndex).getFlag_mark() == 1){
                collectIcon.setBackgroundResource(R.drawable.word_collect);
                collectText.setText("已收藏");
            }else{
                collectIcon.setBackgroundResource(R.drawable.word_uncollect);
                collectText.setText("收藏");
            }
            loadWordAt(currentIndex + 1, false);
        }
    }

    /**
     * Empty slots in the typed input become spaces. The typed text, without spaces, is then
     * compared ignoring case with the answer without spaces and with the answer without
     * apostrophes. For "ice cream", slots i,c,e,empty,c,r,e,a,m give "ice cream", compacted to
     * "icecream", which matches; for "don't", typing "dont" matches the apostrophe-free form.
     */
    private void recordAnswer(String wordStr) {
        spacedChars = inputChars;
        String noSpaceWord = wordStr.replace(" ", "");
        String noApostrophesWord = wordStr.replace("'", "");
        boolean isSame = false;
        String word = "";
        for (int i = 0; i < spacedChars.size(); i++) {
            String spaceChar = "";
            if (TextUtils.isEmpty(spacedChars.get(i))) {
                spaceChar = inputChars.get(i);
                spacedChars.remove(i);
                spacedChars.add(i, " ");
            }
            // Reads the slot after the replacement above, because spacedChars and inputChars are
            // the same list.
            word += inputChars.get(i);

        }
        String compactWord = word.replace(" ", "");
        if (compactWord.equalsIgnoreCase(noSpaceWord) || compactWord.equalsIgnoreCase(noApostrophesWord))
            isSame = true;
        ListenWorldResult.TestListBean testResult = new ListenWorldResult.TestListBean();
        testResult.setResult(isSame ? 1 : 0);
        // A correct answer is stored as the expected word, a wrong one as the typed text.
        testResult.setTestWord(isSame ? wordStr : word);
        testResult.setWord(currentWord.getWord());
        testResult.setWordId(currentWord.getId());
        testResults.add(testResult);
    }
    /**
     * Dispatches on the clicked view: play audio, confirm or advance, retry, or toggle the collect
     * mark.
     */
    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.iv_paly) {
            playSound();
        } else if (id == R.id.confirm) {
            // Typing stays disabled after any confirm click unless the branch below enables it
            // again.
            inputEnabled = false;
            // After a check the button advances to the next word; before a check it runs
            // checkAnswer.
            if (answerState == 1 || answerState == 2) {
                if (currentIndex < words.size()) {
                    if (currentIndex != words.size() - 1) {
                        // 开始答题
                        inputEnabled = true;
                        retryButton.setVisibility(View.GONE);
                        distanceView.setVisibility(View.GONE);
                        // nextWord records from inputChars and loads the next word into
                        // currentAnswer; the keyboard and slots are then rebuilt below for that
                        // new answer.
                        loadWordChars(currentAnswer);
                        answerState = 0;
                        confirmButton.setText("确定");
                        questionView.setText("");
                        nextWord();
                        userInput = "";
                        answerWordChars = SpellUtils.extractLetters(currentAnswer);
                        keyboardChars = SpellUtils.buildLetterOptions(answerWordChars);
                        setupKeyboard();
                        // Redraws the input slots empty for the new word.
                        EventBus.getDefault().post(new AddCharacterEvent());
                    } else {
                        // On the last word nextWord takes its finishing path, and disabling the
                        // button blocks any further clicks on it.
                        nextWord();
                        confirmButton.setEnabled(false);
                    }
                }
            } else {
                checkAnswer(currentIndex);
            }
        } else if (id == R.id.btn_retry) {
            // On the last word the chronometer is started again from its displayed time.
            isLastWord = currentIndex == words.size() - 1;
            if(isLastWord){
                timer.setBase(TimeUtils.elapsedSince(timer.getText().toString()));
                timer.start();
            }
            // Clears the typed text, hides the comparison view through CompareOffEvent and redraws
            // empty slots. The next check replaces this word's record, because lastSpellIndex
            // still equals currentIndex.
            inputEnabled = true;
            answerState = 0;
            userInput = "";
            EventBus.getDefault().post(new CompareOffEvent());
            EventBus.getDefault().post(new AddCharacterEvent());
            retryButton.setVisibility(View.GONE);
            distanceView.setVisibility(View.GONE);
            confirmButton.setText("确定");
            questionView.setText("");
        } else if (id == R.id.iv_collect) {
            // Marking a word requires a non-empty channel.
            if (TextUtils.isEmpty(AppConfig.channel)) {
                ToastUtils.makeToast(this, "请先登入").show();
                return;
            }
            WordPracticeSubmitData data = new WordPracticeSubmitData();
            data.setCatalog_id(wordPracticeData.getCatalog_id());
            WordPracticeBean currentWord = words.get(currentIndex);
            Markdata markData = new Markdata();
            markData.setWord_id(currentWord.getId());
            // Sends the opposite of the word's current flag_mark and updates the icon at once;
            // flag_mark itself changes only when submitMark's response carries errcode "110".
            if(currentWord.getFlag_mark() == 0){
                markData.setFlag(1);
                collectIcon.setBackgroundResource(R.drawable.word_collect);
                collectText.setText("已收藏");
            }else{
                markData.setFlag(0);
                collectIcon.setBackgroundResource(R.drawable.word_uncollect);
                collectText.setText("收藏");
            }
            List<Markdata> markDatas = new ArrayList<>();
            markDatas.add(markData);
            data.setMark_datas(markDatas);
            data.setSubmit_type(1);
            submitMark(data);
        }
    }

    /**
     * Returns the test results to the caller as JSON under "cmd_type", wrapped with the command
     * "wordwrite" and the unit id.
     */
    public void finishWithResult() {
        Intent intent = new Intent();
        ListenWorldResult result = new ListenWorldResult();
        result.setCommand("wordwrite");
        result.setUnitId(unitId);
        result.setTestList(testResults);
        intent.putExtra("cmd_type",new Gson().toJson(result));
        setResult(RESULT_OK,intent);
        finish();
    }

    // 输入长度超过答案长度时截断
    private String trimInput(String input) {
        new ArrayList<>().clear();
        // As a side effect, splitToChars refills inputChars with every character of the untrimmed
        // input.
        List<String> chars = splitToChars(input);
        if (chars.size() <= answerChars.size()) {
            return input;
        }
        String trimmed = "";
        // Keeps the first answerChars.size() characters: with 5 slots, "applex" becomes "apple".
        for (int i = 0; i < answerChars.size(); i++) {
            trimmed = trimmed + chars.get(i);
        }
        return trimmed;
    }

    /**
     * Clears and refills the shared inputChars and returns that same list, not a copy.
     */
    private List<String> splitToChars(String word) {
        inputChars.clear();
        char[] chars = word.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            inputChars.add("" + chars[i]);
        }
        return inputChars;
    }

    /**
     * Collects the positions whose first character falls outside 'A'..'z' in char order, such as
     * '-' or ' '; characters lying between 'Z' and 'a' in that order count as letters here. For
     * "ice-cream" the result is [3]. Adding at count always appends, because count equals the list
     * size.
     */
    private ArrayList<Integer> findNonLetterIndices(ArrayList<String> chars) {
        ArrayList<Integer> indexes = new ArrayList<>();
        int count = 0;
        for (int i = 0; i < chars.size(); i++) {
            if (chars.get(i).toCharArray()[0] < 'A' || chars.get(i).toCharArray()[0] > 'z') {
                indexes.add(count, i);
                count++;
            }
        }
        return indexes;
    }

    @Override
    public void onBackPressed() {
        confirmExit();
    }

    /**
     * Posts UpdateWordEvent and unregisters, then stops and releases the player under the lock
     * shared with playUri and playFile. Setting the player to null makes any later playUri call
     * return without playing.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().post(new UpdateWordEvent());
        EventBus.getDefault().unregister(this);
        synchronized (this) {
            if(mediaPlayer!=null&&mediaPlayer.isPlaying()){
                mediaPlayer.stop();
            }
            if(mediaPlayer!=null){
                mediaPlayer.release();
                mediaPlayer = null;
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

    }
    /**
     * Sets the chronometer base from its displayed text through TimeUtils.elapsedSince before
     * starting it again, the same way retry does on the last word.
     */
    @Override
    protected void onResume() {
        super.onResume();
        startTime = System.currentTimeMillis();
        if (timer != null) {
            timer.setBase(TimeUtils.elapsedSince(timer.getText().toString()));
            timer.start();
        }
    }

    @Override
    protected void onPause() {
        // Stops the chronometer and any audio that is playing, after reporting the time spent in
        // the foreground.
        super.onPause();
        // startTime is turned into the foreground duration since onResume before it is reported.
        startTime = System.currentTimeMillis() - startTime;
        StatisticsUtils.addRunningTime(this, startTime);
        if (timer != null) {
            // 停止计时
            timer.stop();
        }
        synchronized (this) {
            if(mediaPlayer!=null&&mediaPlayer.isPlaying()){
                mediaPlayer.stop();
            }
        }
    }

    /**
     * The currentIndex of the latest checkAnswer record, or -1 before any check; a second check at
     * the same index replaces that record instead of adding another.
     */
    private int lastSpellIndex = -1;

    /**
     * Builds the answer record for the current word and stores it at spellDatas[currentIndex].
     * When spellDatas holds fewer entries, the record is appended at the end instead.
     */
    public void checkAnswer(int answerIndex) {
        // Builds the record from the typed letters for the word at currentIndex.
        Spelldata spelldata = new Spelldata();
        spelldata.setWord_id(words.get(currentIndex).getId());
        spelldata.setWord_user(userInput);
        PracticeDataBean.WordsBean wordsBean = new PracticeDataBean.WordsBean();
        wordsBean.setWord_id(Integer.parseInt(words.get(currentIndex).getId()));
        wordsBean.setWord(userInput);
        // Case-sensitive comparison of userInput with the answer stripped of non-letters.
        if (SpellUtils.stripNonLetters(currentAnswer).equals(userInput)) {
            wordsBean.setCorrect(1);
            spelldata.setFlag(1);
            answerState = 1;
            questionView.setText("恭喜你,答对了!");
            questionView.setTextColor(Color.parseColor("#f68b12"));
            confirmButton.setText("下一个");
        } else {
            spelldata.setFlag(0);
            // A wrong answer asks the input view to show the comparison, then redraws the slots,
            // shows the retry button and reveals the expected word.
            EventBus.getDefault().post(new CompareCharacterEvent());
            EventBus.getDefault().post(new AddCharacterEvent());
            answerState = 2;
            retryButton.setVisibility(View.VISIBLE);
            distanceView.setVisibility(View.VISIBLE);
            confirmButton.setText("下一个");
            questionView.setText("正确答案:" + currentAnswer);
            questionView.setTextColor(Color.parseColor("#444444"));
        }

        // A null first entry is dropped. Otherwise, when this index was the one checked last, its
        // earlier record is removed so a retry does not leave two records for one word.
        if(spellDatas!=null && spellDatas.size()>0){
            if(spellDatas.get(0) == null){
                spellDatas.remove(0);
            }else{
                if(lastSpellIndex == currentIndex){
                    // With three records and currentIndex 2 after a retry, the record at 2 is
                    // removed and the new one is inserted at min(2, 2) = 2.
                    Spelldata data = spellDatas.get(Math.min(currentIndex, spellDatas.size() - 1));
                    spellDatas.remove(data);
                }
            }
        }
        // Inserting at min(currentIndex, size) appends when there are fewer records, as after
        // resuming with saved records: currentIndex 4 with 4 records inserts at 4.
        spellDatas.add(Math.min(currentIndex, spellDatas.size()), spelldata);
        // confirmExit tests spell_index later to decide whether to submit without asking.
        submitData.setSpell_index(currentIndex);
        lastSpellIndex = currentIndex;
    }

    /**
     * Posts submitData as JSON through saveUserEnglish; nothing is sent without a channel. When
     * the response has a body, isAuto calls leave the screen open and all other calls finish it,
     * first dismissing exitDialog when showNextPage is set. A failure dismisses the dialog and
     * finishes the activity in every case.
     */
    private void submitRecord(WordPracticeSubmitData submitData,final boolean showNextPage,
                              final boolean showNextPage2,final boolean practiceFinish,final boolean isAuto){
        if (TextUtils.isEmpty(AppConfig.channel)) {
            return;
        }
        String str = new Gson().toJson(submitData);
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(UrlBuilder.getDownloadBaseUrl())
                .addConverterFactory(GsonConverterFactory.create())
                .build();
        TextbookApi textbookApi = retrofit.create(TextbookApi.class);
        RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), str);
        Call<JsonObject> getRecordSumCall = textbookApi.saveUserEnglish(body, AppConfig.hasFlagF ? AppConfig.basePath : AppConfig.basePath,AppConfig.hasFlagF ? AppConfig.channel : AppConfig.channel,token);
        getRecordSumCall.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                if (response != null && response.body() != null) {
                    try {
                        String str = response.body().toString();
                        if (!isAuto){
                            if (!practiceFinish){
                                if(showNextPage){
                                    exitDialog.dismiss();
                                    finish();
                                }
                                if(showNextPage2){
                                    finish();
                                }

                            }
                            finish();
                        }
                    } catch (Exception exception) {
                        exception.printStackTrace();
                    }
                }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                if (exitDialog != null) {
                    exitDialog.dismiss();
                }
                finish();
            }
        });
    }
    /**
     * Sends the collect flag for one word. errcode "110" is the only reply that updates flag_mark,
     * on the matching bean in wordPracticeData's word list; words holds the same beans, so
     * bindWord and later clicks see the new value. Other replies and failures leave flag_mark
     * unchanged, while the icon keeps the state set in onClick.
     */
    private void submitMark(final WordPracticeSubmitData submitData){
        String str = new Gson().toJson(submitData);
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(UrlBuilder.getDownloadBaseUrl())
                .addConverterFactory(GsonConverterFactory.create())
                .build();
        TextbookApi textbookApi = retrofit.create(TextbookApi.class);
        RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), str);
        Call<JsonObject> getRecordSumCall = textbookApi.saveUserEnglish(body, AppConfig.hasFlagF ? AppConfig.basePath : AppConfig.basePath,AppConfig.hasFlagF ? AppConfig.channel : AppConfig.channel,token);
        getRecordSumCall.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                if (response != null && response.body() != null) {
                    try {
                        String  str = response.body().toString();
                        String errcode = GsonHelper.getInstance().fromJson(str, SaveRecordBean.class).getErrcode();
                        if(errcode.equals("110")){
                           Markdata data = submitData.getMark_datas().get(0);
                           List<WordPracticeBean> words = wordPracticeData.getWords();
                           for(WordPracticeBean wordPracticeData :words){
                               if (wordPracticeData.getId().equals(data.getWord_id())){
                                   wordPracticeData.setFlag_mark(data.getFlag());
                               }
                           }
                        }
                    } catch (Exception exception) {
                        exception.printStackTrace();
                    }
                }
            }
            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {

            }
        });
    }
    /**
     * Either submits a finished practice straight away or shows the exit dialog.
     */
    private void confirmExit() {
        // On the last word, with a channel and a spell_index above 0, duplicates are removed from
        // spellDatas. If a record exists for every word, the finished practice is submitted and
        // the screen closes when the response arrives, with no dialog.
        if (words != null && words.size() > 0
                && currentIndex == words.size() - 1
                && !TextUtils.isEmpty(AppConfig.channel) && submitData.getSpell_index() > 0) {
            SpellUtils.removeDuplicateWords(spellDatas);
            if (spellDatas.size() == words.size()) {
                submitData.setSpell_datas(spellDatas);
                submitData.setSubmit_type(1);
                submitRecord(submitData,false,true,true,false);
                return;
            }
        }
        // Otherwise the exit dialog is reused across calls, and its content and listener are
        // replaced each time.
        if (exitDialog == null) {
            exitDialog = new ConfirmDialog();
        }
        exitDialog.setContent(getResources().getString(R.string.dialog_title_word),
                getResources().getString(R.string.dialog_message_stop),
                null,
                getResources().getString(R.string.dialog_yes_word),
                "确认退出");
        exitDialog.setListener(new ConfirmDialog.OnConfirmListener() {
            @Override
            public void onCancel() {
                // Leaving with a channel submits the partial records as submit_type 0 and finishes
                // when the server replies; without a channel the screen closes at once.
                if (!TextUtils.isEmpty(AppConfig.channel)) {
                    submitData.setSpell_datas(spellDatas);
                    submitData.setSubmit_type(0);
                    submitRecord(submitData,true,false,false,false);
                } else {
                    exitDialog.dismiss();
                    finish();
                }


            }

            @Override
            public void onConfirm() {
                // The other button only closes the dialog, and the quiz continues.
                exitDialog.dismiss();
            }
        });
        exitDialog.show(getFragmentManager(), "breakDdialog");
    }

    /**
     * The word being asked. Playback, the cache file name and the recorded answer all read it, so
     * it is set before loadWordAt runs.
     */
    private WordPracticeBean currentWord;
    // 过滤重点单词
    private List<WordPracticeBean> filterEmphasisWords(List<WordPracticeBean> wordPracticeBeans){
        // Keeps the beans themselves rather than copies, and returns an empty list for null or
        // empty input.
        List<WordPracticeBean> emphasis_word = new ArrayList<>();
        if(wordPracticeBeans!=null&&wordPracticeBeans.size()>0){
            for(int i=0;i<wordPracticeBeans.size();i++){
                if (wordPracticeBeans.get(i).getFlag_emphasis() == 1){
                    emphasis_word.add(wordPracticeBeans.get(i));
                }
            }
        }
        return emphasis_word;
    }
    /**
     * Rebuilds inputChars from userInput and answerChars from currentAnswer. Input longer than the
     * answer is not drawn; otherwise the adapter fills the blank slots and redraws.
     */
    @Subscribe
    public void refresh(AddCharacterEvent event){
        inputChars.clear();
        inputChars = (ArrayList<String>) splitToChars(userInput);
        answerChars = SpellUtils.splitChars(currentAnswer);
        if(inputChars.size()>answerChars.size()){
            return;
        }
        inputAdapter.fillPlaceholders(inputChars,answerChars);
        inputAdapter.notifyDataSetChanged();
    }

    /**
     * By the time of the redraw, adjustInputSlots has removed the last typed character and cleared
     * its slot.
     */
    @Subscribe
    public void delete(DeleteCharacterEvent event){
        inputChars = (ArrayList<String>) adjustInputSlots(userInput);
        inputAdapter.notifyDataSetChanged();
    }

    /**
     * On a CompletionEvent, posts CharacterRightEvent, checks the answer at once and blocks
     * further typing until retry or the next word.
     */
    @Subscribe
    public void autoSubmit(CompletionEvent event){
        EventBus.getDefault().post(new CharacterRightEvent());
        checkAnswer(currentIndex);
        inputEnabled = false;
    }

    // 删除最后一个字符, 并按答案中非字母的位置清空对应的输入格
    public List<String> adjustInputSlots(String input) {
        // chars keeps the input from before the deletion, so chars.length below is the old length.
        userInput = "";
        char[] chars = input.toCharArray();
        for (int i = 0; i < chars.length - 1; i++) {
            userInput = userInput + chars[i];
        }
        // The slot to clear is the old length minus one, plus one for each non-letter position of
        // the answer that comes before it; up to three non-letter positions are handled.
        ArrayList<Integer> nonLetters = findNonLetterIndices(answerChars);
        if (nonLetters.size() > 0) {
            int index1 = nonLetters.get(0);
            int index2 = -1;
            int index3 = -1;
            if (nonLetters.size() >= 2) {
                index2 = nonLetters.get(1);
                if (nonLetters.size() >= 3) {
                    index3 = nonLetters.get(2);
                }
            }
            if (chars.length >= (index1 + 1)) {
                // For "ice-cream" (non-letter at 3) and input "icec", the old length 4 equals 3 +
                // 1, so slot 4, the "c" after the hyphen, is cleared.
                if (chars.length == index1 + 1) {

                    inputChars.remove(chars.length);
                    inputChars.add(chars.length, "");
                } else if (chars.length > index1 + 1) {
                    // With a second non-letter, input that reaches it shifts the slot by two; with
                    // a third, lengths past index3 - 2 shift it by three.
                    if (index2 != -1) {
                        if (index3 == -1) {
                            if (chars.length < index2) {
                                inputChars.remove(chars.length);
                                inputChars.add(chars.length, "");
                            } else if (chars.length >= index2) {
                                inputChars.remove(chars.length + 1);
                                inputChars.add(chars.length + 1, "");
                            }
                        } else {
                            if (chars.length < index2) {
                                inputChars.remove(chars.length);
                                inputChars.add(chars.length, "");
                            } else if (chars.length >= index2 && chars.length <= index3 - 2) {
                                inputChars.remove(chars.length + 1);
                                inputChars.add(chars.length + 1, "");
                            } else if (chars.length > index3 - 2) {
                                inputChars.remove(chars.length + 2);
                                inputChars.add(chars.length + 2, "");
                            }
                        }

                    } else {
                        inputChars.remove(chars.length);
                        inputChars.add(chars.length, "");
                    }
                }
            } else {
                // Input that ends before the first non-letter clears slot length - 1 directly, the
                // same as when there are no non-letters: "ic" clears slot 1.
                inputChars.remove(chars.length - 1);
                inputChars.add(chars.length - 1, "");
            }
        } else {
            inputChars.remove(chars.length - 1);
            inputChars.add(chars.length - 1, "");
        }
        return inputChars;
    }
}
