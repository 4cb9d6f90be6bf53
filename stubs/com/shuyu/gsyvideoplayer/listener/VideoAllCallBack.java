// Stand-in for GSYVideoPlayer (com.shuyu:gsyVideoPlayer, not loadable here): the type of the
// player's callbacks, of which the app sets none.
package com.shuyu.gsyvideoplayer.listener;

public interface VideoAllCallBack {
}
