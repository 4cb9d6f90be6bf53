package com.velvalix.frame.diandu.listener;

import java.util.List;

/**
 * Callbacks for one voice-test run (VoiceTestThread): start, volume, result, error and stop.
 */
public interface PointReadListener {
    void onRecognizeStart();

    void onVolumeChanged(int volume);

    void onResult(String totalScore, List<String> scoreWords, List<String> wordScores, String recordPath, String mode);

    void onError(boolean b, String message);

    default void onStop() {
    }
}
