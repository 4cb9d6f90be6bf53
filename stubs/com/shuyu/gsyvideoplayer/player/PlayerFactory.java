// Stand-in for GSYVideoPlayer (com.shuyu:gsyVideoPlayer, not loadable here): the choice of player
// engine; the stand-in always plays with the system player, so the choice is not kept.
package com.shuyu.gsyvideoplayer.player;

public class PlayerFactory {

    public static void setPlayManager(Class<?> manager) {
    }
}
