/*
 * Stand-in for the libVLC media engine's player (org.videolan.libvlc.MediaPlayer). Playback is
 * handed on to android.media.MediaPlayer (shadowed under Robolectric). As with libVLC, play()
 * opens the media asynchronously, a file that cannot be opened ends in EncounteredError, and each
 * event reaches the EventListener later, posted to the main thread's looper as libVLC posts its
 * engine's events; getPlayerState() gives libVLC's numbers at the time it is asked (1 opening,
 * 3 playing, 4 paused, 5 stopped, 6 ended, 7 error). Only the members the app calls.
 */
package org.videolan.libvlc;

import android.os.Handler;
import android.os.Looper;

import java.io.IOException;

public class MediaPlayer {
    /**
     * libVLC also has a state 2, buffering, which it reports while buffering; this stub never
     * reports it.
     */
    private static final int NOTHING_SPECIAL = 0, OPENING = 1, PLAYING = 3, PAUSED = 4, STOPPED = 5, ENDED = 6, ERROR = 7;

    public interface EventListener {
        void onEvent(Event event);
    }

    /**
     * This stub only ever sends these six event types, while libVLC also sends others during
     * playback, such as Buffering, TimeChanged and PositionChanged.
     */
    public static class Event {
        public static final int Opening = 0x102;
        public static final int Playing = 0x104;
        public static final int Paused = 0x105;
        public static final int Stopped = 0x106;
        public static final int EndReached = 0x109;
        public static final int EncounteredError = 0x10a;

        public final int type;

        Event(int type) {
            this.type = type;
        }
    }

    private final android.media.MediaPlayer mPlayer = new android.media.MediaPlayer();
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private EventListener mListener;
    private String mPath;
    private volatile int mState = NOTHING_SPECIAL;
    private boolean mPrepared = false;

    public MediaPlayer(LibVLC libVLC) {
        mPlayer.setOnPreparedListener(new android.media.MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(android.media.MediaPlayer mp) {
                if (mState != OPENING) return;
                mPrepared = true;
                mp.start();
                setState(PLAYING, Event.Playing);
            }
        });
        mPlayer.setOnCompletionListener(new android.media.MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(android.media.MediaPlayer mp) {
                setState(ENDED, Event.EndReached);
            }
        });
        mPlayer.setOnErrorListener(new android.media.MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(android.media.MediaPlayer mp, int what, int extra) {
                mPrepared = false;
                setState(ERROR, Event.EncounteredError);
                return true;
            }
        });
    }

    public void setEventListener(EventListener listener) {
        mListener = listener;
    }

    private void setState(int state, final int eventType) {
        mState = state;
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mListener != null) mListener.onEvent(new Event(eventType));
            }
        });
    }

    /** Puts the Android player back to "idle", unprepared. */
    private void reset() {
        mPlayer.reset();
        mPrepared = false;
    }

    /** Puts the Android player back to "data source set"; false if it cannot take the file. */
    private boolean open() {
        reset();
        try {
            mPlayer.setDataSource(mPath);
            return true;
        } catch (IOException | RuntimeException e) {
            return false;
        }
    }

    public void setMedia(Media media) {
        reset();
        mPath = media.mPath;
        mState = NOTHING_SPECIAL;
    }

    /** Starts or resumes; otherwise opens the media from the start. */
    public void play() {
        if (mPath == null || mState == OPENING || mState == PLAYING) return;
        if (mPrepared) {
            mPlayer.start();
            setState(PLAYING, Event.Playing);
            return;
        }
        setState(OPENING, Event.Opening);
        if (open()) {
            mPlayer.prepareAsync();
        } else {
            setState(ERROR, Event.EncounteredError);
        }
    }

    public void pause() {
        if (mState != PLAYING) return;
        mPlayer.pause();
        setState(PAUSED, Event.Paused);
    }

    public void stop() {
        if (mPath == null || mState == NOTHING_SPECIAL || mState == STOPPED) return;
        reset();
        setState(STOPPED, Event.Stopped);
    }

    public boolean isPlaying() {
        return mState == PLAYING;
    }

    public int getPlayerState() {
        return mState;
    }

    /** Milliseconds, or -1 while no media is open. */
    public long getLength() {
        return mPrepared ? mPlayer.getDuration() : -1;
    }

    /** Milliseconds, or -1 while no media is open. */
    public long getTime() {
        return mPrepared ? mPlayer.getCurrentPosition() : -1;
    }

    public void setTime(long time) {
        if (mPrepared) mPlayer.seekTo((int) time);
    }

    public void release() {
        mPrepared = false;
        mPath = null;
        mState = NOTHING_SPECIAL;
        mPlayer.release();
    }
}
