/*
 * Callbacks for playback starting, pausing and stopping.
 */
package com.velvalix.frame.diandu.listener;

public interface PlayStateListener {
    void onStart();

    void onPause();

    void onStop();
}
