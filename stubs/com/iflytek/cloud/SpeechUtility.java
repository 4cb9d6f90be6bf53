// Stand-in for the iFlytek speech SDK (com.iflytek.cloud): SpeechUtility, which the SDK's init
// calls with "appid=..."; there is no speech service here, so it only hands back the one utility.
package com.iflytek.cloud;

import android.content.Context;

public class SpeechUtility {

    private static SpeechUtility utility;

    public static synchronized SpeechUtility createUtility(Context context, String params) {
        if (utility == null) {
            utility = new SpeechUtility();
        }
        return utility;
    }
}
