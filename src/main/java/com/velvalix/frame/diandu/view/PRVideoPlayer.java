/*
 * A StandardGSYVideoPlayer subclass that only adds pass-through constructors, so it behaves like
 * the library player and can be declared in layouts.
 */
package com.velvalix.frame.diandu.view;

import android.content.Context;
import android.util.AttributeSet;

import com.shuyu.gsyvideoplayer.video.StandardGSYVideoPlayer;



public class PRVideoPlayer extends StandardGSYVideoPlayer {


    public PRVideoPlayer(Context context, Boolean fullFlag) {
        super(context, fullFlag);
    }

    public PRVideoPlayer(Context context) {
        super(context);
    }

    public PRVideoPlayer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

}
