// Stand-in for the iFlytek speech SDK (com.iflytek.cloud): InitListener, told the result code of an
// engine's creation. There is no speech service here; see SpeechEvaluator and SpeechSynthesizer.
package com.iflytek.cloud;

public interface InitListener {
    void onInit(int code);
}
