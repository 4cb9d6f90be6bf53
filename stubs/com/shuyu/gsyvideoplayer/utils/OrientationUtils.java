// Stand-in for GSYVideoPlayer (com.shuyu:gsyVideoPlayer, not loadable here): follows the device
// rotation while enabled and turns the screen with it; getScreenType() is the current
// ActivityInfo.SCREEN_ORIENTATION_* value (portrait at first).
package com.shuyu.gsyvideoplayer.utils;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.view.OrientationEventListener;

import com.shuyu.gsyvideoplayer.video.StandardGSYVideoPlayer;

public class OrientationUtils {

    private final OrientationEventListener listener;
    private int screenType = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
    private boolean enable = true;

    public OrientationUtils(final Activity activity, StandardGSYVideoPlayer player) {
        listener = new OrientationEventListener(activity) {
            @Override
            public void onOrientationChanged(int degrees) {
                if (!enable || degrees == ORIENTATION_UNKNOWN) {
                    return;
                }
                int type = screenType;
                if (degrees < 30 || degrees > 330) {
                    type = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                } else if (degrees > 240 && degrees < 300) {
                    type = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                } else if (degrees > 60 && degrees < 120) {
                    type = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
                }
                if (type != screenType) {
                    screenType = type;
                    activity.setRequestedOrientation(type);
                }
            }
        };
        listener.enable();
    }

    public void setEnable(boolean enable) {
        this.enable = enable;
        if (enable) {
            listener.enable();
        } else {
            listener.disable();
        }
    }

    public int getScreenType() {
        return screenType;
    }

    public void releaseListener() {
        listener.disable();
    }
}
