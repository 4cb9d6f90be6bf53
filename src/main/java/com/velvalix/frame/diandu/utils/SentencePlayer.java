/*
 * Plays audio for an evaluation sentence: either the user's own recording in full, or a span of
 * original audio between startPos and endPos. Each play releases the previous MediaPlayer, creates
 * a new one and prepares it asynchronously. onPrepared then seeks and starts, and for a span it
 * schedules message 1 on the main-thread handler, which polls every 200 ms and stops playback once
 * endPos is reached. setPlayState copies the state onto the sentence's playing flags and the
 * listener, so setListener must be called before any play, stop or resume.
 */
package com.velvalix.frame.diandu.utils;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Message;

import com.velvalix.frame.diandu.bean.EvaluateSentence;
import com.velvalix.frame.log.LogManager;
import com.velvalix.frame.pepbook.io.StreamWrapper;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public class SentencePlayer implements MediaPlayer.OnCompletionListener, MediaPlayer.OnPreparedListener, Handler.Callback {
    private Context context;
    private MediaPlayer player;

    private String tag = "PRMediaPlayer";

    /**
     * Positions in milliseconds, as used by seekTo and getCurrentPosition; -1 means no limit on
     * that side.
     */
    private int startPos;
    private int endPos;

    /**
     * Selects which playing flag setPlayState sets on the sentence.
     */
    private boolean isMine;

    private PlaybackListener listener;

    private EvaluateSentence sentence;

    public interface PlaybackListener {
        public void onPlayStopped();

        void onStateChanged(int state);
    }

    public SentencePlayer(Context context) {

        this.context = context;

        // Binding to the main looper makes handleMessage, and the listener calls it makes, run on
        // the UI thread.
        handler = new Handler(this.context.getMainLooper(), this);
    }

    public void stop() {
        setPlayState(0);
        // Removing message 1 ends the range polling; the player is stopped but not released.
        handler.removeMessages(1);
        if (player != null)
            player.stop();
    }

    public void playMine(EvaluateSentence sentence,File audio) {
        LogManager.info(tag, "准备播放录音" + audio.getAbsolutePath());

        this.sentence = sentence;
        isMine = true;

        setPlayState(2);

        // Setting both to -1 turns off seeking and polling in onPrepared, so the recording plays
        // to its end.
        startPos = -1;
        endPos = -1;

        handler.removeMessages(1);

        try {

            releasePlayer();

            player = new MediaPlayer();

            player.reset();
            player.setOnCompletionListener(this);
            player.setOnPreparedListener(this);

            player.setDataSource(audio.getAbsolutePath());
            player.prepareAsync();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public void playOriginal(EvaluateSentence sentence,File audio, int startPos, int endPos) {
        LogManager.info(tag, "准备播放" + audio.getAbsolutePath());
        this.sentence = sentence;
        isMine = false;
        this.startPos = startPos;
        this.endPos = endPos;

        setPlayState(2);

        // Like playMine, this path clears pending range-check messages before it starts.
        handler.removeMessages(1);
        releasePlayer();

        player = new MediaPlayer();


        player.reset();
        player.setOnCompletionListener(this);
        player.setOnPreparedListener(this);
        player.setOnErrorListener(new MediaPlayer.OnErrorListener() {

            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                LogManager.info(tag, "" + extra);
                return false;
            }
        });

        // Original audio plays from a cached copy; if copying fails the source file itself is
        // used.
        File cacheFile = cacheAudioFile(audio);
        try {
            player.setDataSource(cacheFile.getAbsolutePath());
            player.prepareAsync();
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    public void setListener(PlaybackListener listener) {
        this.listener = listener;
    }


    /**
     * 缓存音频分片文件
     */
    private File cacheAudioFile(File file) {
        try {

            String path = context.getCacheDir()  + "audio_d_temp";
            File cacheDir = new File(path);
            if (!cacheDir.exists()) {
                cacheDir.mkdirs();
            }

            File cacheFile = new File(path, file.getName());

            // Pruning runs before the existence check and spares the target name, so a copy
            // already cached survives and is reused.
            deleteOldCache(cacheDir, cacheFile);

            if (cacheFile.exists()) {
                return cacheFile;
            }

            FileInputStream is = new FileInputStream(file);

            NetUtils.copyToFile(new StreamWrapper(is), cacheFile);
            LogManager.info(tag, "file size is"+cacheFile.length());


            return cacheFile;
        } catch (Exception e ) {
            e.printStackTrace();
            return file;
        }
    }

    void deleteOldCache(File cacheDir, File skipFile) {
        // Once the folder holds more than 10 entries, every file except the one named like
        // skipFile (ignoring case) is deleted; with 11 files and the target among them, 10 are
        // removed.
        if (cacheDir.listFiles() != null && cacheDir.listFiles().length > 10) { // 超过10个了
            for (File child : cacheDir.listFiles()) {
                if (!child.getName().equalsIgnoreCase(skipFile.getName())) {
                    child.delete();
                }
            }
        }
    }

    public void resume() {
        setPlayState(2);
        if (player != null) {
            player.start();
        }
    }

    public void releasePlayer() {
        if (player != null) {
            LogManager.info(tag, "释放播放器");
            player.setOnCompletionListener(null);
            player.setOnPreparedListener(null);
            player.reset();
            player.release();
            player = null;
        }
    }


    private final Handler handler;

    @Override
    public boolean handleMessage(Message msg) {

        switch (msg.what) {
            case 1:
                if (player != null) {
                    // Only an endPos stops playback here; with endPos -1 but a start position, the
                    // poll keeps rescheduling itself while a player exists.
                    if (endPos != -1 && player.getCurrentPosition() >= endPos) {
                        releasePlayer();
                        LogManager.info(tag, "计时播放完成");
                        setPlayState(0);
                        // Only this timed stop calls onPlayStopped; natural completion in
                        // onCompletion reports just the state change.
                        listener.onPlayStopped();
                        return true;
                    }
                    // The poll repeats every 200 ms and ends once player is null after a release.
                    handler.sendEmptyMessageDelayed(1, 200);
                }
                return true;
            default:
                break;
        }
        return false;
    }


    @Override
    public void onCompletion(MediaPlayer mp) {
        LogManager.info(tag, "播放完成");
        setPlayState(0);
        releasePlayer();
    }

    @Override
    public void onPrepared(MediaPlayer mp) {

        // Either bound turns on polling; playMine sets both to -1, so recordings are never polled.
        if (startPos != -1 || endPos != -1) {
            handler.sendEmptyMessageDelayed(1, 200);
        }

        if (startPos != -1) {
            mp.seekTo(startPos);
        }

        LogManager.info(tag, "准备播放完成开始播放");
        mp.start();
    }

    /**
     * 设置播放状态，2 为播放中，0 为停止
     */
    private void setPlayState(int state) {
        // Playing (2) sets only the flag for the current mode; any other state clears both flags.
        if (sentence != null) {
            if (state == 2) {
                if (isMine) {
                    sentence.setPlayingMine(true);
                } else {
                    sentence.setPlayingOriginal(true);
                }
            } else {
                sentence.setPlayingOriginal(false);
                sentence.setPlayingMine(false);
            }
        }

        // Called on every state change, so listener must be non-null.
        listener.onStateChanged(state);
    }
}
