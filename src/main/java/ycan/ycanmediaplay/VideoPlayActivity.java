/*
 * Plays one local video full screen and remembers its playback position in the media table.
 * onCreate takes the path, file id and title at the intent's index and closes at once if the file
 * is absent; otherwise it loads the file. Once the video is prepared, playback resumes from the
 * remembered time. A handler loop then reports progress and saves the position every second until
 * completion or destruction. Play, pause and stop changes and progress go out through the static
 * mediaPlayCall, but only when it is set.
 */
package ycan.ycanmediaplay;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.MediaController;
import android.widget.Toast;
import android.widget.VideoView;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * 视频播放界面：播放列表(mediapath等)中mediaIndex处的一个视频。
 * 与MediaService播放音频一样：通过mediaPlayCall同步播放状态与进度，在media_table中记忆播放位置。
 */
public class VideoPlayActivity extends Activity {
    /**
     * Static, so one callback is shared by every instance; while it is null, synchSchedule and
     * mediaControl return without reporting, but playback and the saved position still work.
     */
    public static MediaPlayCall mediaPlayCall;

    private VideoView videoView = null;
    private MediaDao mMediaDao = null;
    /**
     * Created with the activity on the main thread, so progressRun runs there as well and can
     * touch videoView directly.
     */
    private Handler handler = new Handler();
    /**
     * Replaced in onCreate: the id comes from its own extra, and the other three come from list
     * extras at the same index, so they describe one file.
     */
    private String strmediaid = "";
    private String strmediapath = "";
    private String strmediafileid = "";
    private String strmediatitle = "";
    private boolean isPrepared = false;//视频是否加载完成
    private boolean isPausedByLeave = false;//离开界面时暂停

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        if (mMediaDao == null) mMediaDao = new MediaDao(getApplicationContext());

        Intent intent = getIntent();
        // mediaIndex: SubpageActivity转发的media.play广播中的播放位置
        int pos = intent.getIntExtra("mediaIndex", 0);
        strmediaid = intent.getStringExtra("mediaid");
        strmediapath = Func.itemAt(intent.getStringArrayListExtra("mediapath"), pos);
        strmediafileid = Func.itemAt(intent.getStringArrayListExtra("mediafileid"), pos);
        strmediatitle = Func.itemAt(intent.getStringArrayListExtra("mediatitle"), pos);

        // The view is built before the missing-file check so that onDestroy, which still runs
        // after the early finish, has a VideoView to stop.
        videoView = new VideoView(this);
        FrameLayout layout = new FrameLayout(this);
        layout.setBackgroundColor(Color.BLACK);
        layout.addView(videoView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER));
        setContentView(layout);

        // The empty-path test comes first, so no File is built from an empty path; either case
        // leaves with a toast, before any listener or progress loop is set up.
        if (strmediapath.length() == 0 || !new File(strmediapath).exists()) {//文件不存在
            Toast.makeText(getApplicationContext(), "\u5f53\u524d\u6587\u4ef6\u4e0d\u5b58\u5728,\u8bf7\u5148\u4e0b\u8f7d", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        // The controller acts on the VideoView directly, so a pause made with it is not reported
        // through mediaControl; it shows only in the isPlaying flag of the next progress report.
        videoView.setMediaController(new MediaController(this));
        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                // Set first because onPause checks it and must only pause a player that has
                // finished loading.
                isPrepared = true;
                int totaltime = videoView.getDuration();//更新长度
                // The length is stored before the record is read back, so the check below compares
                // against the duration just measured.
                mMediaDao.updateMedia(strmediapath, MediaDao.mediaColumn.MEDIA_LENGTH, (long) totaltime);
                MediaObject mediaObject = mMediaDao.getMedia(strmediapath);
                if (mediaObject != null) {//播放过，继续播放(最后一秒内则从头开始)
                    long lastplayedtime = mediaObject.getTime();
                    // Within the last second counts as finished. With a 20000 ms video, a saved
                    // 19500 gives 20500 >= 20000 and restarts at 0, while a saved 7000 gives 8000
                    // < 20000 and seeks to 7000.
                    if (lastplayedtime + 1000 >= mediaObject.getLength()) lastplayedtime = 0;
                    if (lastplayedtime > 0) videoView.seekTo((int) lastplayedtime);
                }
                videoView.start();
                mediaControl(1);
                // post rather than postDelayed, so the first report goes out on the next loop
                // pass; progressRun then reschedules itself.
                handler.post(progressRun);
            }
        });
        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {//播放结束：同步到结尾，下次从头开始
                // Removed first, so no pending tick can save an earlier position after the end
                // time is stored.
                handler.removeCallbacks(progressRun);
                int totaltime = videoView.getDuration();
                // Both times are the duration and the state is not playing. Storing the duration
                // as the time makes the next onPrepared see time + 1000 >= length and start from
                // 0.
                synchSchedule(totaltime, totaltime, false);
                mMediaDao.updateMedia(strmediapath, MediaDao.mediaColumn.MEDIA_TIME, (long) totaltime);
                mediaControl(2);
                finish();
            }
        });
        videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                Toast.makeText(getApplicationContext(), "视频播放失败", Toast.LENGTH_SHORT).show();
                finish();
                // Returning true marks the error as handled, so VideoView shows no error dialog of
                // its own and the completion listener is not called; the toast and finish() are
                // the whole response.
                return true;
            }
        });
        // Loading starts only after every listener is set, so the prepared callback cannot be
        // missed.
        videoView.setVideoPath(strmediapath);
    }

    /**
     * 每秒同步播放进度并记忆播放位置(同MediaService.updateSeekBar)
     */
    private Runnable progressRun = new Runnable() {
        @Override
        public void run() {
            int currenttime = videoView.getCurrentPosition();
            // Position 0 means nothing has played yet, and skipping it keeps a tick from
            // overwriting the remembered position with 0.
            if (currenttime > 0) {
                synchSchedule(currenttime, videoView.getDuration(), videoView.isPlaying());
                mMediaDao.updateMedia(strmediapath, MediaDao.mediaColumn.MEDIA_TIME, (long) currenttime);//播放记忆
            }
            // Reschedules even while paused, so reports keep coming with isPlaying false; only
            // onCompletion and onDestroy stop the loop.
            handler.postDelayed(this, 1000);
        }
    };

    @Override
    protected void onResume() {
        super.onResume();
        // Only a pause that onPause made itself is undone, so a video the user paused stays paused
        // on return. On the first resume the flag is false, and onPrepared starts playback
        // instead.
        if (isPausedByLeave) {
            isPausedByLeave = false;
            videoView.start();
            mediaControl(1);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // isPrepared keeps the player from being queried or paused while it is still loading, for
        // example when the screen is left during loading.
        if (isPrepared && videoView.isPlaying()) {
            videoView.pause();
            mediaControl(0);
            isPausedByLeave = true;
        }
    }

    @Override
    protected void onDestroy() {
        // The loop is removed before stopPlayback so that no queued tick reads a player that is
        // being released.
        handler.removeCallbacks(progressRun);
        videoView.stopPlayback();
        super.onDestroy();
    }

    /**
     * Builds a new map on each call, with both times widened to long; the media id and file id
     * tell the receiver which list entry the progress belongs to.
     */
    private void synchSchedule(int currenttime, int totaltime, boolean isplaying) {
        if (mediaPlayCall == null) return;
        Map<String, Object> mediaParams = new HashMap<>();
        mediaParams.put("mediaId", strmediaid);
        mediaParams.put("mediaFileId", strmediafileid);
        mediaParams.put("mediaTotalTime", (long) totaltime);
        mediaParams.put("mediaCurrTime", (long) currenttime);
        mediaParams.put("mediaPlayState", isplaying);
        mediaPlayCall.SynchMediaPlaySchedule(mediaParams);
    }

    /**
     * @param i 1播放，0暂停，2停止(同MediaService.mediaControl)
     */
    private void mediaControl(int i) {
        if (mediaPlayCall == null) return;
        Map<String, Object> mediaParams = new HashMap<>();
        mediaParams.put("type", i);
        mediaParams.put("mediaId", strmediaid);
        mediaParams.put("mediaTitle", strmediatitle);
        mediaPlayCall.MediaControl(mediaParams);
    }
}
