/*
 * Resolves a signed download address for a file and delivers it to a ReqCallBack on the main
 * thread. requestUrlSignature uses the user's stored valid token when there is one and otherwise
 * runs a TokenRequest first. requestSignature then issues a raw OkHttp GET built by
 * UrlBuilder.getUrlSignatureUrl and reads "url_signature" from the JSON reply. One shared instance
 * is kept, created from the first context passed to getInstance.
 */
package com.velvalix.frame.diandu.net;

import android.content.Context;

import com.velvalix.frame.log.LogManager;
import com.velvalix.frame.file.StringUtils2;
import com.velvalix.frame.diandu.PRSDKManager;
import com.velvalix.frame.diandu.bean.Token;
import com.velvalix.frame.diandu.callback.ReqCallBack;
import com.velvalix.frame.diandu.utils.PrefsUtils;

import java.io.IOException;

import okhttp3.CacheControl;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONObject;

/**
 * 获取签名下载地址
 * 单例
 *
 */

public class UrlSignatureRequest extends CallbackDispatcher {

    private static String TAG = "UrlRequest";
    /**
     * Later getInstance calls return this object and ignore their context, so the Handler stays
     * bound to the main Looper taken from the first one.
     */
    private static UrlSignatureRequest instance;

    private UrlSignatureRequest(Context context) {
        super(context);
    }

    public static UrlSignatureRequest getInstance(Context context) {
        if (instance == null) {
            synchronized (UrlSignatureRequest.class) {
                if (instance == null) {
                    instance = new UrlSignatureRequest(context);
                }
            }
        }
        return instance;
    }

    private void requestSignature(final String userId, String token, String fileNameUrl,final ReqCallBack callback) {
        // The file name is prefixed with the exercise base from getTestBaseUrl, and flag is always
        // "1".
        String url = UrlBuilder.getUrlSignatureUrl(userId, token, UrlBuilder.getTestBaseUrl()+fileNameUrl, "1");
        // FORCE_NETWORK makes OkHttp skip its cache, so each call asks the server instead of
        // reusing a stored reply.
        Request request = new Request.Builder().cacheControl(CacheControl.FORCE_NETWORK).url(url).build();
        PRSDKManager.getInstance().getOkHttpClient().newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                postFailure(999, "获取签名下载地址失败",callback);
                LogManager.info(TAG, "获取签名下载地址失败");
            }

            @Override
            public void onResponse(Call call, Response response) {
                try {
                    JSONObject json = new JSONObject(response.body().string());
                    String url_signature = json.optString("url_signature");
                    // The body is parsed before the status check, so a non-JSON error page throws
                    // and is reported by the catch as a parse failure. A JSON reply is rejected
                    // when the status is not 2xx or when url_signature is missing or empty, since
                    // optString gives "" then.
                    if (!response.isSuccessful() || StringUtils2.isEmpty(url_signature)) {
                        postFailure(999, "获取签名下载地址失败",callback);
                        return;
                    }
                    LogManager.info(TAG, "获取下载地址成功" + url_signature.toString());
                    postSuccess(url_signature,callback);
                } catch (Exception e) {
                    e.printStackTrace();
                    postFailure(999, "获取签名解析失败",callback);
                }
            }

        });

    }
    /**
     * 没有有效 token 时先获取 token，再请求签名
     */
    public void requestUrlSignature(Context context, final String userId, final String fileNameUrl, final ReqCallBack callback) {

        if (StringUtils2.isEmpty(PrefsUtils.getValidToken(context, userId))) {
            new TokenRequest(context, userId) {
                @Override
                public void onSuccess(Token token) {
                    requestSignature(userId,token.access_token, fileNameUrl,callback);
                }
                @Override
                public void onError(int code, String msg) {
                    // Whatever the token failure was, the caller sees the fixed code 999, and the
                    // TokenRequest's own code and message are dropped.
                    postFailure(999, "获取签名失败",callback);
                }
            };
        } else {
            requestSignature(userId, PrefsUtils.getValidToken(context, userId), fileNameUrl,callback);
        }
    }
}
