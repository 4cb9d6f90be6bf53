/*
 * Video player screen that turns the url from its start intent into a stream and plays it in a
 * PRVideoPlayer. Depending on the type extra, the url goes straight to a VideoUrlLoader or is
 * first resolved through SignedUrlLoader and then loaded. A failure at either stage shows a toast
 * and reveals a retry text that runs the same path again. On mobile data with the wifi tip
 * enabled, playback waits for WifiStateChangeEvent posts on EventBus, which also pause, resume or
 * close the screen.
 */
package com.velvalix.frame.diandu.activity;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.velvalix.frame.log.LogManager;
import com.velvalix.frame.diandu.R;
import com.velvalix.frame.diandu.event.WifiStateChangeEvent;
import com.velvalix.frame.diandu.net.SignedUrlLoader;
import com.velvalix.frame.diandu.config.AppConfig;
import com.velvalix.frame.diandu.config.Settings;
import com.velvalix.frame.diandu.utils.NetworkChangeReceiver;
import com.velvalix.frame.diandu.utils.NetworkUtils;
import com.velvalix.frame.diandu.utils.PrefsUtils;
import com.velvalix.frame.diandu.view.PRVideoPlayer;
import com.velvalix.frame.diandu.view.ToastUtils;
import com.velvalix.frame.diandu.view.WifiTipDialog;
import com.velvalix.frame.video.callback.VideoLoadCallback;
import com.velvalix.frame.video.config.VideoKeyConfig;
import com.velvalix.frame.video.loader.VideoUrlLoader;
import com.shuyu.gsyvideoplayer.GSYVideoManager;
import com.shuyu.gsyvideoplayer.player.PlayerFactory;
import com.shuyu.gsyvideoplayer.player.SystemPlayerManager;
import com.shuyu.gsyvideoplayer.utils.OrientationUtils;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class PRPlayerActivity extends BaseActivity {

    OrientationUtils orientationUtils;
    private String url;
    private String title;
    private Context context;
    private PRVideoPlayer videoPlayer;
    private int type;
    private VideoUrlLoader videoLoader;
    private NetworkChangeReceiver wifiReceiver;
    private TextView retryText;

    /**
     * Puts in the three extras that onCreate reads back: type 0 loads url directly, type 1
     * resolves a signed url first, and any other type starts nothing.
     */
    public static void start(Context context, String title, String url, int type) {
        Intent intent = new Intent(context, PRPlayerActivity.class);
        intent.putExtra("title", title);
        intent.putExtra("url", url);
        intent.putExtra("type", type);
        context.startActivity(intent);
    }

    /**
     * wifiTipPending allows one wifi tip for each loss of wifi: it is cleared after a non-wifi
     * change and set again once wifi returns. videoStarted tells wifiChanged whether to resume the
     * stream or start loading.
     */
    boolean wifiTipPending = true;
    boolean videoStarted = false;

    /**
     * Both failure callbacks leave retryText visible so the user can run startPlayback again. On
     * success the resolved address goes to setUp with the intent title, and videoStarted makes
     * later wifi events resume instead of reloading.
     */
    private void loadVideo(String url) {
        videoLoader.load(null, url, new VideoLoadCallback() {

            @Override
            public void onParseFailure(String str, String msg) {
                ToastUtils.makeToast(context, "视频解析失败", Toast.LENGTH_SHORT).show();

                retryText.setVisibility(View.VISIBLE);
            }

            @Override
            public void onFailure() {
                ToastUtils.makeToast(context, "视频加载失败", Toast.LENGTH_SHORT).show();

                retryText.setVisibility(View.VISIBLE);
            }

            @Override
            public void onSuccess(String url) {
                LogManager.info("PRPPRPlayerActivity", url);
                retryText.setVisibility(View.GONE);
                videoPlayer.setUp(url, false, title);
                videoPlayer.startPlayLogic();
                videoStarted = true;

            }
        });
    }

    private void startPlayback() {
        switch (type) {
            case 0:
                loadVideo(url);
                break;
            case 1:
                fetchVideoUrl();
                break;
            default:
                break;
        }
    }

    /**
     * The receiver is kept in a field so that onDestroy can unregister the same instance.
     */
    private void registerWifiReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        filter.addAction(WifiManager.SUPPLICANT_CONNECTION_CHANGE_ACTION);
        filter.addAction(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION);
        wifiReceiver = new NetworkChangeReceiver();
        registerReceiver(wifiReceiver, filter);
    }

    private void showWifiTipDialog() {
        WifiTipDialog dialog = new WifiTipDialog();
        dialog.show(getFragmentManager(), "wifiTipDialog");
    }

    private void initPlayer() {
        VideoKeyConfig.secretKey = Settings.key("YOUR_VIDEO_SECRET_KEY");
        videoLoader = new VideoUrlLoader();

        //使用系统播放器播放
        PlayerFactory.setPlayManager(SystemPlayerManager.class);

        videoPlayer.getBackButton().setVisibility(View.VISIBLE);
        videoPlayer.getFullscreenButton().setVisibility(View.GONE);
        //init orientation utils
        orientationUtils = new OrientationUtils(this, videoPlayer);
        // Automatic rotation is off; the utility is kept so onBackPressed can read its screen
        // type.
        orientationUtils.setEnable(false);

        // The player's built-in wifi warning is off; this activity shows its own WifiTipDialog
        // from wifiChanged instead.
        videoPlayer.setNeedShowWifiTip(false);

        //全屏事件
        videoPlayer.getFullscreenButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                videoPlayer.onError(0, 9);
            }
        });
        videoPlayer.setIsTouchWiget(true);
        // The title-bar back button closes the activity directly, without going through
        // onBackPressed.
        videoPlayer.getBackButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

    }

    /**
     * The loader instance is not kept. Its onUrlReady passes the signed address to loadVideo, and
     * its errors are handled like loadVideo's failures.
     */
    private void fetchVideoUrl() {
        new SignedUrlLoader(context, AppConfig.getChannel(), url) {
            @Override
            public void onUrlReady(String url) {
                loadVideo(url);
            }

            @Override
            public void onError(String errorCode, String message) {
                ToastUtils.makeToast(PRPlayerActivity.this, "视频地址解析失败！", Toast.LENGTH_SHORT).show();
                retryText.setVisibility(View.VISIBLE);
            }
        };
    }

    @Override
    public void onBackPressed() {
        // When the screen type is 0, back becomes a click on the fullscreen button and the screen
        // stays open. Otherwise the player callbacks are cleared before leaving.
        if (orientationUtils.getScreenType() == 0) {
            videoPlayer.getFullscreenButton().performClick();
            return;
        }
        videoPlayer.setVideoAllCallBack(null);
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EventBus.getDefault().register(this);
        setContentView(R.layout.activity_simple_player);
        videoPlayer = (PRVideoPlayer) findViewById(R.id.video_player);
        retryText = findViewById(R.id.tv_retry);
        initPlayer();
        // context, title, url and type are set after initPlayer, and they must be set before
        // startPlayback, whose callbacks read them.
        context = this;
        title = getIntent().getStringExtra("title");
        url = getIntent().getStringExtra("url");
        type = getIntent().getIntExtra("type", 0);

        registerWifiReceiver();
        // Playback starts at once with no connection, on wifi, or when the wifi tip is turned off.
        // On mobile data with the tip on, nothing plays until wifiChanged receives state 1.
        if (!NetworkUtils.isConnected(this) || NetworkUtils.isWifi(this) || !PrefsUtils.getPrefBoolean(this, "pref_show_wifi_tip", true)) {
            startPlayback();
        }

        retryText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startPlayback();
            }
        });


    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Both unregister calls match registrations that onCreate always makes.
        unregisterReceiver(wifiReceiver);
        EventBus.getDefault().unregister(this);
        GSYVideoManager.releaseAllVideos();
        if (orientationUtils != null)
            orientationUtils.releaseListener();
    }

    @Override
    protected void onPause() {
        super.onPause();
        videoPlayer.onVideoPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        videoPlayer.onVideoResume();

    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void wifiChanged(WifiStateChangeEvent event) {

        // State 1 resumes a started stream or begins loading, state 2 closes the screen, and any
        // other state checks the network type again.
        if (event.getState() == 1) {
            if (videoStarted) {
                videoPlayer.getGSYVideoManager().start();
            } else {
                startPlayback();
            }
        } else if (event.getState() == 2) {
            finish();
        } else {
            if (NetworkUtils.isWifi(this)) {

                wifiTipPending = true;
                LogManager.info("NetworkChangedReceiver", "__连接了");
            } else {
                LogManager.info("NetworkChangedReceiver", "__断开了");
                // Example: leaving wifi shows the dialog once and pauses a playing video. A second
                // non-wifi event does nothing until a wifi event sets wifiTipPending again.
                if (PrefsUtils.getPrefBoolean(this, "pref_show_wifi_tip", true) && wifiTipPending) {
                    showWifiTipDialog();
                    if (videoStarted) {
                        videoPlayer.getGSYVideoManager().pause();
                    }
                }
                wifiTipPending = false;
            }
        }
    }
}
