/*
 * Gets an access token for the upload service. It reuses the JSON stored through AppConfig while
 * its active_time is still ahead of now, and otherwise posts the app key to the token endpoint. A
 * fresh reply is saved only when its errcode is 500110 and it has not already expired, so later
 * calls can reuse it. Failures are printed, and the result is either null or an unsaved response.
 */
package com.velvalix.frame.token;

import android.content.Context;

import com.velvalix.frame.analytics.core.AppConfig;
import com.velvalix.frame.diandu.config.Settings;

import java.net.URLEncoder;

public class TokenFetcher {
    private String tokenUrl = Settings.host("http://data-collect.example/data_collect/collect/service/token.json");
    private static TokenFetcher instance;

    private TokenFetcher() {
    }

    public synchronized static TokenFetcher getInstance() {
        if (instance == null) {
            instance = new TokenFetcher();
        }
        return instance;
    }

    public TokenResponse fetchToken(Context context) {
        AppConfig config = AppConfig.getInstance(context);
        String strToken = config.getToken();
        // Reuse the stored token while it has not expired
        if (strToken != null && !strToken.equalsIgnoreCase("")) {
            try {
                TokenResponse tokenResponse = new TokenResponse(strToken);
                // active_time is compared with the current epoch milliseconds; a stored token
                // whose time has passed falls through to a network request.
                if (tokenResponse.getResult().getActiveTime() > System.currentTimeMillis()) {
                    return tokenResponse;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        String data = "";
        try {
            // If encoding throws, the request is still sent, with an empty body.
            data += "key=" + URLEncoder.encode(config.getKey(), "UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
        }
        String result = HttpClient.getInstance().post(tokenUrl, data);
        TokenResponse response = null;
        try {
            response = new TokenResponse(result);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (response != null && response.getErrCode().equalsIgnoreCase("500110")) {
            if (response.getResult().getActiveTime() > System.currentTimeMillis()) {
                // Stores the raw reply text, which the reuse branch above parses again on later
                // calls.
                config.saveToken(result);
            }
        }
        return response;
    }

    public void setTokenUrl(String tokenUrl) {
        this.tokenUrl = tokenUrl;
    }
}
