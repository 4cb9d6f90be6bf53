// Stand-in for the iFlytek speech SDK (com.iflytek.cloud): SpeechError, the error the stand-in
// engines report through their listeners (no speech heard, no evaluation or synthesis service).
package com.iflytek.cloud;

/**
 * No getErrorCode() here, unlike the iFlytek SDK; the code shows only through
 * getPlainDescription(true).
 */
public class SpeechError {

    private final int errorCode;
    private final String description;

    public SpeechError(int errorCode, String description) {
        this.errorCode = errorCode;
        this.description = description;
    }

    public String getErrorDescription() {
        return description;
    }

    public String getPlainDescription(boolean withCode) {
        return withCode ? description + " (" + errorCode + ")" : description;
    }

    @Override
    public String toString() {
        return getPlainDescription(true);
    }
}
