/*
 * Runs one upload cycle on its own thread. It takes the cached batch from DataCache, gets a token,
 * and then uses that token to get an upload URL. It posts key, token and batch as a form body to
 * that URL and clears the sent rows when the reply's errcode is 500110. The token must come first
 * because the URL request carries it. Any exception is printed and ends the cycle, leaving the
 * cached rows for a later run.
 */
package com.velvalix.frame.token;

import android.content.Context;

import com.velvalix.frame.analytics.core.AppConfig;
import com.velvalix.frame.cache.DataCache;

import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

public class UploadThread extends Thread {
    private Context context;
    private AppConfig helper;
    private boolean enabled = true;
    private TokenResponse tokenResponse;
    private UrlResponse urlResponse;

    public UploadThread(Context context) {
        this.context = context;
        try {
            helper = AppConfig.getInstance(context);
        } catch (Exception e) {
            e.printStackTrace();
            // Without the config helper the key cannot be read, so run does nothing.
            enabled = false;
        }
    }

    @Override
    public void run() {
        if (enabled) {
            try {
                String dataStr = DataCache.getInstance(context).loadRecords();
                // An empty batch string means loadRecords found too few rows, so the cycle stops
                // before any network request.
                if(dataStr.equalsIgnoreCase("")){
                    return;
                }
                tokenResponse = TokenFetcher.getInstance().fetchToken(context);
                urlResponse = UrlFetcher.getInstance().fetchUrl(context, tokenResponse);

                String data = "";
                try {
                    data += "key=" + URLEncoder.encode(helper.getKey(), "UTF-8");
                    data += "&token=" + URLEncoder.encode(tokenResponse.getResult().getAccessToken(), "UTF-8");
                    data += "&data=" + URLEncoder.encode(dataStr, "UTF-8");
                } catch (Exception e) {
                    e.printStackTrace();
                    // An encoding failure sends an empty body rather than a partly built one.
                    data = "";
                }

                String result = HttpClient.getInstance().post(urlResponse.getResult().getUrl(), data);
                try {
                    JSONObject jsonObject = new JSONObject(result);
                    String errCode = jsonObject.getString("errcode");
                    String errMsg = jsonObject.getString("errmsg");
                    // Uploaded records are removed from the cache only on success
                    if(errCode.equalsIgnoreCase("500110")){
                        DataCache.getInstance(context).deleteSentRecords();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }catch (Exception e){
                e.printStackTrace();
            }
        }
    }
}
