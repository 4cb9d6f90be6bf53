/*
 * It first posts the play-track record once, then uploads the recorded mp3 files one sentence at a
 * time. Each upload takes two steps chained through the Handler: message 1 requests a signed
 * address for the sentence at uploadIndex, and message 2 PUTs the cached file there. Message 3
 * advances the progress bar. When uploadedCount reaches totalCount, the screen posts
 * SystemShareEvent and finishes. A failed request or an empty reply ends with a toast.
 */
package com.velvalix.frame.diandu.activity;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.velvalix.frame.log.LogManager;
import com.velvalix.frame.diandu.R;
import com.velvalix.frame.diandu.api.TextbookApi;
import com.velvalix.frame.diandu.bean.EvaluateGroup;
import com.velvalix.frame.diandu.bean.EvaluateSentence;
import com.velvalix.frame.diandu.bean.PlayTrackInfo;
import com.velvalix.frame.diandu.bean.TracksData;
import com.velvalix.frame.diandu.bean.UploadAudioBean;
import com.velvalix.frame.diandu.config.AppConfig;
import com.velvalix.frame.diandu.net.UrlBuilder;
import com.velvalix.frame.diandu.event.SystemShareEvent;
import com.velvalix.frame.diandu.utils.PRContactUtil;
import com.velvalix.frame.diandu.utils.PrefsUtils;
import com.velvalix.frame.diandu.view.ToastUtils;

import java.io.File;
import java.io.IOException;
import java.util.List;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

import org.greenrobot.eventbus.EventBus;

import retrofit2.Call;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

//处理分享逻辑，上传学习记录与录音文件
public class ShareActivity extends Activity implements View.OnClickListener {

    /**
     * Channel name, used as a prefix of the id passed to getFileName and as a folder in the remote
     * path.
     */
    private String userDir;
    private int defaultCount = 5;
    private EvaluateGroup group;
    private List<EvaluateSentence> sentences;
    private int totalCount;//总个数
    private int uploadIndex;//当前上传到第几个了
    private int uploadedCount;//已上传的文件个数

    private LinearLayout progressLayout;
    private ProgressBar progressBar;

    private TextView progressText;
    private TextView cancelButton;
    private PlayTrackInfo trackInfo;
    private String groupId;
    private OkHttpClient httpClient;
    private boolean cancelled;
    private boolean fromPcbg;//来自pcbg
    private String shareText;
    private String fileName;
    private String remotePath;

    /**
     * Created on the main thread, so handleMessage runs there. The Retrofit and OkHttp callbacks
     * reach the UI through it.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    requestUploadSignature(sentences);
                    break;
                case 2:
                    uploadFile(msg.obj);
                    break;
                case 3:
                    updateProgress(msg.obj);
                    break;
            }
            super.handleMessage(msg);
        }
    };

    /**
     * Sends the first signature request, for uploadIndex 0, and shows 0/total. With no recorded
     * files, nothing is uploaded and the screen stays open.
     */
    private void initProgress() {
        if (totalCount > 0) {
            requestUploadSignature(sentences);
            progressLayout.setVisibility(View.VISIBLE);
            progressText.setText("0/" + totalCount);
            progressBar.setMax(totalCount);
        }

    }

    /**
     * index is uploadedCount - 1, so the text shows uploadedCount. Example: after the second of
     * three uploads, obj is 1 and the text reads 2/3.
     */
    private void updateProgress(Object index) {
        progressText.setText((Integer) index + 1 + "/" + totalCount);
        progressBar.setProgress((Integer) index + 1);
    }

    /**
     * fileName and remotePath are kept in fields because uploadFile, run later from message 2,
     * reads fileName to find the local file. hasFlagF picks between two API calls with the same
     * arguments.
     */
    private void requestUploadSignature(List<EvaluateSentence> list) {
        fileName = PRContactUtil.getFileName(userDir + list.get(uploadIndex).getS_id()) + ".mp3";
        remotePath = "user/" + userDir + "/evaluation/" + fileName;
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(UrlBuilder.getBaseUrl())
                .addConverterFactory(GsonConverterFactory.create())
                .build();
        TextbookApi textbookApi = retrofit.create(TextbookApi.class);
        Call<JsonObject> call = AppConfig.hasFlagF ? textbookApi.getUploadSignature(AppConfig.basePath, AppConfig.channel, remotePath, PrefsUtils.getValidToken(ShareActivity.this, AppConfig.channel)) :
                textbookApi.getUploadSignatureLegacy(AppConfig.basePath, AppConfig.channel, remotePath, PrefsUtils.getValidToken(ShareActivity.this, AppConfig.channel));
        call.enqueue(new retrofit2.Callback<JsonObject>() {
            // A failed signature request ends sharing with a message.
            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                handler.sendEmptyMessage(2);
            }

            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                // An empty reply sends message 2 with no obj, which reaches uploadFile as a null
                // url, shows a toast and finishes.
                if (response == null || response.body() == null) {
                    handler.sendEmptyMessage(2);
                    return;
                }
                try {
                    String s = response.body().toString();
                    String signature = new Gson().fromJson(s, UploadAudioBean.class).getUpload_signature();
                    Message message = new Message();
                    message.what = 2;
                    message.obj = signature;
                    handler.sendMessage(message);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }


    /**
     * Counts sentences that have a recorded mp3 in the external cache, stopping one short of the
     * last sentence. Example: four sentences with files for the first and third give totalCount 2.
     */
    private void countExistingFiles() {
        for (int i = 0; i < sentences.size() - 1; i++) {
            String name = PRContactUtil.getFileName(userDir + sentences.get(i).getS_id()) + ".mp3";
            File file = new File(getExternalCacheDir(), name);
            if (file.exists()) {
                totalCount++;
            }
        }
    }

    private void uploadFile(Object object) {
        if (cancelled) {
            return;
        }

        if (httpClient == null) {
            httpClient = new OkHttpClient();
        }

        // Every failure path arrives here with a null url, which ends the share.
        final String url = (String) object;
        if (url == null) {
            ToastUtils.makeToast(this, "分享失败，请稍后再试！").show();
            finish();
            return;
        }

        File file = new File(getExternalCacheDir(), fileName);

        // A sentence with no recording is skipped. uploadIndex advances before the queued message
        // 1 runs on the main thread, so the next signature is for the next sentence.
        if (!file.exists()) {
            Message message = new Message();
            message.what = 1;
            handler.sendMessage(message);
            if (uploadIndex < sentences.size() - 1) {
                uploadIndex++;
            }
            return;
        }
        // The file is sent as raw bytes to the signed address, with the channel in a metadata
        // header.
        MediaType mediaType = MediaType.parse("application/octet-stream");
        RequestBody body = RequestBody.create(mediaType, file);
        Request request = new Request.Builder().url(url)
                .addHeader("Content-Type", "application/octet-stream")
                .addHeader("x-oss-meta-author", AppConfig.channel)
                .put(body)
                .build();

        okhttp3.Call call = httpClient.newCall(request);
        call.enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(okhttp3.Call call, IOException e) {
                // A network failure sends message 2 with no obj, ending the share through the
                // null-url path.
                e.getMessage();
                e.printStackTrace();
                handler.sendEmptyMessage(2);
            }

            @Override
            public void onResponse(okhttp3.Call call, okhttp3.Response response) throws IOException {
                LogManager.info("ShareActivity", "startUpload: url====");
                // string() consumes the body, so it is read only once, for this log.
                LogManager.info("ShareActivity", response.body().string());
                if (!response.isSuccessful()) {
                    handler.sendEmptyMessage(2);
                    return;
                }
                // Uploads count toward progress only while uploadIndex is before the last
                // sentence.
                if (uploadIndex < sentences.size() - 1) {
                    LogManager.info("ShareActivity", "onResponse: 上传第" + uploadIndex + "文件成功");
                    uploadedCount++;
                    Message message = new Message();
                    message.what = 3;
                    message.obj = uploadedCount - 1;
                    handler.sendMessage(message);

                    // Finishing compares the number of uploaded files with totalCount, which
                    // counts only existing files.
                    if (uploadedCount == totalCount) {

                        // This callback runs on an OkHttp thread, so closing the UI is posted to
                        // the main thread. Pending handler messages are then dropped so no new
                        // signature request starts.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (progressLayout.getVisibility() == View.VISIBLE) {
                                    progressLayout.setVisibility(View.GONE);
                                }
                                EventBus.getDefault().post(new SystemShareEvent());
                                finish();
                            }
                        });
                        handler.removeCallbacksAndMessages(null);
                        return;
                    } else {
                        Message message2 = new Message();
                        message2.what = 1;
                        handler.sendMessage(message2);
                        uploadIndex++;
                    }
                }
            }

        });
    }


    /**
     * Sends the play-track record as a JSON body once from onCreate, alongside the uploads. Its
     * reply is only checked for a body and does not affect the share.
     */
    private void uploadTrackInfo() {
        if (httpClient == null) {
            httpClient = new OkHttpClient();
        }
        String info = new Gson().toJson(trackInfo);


        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(UrlBuilder.getBaseUrl())
                .addConverterFactory(GsonConverterFactory.create())
                .build();
        TextbookApi textbookApi = retrofit.create(TextbookApi.class);

        RequestBody requestBody = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), info);
        Call<JsonObject> call = AppConfig.hasFlagF ? textbookApi.saveLearnRecord(requestBody, AppConfig.basePath, AppConfig.channel, PrefsUtils.getValidToken(ShareActivity.this, AppConfig.channel)) :
                textbookApi.saveLearnRecordLegacy(requestBody, AppConfig.basePath, AppConfig.channel, PrefsUtils.getValidToken(ShareActivity.this, AppConfig.channel));
        call.enqueue(new retrofit2.Callback<JsonObject>() {
            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                LogManager.info("ShareActivity", "onFailure: ");
            }

            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                if (response == null || response.body() == null) {
                    return;
                }
                try {
                    response.body().toString();


                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        });

    }

    @Override
    public void onClick(View v) {
        // Setting cancelled makes uploadFile ignore any signature that arrives later.
        if (v.getId() == R.id.tv_progress_cancle) {
            progressLayout.setVisibility(View.GONE);
            cancelled = true;
            finish();
        }
    }

    //竖屏相关适配
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This class extends Activity, not BaseActivity, so the orientation rule is repeated
        // inline and no running time is recorded.
        if (!AppConfig.isPad) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else if (AppConfig.isPad && !AppConfig.canRotate) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }//于AppConfig.isPad && AppConfig.canRotate则不设定
        //隐藏TitleBar
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        //隐藏statusBar
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_share);
        progressLayout = (LinearLayout) findViewById(R.id.linear_progress);
        progressBar = (ProgressBar) findViewById(R.id.progress);
        progressText = (TextView) findViewById(R.id.tv_progress);
        cancelButton = (TextView) findViewById(R.id.tv_progress_cancle);
        cancelButton.setOnClickListener(this);
        String sentence = getIntent().getStringExtra("sentence");
        String trackInfo = getIntent().getStringExtra("playInfo");
        fromPcbg = getIntent().getBooleanExtra("isFromPcbg", false);
        shareText = getIntent().getStringExtra("str");

        userDir = AppConfig.channel;
        group = new Gson().fromJson(sentence, EvaluateGroup.class);
        this.trackInfo = new Gson().fromJson(trackInfo, PlayTrackInfo.class);
        // The play info must hold at least one track, and its last track is dropped before the
        // record is uploaded.
        List<TracksData> list = this.trackInfo.getTracks();
        list.remove(list.size() - 1);
        this.trackInfo.setTracks(list);
        sentences = group.getSentences();
        groupId = group.getG_id();
        // countExistingFiles must fill totalCount before initProgress decides whether to upload
        // and sets the bar's maximum.
        uploadTrackInfo();
        countExistingFiles();
        initProgress();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }


}
