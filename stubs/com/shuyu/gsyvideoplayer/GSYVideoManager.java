// Stand-in for GSYVideoPlayer (com.shuyu:gsyVideoPlayer, not loadable here): keeps the one video
// view that is playing, so a screen can start, pause or release it.
package com.shuyu.gsyvideoplayer;

import android.widget.VideoView;

public class GSYVideoManager {

    private static GSYVideoManager instance;

    private VideoView current;

    public static synchronized GSYVideoManager instance() {
        if (instance == null) {
            instance = new GSYVideoManager();
        }
        return instance;
    }

    /** Called by the player when it starts playing in videoView. */
    public void bind(VideoView videoView) {
        if (current != null && current != videoView) {
            current.stopPlayback();
        }
        current = videoView;
    }

    public void start() {
        if (current != null) {
            current.start();
        }
    }

    public void pause() {
        if (current != null && current.isPlaying()) {
            current.pause();
        }
    }

    public static void releaseAllVideos() {
        GSYVideoManager manager = instance();
        if (manager.current != null) {
            manager.current.stopPlayback();
            manager.current = null;
        }
    }
}
