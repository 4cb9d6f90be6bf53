/*
 * Main screen that starts playback of a fixed list of media paths. Because the type is hard-coded
 * to video, it passes the paths to VideoPlayActivity. The audio branch instead subscribes to
 * EventBus, binds the play button and seek bar, and starts the media service through
 * MediaServiceControl; that object's binder then handles pause, play, replay, seeking and
 * notifications. UI update events arrive on the main thread and change the icon, seek bar and time
 * labels according to their flag. onDestroy undoes the audio setup only when the type is audio.
 */
package ycan.ycanmediaplay;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class MainActivity extends Activity implements View.OnClickListener {

    /**
     * Formats millisecond values as time text for the labels.
     */
    private Func func = null;

    private ArrayList<String> mediaPath = null;
    private ArrayList<String> mediaTitle = null;
    private ArrayList<String> mediaArtist = null;
    /**
     * Decides both the branch taken in onCreate and whether onDestroy releases anything. Only
     * video or audio, compared without case, takes effect.
     */
    private String mediaType = "";

    /**
     * This and the three views below are set only by initView, so they stay null on the video
     * branch.
     */
    private ImageView playstatus = null;
    private SeekBar playseekbar = null;
    private TextView currenttime = null;
    private TextView totaltime = null;

    /**
     * Set only on the audio branch. Its mediaBinder is used by the click, seek and event handlers.
     */
    private MediaServiceControl mediaServiceControl = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        /*方法调用*/
        if (func == null) {
            // The field is always null on a fresh instance, so this line always runs here.
            func = new Func(getApplicationContext());
        }

        /*初始化数据*/
        mediaPath = new ArrayList<String>() {{
            // Double-brace initialization creates an anonymous ArrayList subclass that holds a
            // reference to this Activity.
            add("/mnt/sdcard/视频/2.mp4");
            add("/mnt/sdcard/视频/3.mp4");
            add("/mnt/sdcard/视频/4.mp4");
        }};  // 让内部类继承哪个外部类，就可以使用该外部类中的成员

        /*初始化数据*/
        mediaTitle = new ArrayList<String>() {{
            add("1.mp3");
            add("5.ogg");
        }};

        /*初始化数据*/
        mediaArtist = new ArrayList<String>() {{
            add("张三");
            add("李四");
        }};

        mediaType = "video";

        /*判断类型*/
        if (mediaType.equalsIgnoreCase("video")) {
            Intent intent = new Intent();
            /*设置意图跳转Activity*/
            intent.setClass(getApplicationContext(), VideoPlayActivity.class);
            // The receiving activity must read the list under this same key, mediapath.
            intent.putStringArrayListExtra("mediapath", mediaPath);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            /*开启视频播放界面*/
            startActivity(intent);
        } else if (mediaType.equalsIgnoreCase("audio")) {
            /*注册事件Bus*/
            EventBus.getDefault().register(this);
            /*控件注册*/
            initView();

            /*实例化控件*/
            if (mediaServiceControl == null) {
                // Reached after register and initView, so events the service posts once started
                // find both a subscriber and bound views.
                mediaServiceControl =  MediaServiceControl.getInstance();
            }

            /*启动服务*/
            mediaServiceControl.newService(getApplicationContext(), null, mediaPath,
                    mediaTitle, mediaArtist, "audio", 0, "-1", null, "");
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back moves the whole task to the background instead of finishing, so onDestroy does not
        // run and playback continues. Other keys fall through to the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            moveTaskToBack(true);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /*控件注册 与 事件监听*/
    private void initView() {
        /*播放状态按钮*/
        playstatus = (ImageView) findViewById(R.id.play_status);
        playstatus.setOnClickListener(this);
        /*进度条*/
        playseekbar = (SeekBar) findViewById(R.id.player_seekbar);
        // Only the release of a drag acts, so the service seeks once per drag rather than on every
        // progress change.
        playseekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {  // 事件监听 - 进度事件监听
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Progress shares units with the max set from the reday duration, so a release at
                // 90000 seeks to 90000 and the label shows that same value.
                mediaServiceControl.mediaBinder.seekToPosition(seekBar.getProgress());  // 拖动进度条所对应的事件
                currenttime.setText(func.millisToString(seekBar.getProgress()));  // 从 seekBar.getProgress() 读取数值显示在TextView：currenttime
            }
        });
        currenttime = (TextView) findViewById(R.id.player_curtime);
        totaltime = (TextView) findViewById(R.id.player_maxtime);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.play_status: {
                if (mediaServiceControl.mediaBinder.isplaying()) {
                    /*设置暂停*/
                    mediaServiceControl.mediaBinder.pause();  // 播放/暂停按钮所对应的事件
                    playstatus.setImageResource(R.mipmap.play_play);  // 切换按钮的播放图片为：暂停样式
                    /*显示播放状态栏通知*/
                    mediaServiceControl.mediaBinder.showNotification();
                } else {
                    // When not playing, any playstatus other than 6 resumes playback and shows the
                    // pause icon. Status 6 calls replay and leaves the icon to later events.
                    if (mediaServiceControl.mediaBinder.playstatus() != 6) {
                        mediaServiceControl.mediaBinder.play();  // 播放/暂停按钮所对应的事件
                        playstatus.setImageResource(R.mipmap.play_pause);  // 切换按钮的播放图片为：播放样式
                        /*显示播放状态栏通知*/
                        mediaServiceControl.mediaBinder.showNotification();
                    } else {
                        mediaServiceControl.mediaBinder.replay();
                    }
                }
                break;
            }
        }
    }

    /*注册事件Bus*/
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(UpdateUI updateUI) {
        /*接收UI更新事件*/
        String updatetype = updateUI.getFlag();
        // Flags are matched without case and must equal the strings the sender posts, spelled
        // exactly as here, such as reday and undatetime.
        if (updatetype.equalsIgnoreCase("reday")) {
            // The payload is cast to Integer, so a payload of any other type throws
            // ClassCastException. It becomes the seek bar maximum.
            int maxtime =  (Integer) updateUI.getData();
            playseekbar.setMax(maxtime);
            totaltime.setText(func.millisToString(maxtime));
            mediaServiceControl.mediaBinder.updateSeekBar();
            playstatus.setImageResource(R.mipmap.play_pause);
            mediaServiceControl.mediaBinder.showNotification();
        } else if (updatetype.equalsIgnoreCase("pauseui")) {
            playstatus.setImageResource(R.mipmap.play_play);
            mediaServiceControl.mediaBinder.showNotification();
        } else if (updatetype.equalsIgnoreCase("playui")) {
            if (mediaServiceControl.mediaBinder.playstatus() != 6) {
                playstatus.setImageResource(R.mipmap.play_pause);
                mediaServiceControl.mediaBinder.showNotification();
            } else {
                mediaServiceControl.mediaBinder.replay();
            }
        } else if (updatetype.equalsIgnoreCase("stopui")) {
            // Finishing leads to onDestroy, which frees the service and unregisters this
            // subscriber.
            finish();
        } else if (updatetype.equalsIgnoreCase("ended")) {
            playseekbar.setProgress(0);  // 重置进度条, 当前时间, 总时间
            currenttime.setText("00:00");
            totaltime.setText("00:00");
            playstatus.setImageResource(R.mipmap.play_play);
            mediaServiceControl.mediaBinder.showNotification();
        } else if (updatetype.equalsIgnoreCase("undatetime")) {
            // While playstatus reports 6, time ticks leave the labels and the seek bar unchanged.
            if (mediaServiceControl.mediaBinder.playstatus() == 6) return;
            int curtime = (Integer) updateUI.getData();
            currenttime.setText(func.millisToString(curtime));
            playseekbar.setProgress(curtime);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // mediaServiceControl is still null on the video branch, so this check also keeps
        // freeService from being called on null.
        if (mediaType.equalsIgnoreCase("audio")) {
            /*释放服务*/
            mediaServiceControl.freeService(getApplicationContext());

            EventBus.getDefault().unregister(this);  // 注册和反注册必须成对出现
        }
    }
}
