/*
 * Asks the service for the address to upload to, posting the app key and the access token from an
 * earlier TokenFetcher call. The reply is parsed into a UrlResponse. A parse failure gives null,
 * and a reply with any other errcode is still returned as parsed.
 */
package com.velvalix.frame.token;

import android.content.Context;

import com.velvalix.frame.analytics.core.AppConfig;
import com.velvalix.frame.diandu.config.Settings;

import java.net.URLEncoder;

public class UrlFetcher {
    private String urlApiUrl = Settings.host("http://data-collect.example/data_collect/collect/service/url.json");
    private static UrlFetcher instance;

    private UrlFetcher() {
    }

    public synchronized static UrlFetcher getInstance() {
        if (instance == null) {
            instance = new UrlFetcher();
        }
        return instance;
    }

    public UrlResponse fetchUrl(Context context, TokenResponse tokenResponse) {
        AppConfig config = AppConfig.getInstance(context);
        String data = "";
        try {
            data += "key=" + URLEncoder.encode(config.getKey(), "UTF-8");
            // If reading the token throws, the body is reset to empty and the request is still
            // sent.
            data += "&token=" + URLEncoder.encode(tokenResponse.getResult().getAccessToken(), "UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
            data = "";
        }
        String result = HttpClient.getInstance().post(urlApiUrl, data);
        UrlResponse response = null;
        try {
            response = new UrlResponse(result);
            if (response.getErrCode().equalsIgnoreCase("500110")) {
                return response;
            }
        } catch (Exception e) {
            e.printStackTrace();
            response = null;
        }
        return response;
    }

    /**
     * fetchUrl reads this field on every call, so the new endpoint applies to all later requests
     * through the singleton.
     */
    public void setUrlApiUrl(String urlApiUrl) {
        this.urlApiUrl = urlApiUrl;
    }
}
