/*
 * Parses a URL-lookup reply shaped as errcode, errmsg and a result object holding url. It throws
 * JSONException when the text is not JSON or a key is missing, and UrlFetcher turns that into a
 * null result.
 */
package com.velvalix.frame.token;

import org.json.JSONException;
import org.json.JSONObject;

public class UrlResponse {
    private UrlInfo result;
    private String errCode;
    private String errMsg;

    public UrlResponse(String tokenStr) throws JSONException {
        JSONObject jsonObject = new JSONObject(tokenStr);
        this.errCode = jsonObject.getString("errcode");
        this.errMsg = jsonObject.getString("errmsg");
        JSONObject resultObj = jsonObject.getJSONObject("result");
        if (resultObj != null) {
            this.result = new UrlInfo();
            this.result.url = resultObj.getString("url");
        }
    }

    public UrlInfo getResult() {
        return result;
    }

    public String getErrCode() {
        return errCode;
    }

    public static class UrlInfo {
        /**
         * The address that UploadThread posts the batch to.
         */
        private String url;

        public String getUrl() {
            return url;
        }
    }
}
