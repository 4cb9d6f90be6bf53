// Stand-in for GSYVideoPlayer (com.shuyu:gsyVideoPlayer, not loadable here): a FrameLayout that
// plays one address in an android.widget.VideoView, with a back button and title on top, a
// fullscreen button at the bottom right and a state line in the middle (loading, error).
package com.shuyu.gsyvideoplayer.video;

import android.content.Context;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.VideoView;

import com.shuyu.gsyvideoplayer.GSYVideoManager;
import com.shuyu.gsyvideoplayer.listener.VideoAllCallBack;

public class StandardGSYVideoPlayer extends FrameLayout {

    protected boolean ifCurrentIsFullscreen;

    private VideoView videoView;
    private ImageView backButton;
    private ImageView fullscreenButton;
    private TextView titleView;
    private TextView stateView;

    private String url;
    private boolean touchWidget = true;
    private boolean needShowWifiTip = true;
    private boolean pausedByLifecycle;

    public StandardGSYVideoPlayer(Context context, Boolean fullFlag) {
        super(context);
        ifCurrentIsFullscreen = fullFlag != null && fullFlag;
        init(context);
    }

    public StandardGSYVideoPlayer(Context context) {
        super(context);
        init(context);
    }

    public StandardGSYVideoPlayer(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        setBackgroundColor(Color.BLACK);
        int pad = (int) (8 * getResources().getDisplayMetrics().density);

        videoView = new VideoView(context);
        addView(videoView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.CENTER));

        LinearLayout topBar = new LinearLayout(context);
        topBar.setOrientation(LinearLayout.HORIZONTAL);
        topBar.setGravity(Gravity.CENTER_VERTICAL);
        backButton = new ImageView(context);
        backButton.setImageResource(android.R.drawable.ic_media_previous);
        backButton.setPadding(pad, pad, pad, pad);
        topBar.addView(backButton);
        titleView = new TextView(context);
        titleView.setTextColor(Color.WHITE);
        titleView.setSingleLine(true);
        topBar.addView(titleView);
        addView(topBar, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.TOP));

        fullscreenButton = new ImageView(context);
        fullscreenButton.setImageResource(android.R.drawable.ic_menu_crop);
        fullscreenButton.setPadding(pad, pad, pad, pad);
        addView(fullscreenButton, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.END));

        stateView = new TextView(context);
        stateView.setTextColor(Color.WHITE);
        stateView.setVisibility(View.GONE);
        addView(stateView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));

        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                stateView.setVisibility(View.GONE);
            }
        });
        videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                StandardGSYVideoPlayer.this.onError(what, extra);
                return true;
            }
        });
        // a tap on the picture pauses or resumes, while touch control is on
        videoView.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, android.view.MotionEvent event) {
                if (!touchWidget || event.getAction() != android.view.MotionEvent.ACTION_UP) {
                    return touchWidget;
                }
                if (videoView.isPlaying()) {
                    videoView.pause();
                } else if (!TextUtils.isEmpty(url)) {
                    videoView.start();
                }
                return true;
            }
        });
    }

    public ImageView getBackButton() {
        return backButton;
    }

    public ImageView getFullscreenButton() {
        return fullscreenButton;
    }

    public GSYVideoManager getGSYVideoManager() {
        return GSYVideoManager.instance();
    }

    /**
     * @param cacheWithPlay cache while playing (the system player streams without a cache)
     */
    public boolean setUp(String url, boolean cacheWithPlay, String title) {
        this.url = url;
        titleView.setText(title);
        return !TextUtils.isEmpty(url);
    }

    public void startPlayLogic() {
        if (TextUtils.isEmpty(url)) {
            return;
        }
        stateView.setText("加载中...");
        stateView.setVisibility(View.VISIBLE);
        GSYVideoManager.instance().bind(videoView);
        videoView.setVideoURI(Uri.parse(url));
        videoView.start();
    }

    public void onError(int what, int extra) {
        videoView.stopPlayback();
        stateView.setText("播放出错 (" + what + ", " + extra + ")");
        stateView.setVisibility(View.VISIBLE);
    }

    public void onVideoPause() {
        if (videoView.isPlaying()) {
            videoView.pause();
            pausedByLifecycle = true;
        }
    }

    public void onVideoResume() {
        if (pausedByLifecycle) {
            pausedByLifecycle = false;
            videoView.start();
        }
    }

    /**
     * In this stub the flag only decides whether a tap on the picture pauses or resumes playback,
     * unlike GSYVideoPlayer, where it turns the sliding gestures for progress, volume and
     * brightness on or off.
     */
    public void setIsTouchWiget(boolean touchWidget) {
        this.touchWidget = touchWidget;
    }

    /** The stand-in shows no Wi-Fi prompt of its own; the flag is kept for the caller. */
    public void setNeedShowWifiTip(boolean needShowWifiTip) {
        this.needShowWifiTip = needShowWifiTip;
    }

    /** The app sets none (null): the stand-in calls no callback. */
    public void setVideoAllCallBack(VideoAllCallBack callBack) {
    }
}
