/*
 * Declares two hooks: evaluation start and volume change notifications.
 */
package com.velvalix.frame.diandu.XunFei.callback;

public interface EvaluateCallback {
    void onStart();

    void onVolumeChange(int volume);
}
