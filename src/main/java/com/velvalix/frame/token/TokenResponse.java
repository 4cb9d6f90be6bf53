/*
 * Parses a token reply shaped as errcode, errmsg and a result object holding access_token and
 * active_time. A missing key throws JSONException. A null or empty string gives an object whose
 * fields all stay null.
 */
package com.velvalix.frame.token;

import org.json.JSONException;
import org.json.JSONObject;

public class TokenResponse {
    private TokenInfo result;
    private String errCode;
    private String errMsg;

    public TokenResponse(String tokenStr) throws JSONException {
        if (tokenStr != null && !tokenStr.equalsIgnoreCase("")) {
            JSONObject jsonObject = new JSONObject(tokenStr);
            this.errCode = jsonObject.getString("errcode");
            this.errMsg = jsonObject.getString("errmsg");
            JSONObject resultObj = jsonObject.getJSONObject("result");
            if (resultObj != null) {
                this.result = new TokenInfo();
                this.result.accessToken = resultObj.getString("access_token");
                this.result.activeTime = resultObj.getLong("active_time");
            }
        }
    }

    public TokenInfo getResult() {
        return result;
    }

    public String getErrCode() {
        return errCode;
    }

    public static class TokenInfo {
        private String accessToken;
        /**
         * TokenFetcher compares this with System.currentTimeMillis, so it is read as epoch
         * milliseconds.
         */
        private long activeTime;

        public long getActiveTime() {
            return activeTime;
        }

        public String getAccessToken() {
            return accessToken;
        }
    }
}
