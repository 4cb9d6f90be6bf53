/*
 * Passes a login result from JavaScript, called through the dsbridge WebView bridge, to a native
 * LoginCallback. When the argument is a JSONObject, its string form is given to onUserGet on the
 * main thread; any other argument is only logged.
 */
package com.pelviro.digitallibrary.login;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.webkit.JavascriptInterface;

import org.json.JSONObject;

import wendu.dsbridge.CompletionHandler;

public class LoginJs {

    private final LoginCallback loginCallback;

    public LoginJs(LoginCallback loginCallback) {
        this.loginCallback = loginCallback;
    }
    @JavascriptInterface
    public void loginCallback(final Object msg, CompletionHandler<String> handler) {
        try {
            Log.i("dsj", msg.getClass() + " " + msg);
            if(msg instanceof JSONObject){
                // JavascriptInterface methods run on a WebView background thread, so the callback
                // is posted to the main looper.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        loginCallback.onUserGet(""+msg);
                    }
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public interface LoginCallback {
        void onUserGet(String username);
    }
}
