// Stand-in for GSYVideoPlayer (com.shuyu:gsyVideoPlayer, not loadable here): names the Android
// system player (MediaPlayer behind a VideoView), the one engine this stand-in plays with.
package com.shuyu.gsyvideoplayer.player;

public class SystemPlayerManager {
}
