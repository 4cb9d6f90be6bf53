// Stand-in for the iFlytek speech SDK (com.iflytek.cloud): SpeechSynthesizer, the cloud
// text-to-speech client. There is no synthesis service here: startSpeaking speaks nothing and
// completes with an error saying so, on the main thread.
package com.iflytek.cloud;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class SpeechSynthesizer {

    private static final int ERROR_NO_SERVICE = 3;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Never calls onInit, unlike the SDK, which reports its init result there.
     */
    public static SpeechSynthesizer createSynthesizer(Context context, InitListener listener) {
        return new SpeechSynthesizer();
    }

    /** Voice, speed, encoding and the like: nothing here reads them. */
    public boolean setParameter(String key, String value) {
        return true;
    }

    public int startSpeaking(String text, final SynthesizerListener listener) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onCompleted(new SpeechError(ERROR_NO_SERVICE, "没有语音合成服务 (no speech synthesis service)"));
            }
        });
        return 0;
    }

    public void stopSpeaking() {
        mainHandler.removeCallbacksAndMessages(null);
    }

    public void destroy() {
        stopSpeaking();
    }
}
