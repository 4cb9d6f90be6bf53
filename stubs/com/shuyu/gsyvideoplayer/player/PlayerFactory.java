// Stand-in for GSYVideoPlayer (com.shuyu:gsyVideoPlayer, not loadable here): records the chosen
// player engine; the stand-in always plays with the system player.
package com.shuyu.gsyvideoplayer.player;

public class PlayerFactory {

    private static Class<?> playManager = SystemPlayerManager.class;

    public static void setPlayManager(Class<?> manager) {
        playManager = manager;
    }
}
