/*
 * Stand-in for the libVLC media engine's player (org.videolan.libvlc.MediaPlayer). Playback is
 * handed on to android.media.MediaPlayer (shadowed under Robolectric). As with libVLC, play()
 * opens the media asynchronously; state changes reach the EventListener on the creating thread's
 * looper, and getPlayerState() gives libVLC's numbers (1 opening, 3 playing, 4 paused,
 * 5 stopped, 6 ended, 7 error). Only the members the app calls.
 */
package org.videolan.libvlc;

import java.io.IOException;

public class MediaPlayer {
    private static final int NOTHING_SPECIAL = 0, OPENING = 1, PLAYING = 3, PAUSED = 4, STOPPED = 5, ENDED = 6, ERROR = 7;

    public interface EventListener {
        void onEvent(Event event);
    }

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

    private void setState(int state, int eventType) {
        mState = state;
        if (mListener != null) mListener.onEvent(new Event(eventType));
    }

    /** Puts the Android player back to "data source set"; on failure there is no media. */
    private boolean open(String path) {
        mPlayer.reset();
        mPrepared = false;
        try {
            mPlayer.setDataSource(path);
            mPath = path;
            return true;
        } catch (IOException | RuntimeException e) {
            mPath = null;
            mState = ERROR;
            return false;
        }
    }

    public void setMedia(Media media) {
        mState = NOTHING_SPECIAL;
        open(media.mPath);
    }

    /** Starts or resumes; after a stop the media is opened again from the start. */
    public void play() {
        if (mPath == null || mState == OPENING || mState == PLAYING) return;
        if (mPrepared) {
            mPlayer.start();
            setState(PLAYING, Event.Playing);
            return;
        }
        if (mState != NOTHING_SPECIAL && !open(mPath)) return;
        setState(OPENING, Event.Opening);
        mPlayer.prepareAsync();
    }

    public void pause() {
        if (mState != PLAYING) return;
        mPlayer.pause();
        setState(PAUSED, Event.Paused);
    }

    public void stop() {
        if (mPath == null || mState == NOTHING_SPECIAL || mState == STOPPED) return;
        if (open(mPath)) setState(STOPPED, Event.Stopped);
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
