// Stand-in for GSYVideoPlayer (com.shuyu:gsyVideoPlayer, not loadable here): the player's
// playback callbacks.
package com.shuyu.gsyvideoplayer.listener;

public interface VideoAllCallBack {

    void onPrepared(String url);
}
