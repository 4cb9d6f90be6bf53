/*
 * Moves request results onto the main thread. The constructor binds a Handler to the context's
 * main Looper, and each post method queues a Runnable that calls the given ReqCallBack there.
 * Results from OkHttp's background callbacks can therefore reach UI code.
 */
package com.velvalix.frame.diandu.net;

import android.content.Context;
import android.os.Handler;

import com.velvalix.frame.diandu.callback.ReqCallBack;

/**
 * 在主线程回调请求结果
 */
public abstract class CallbackDispatcher<T> {

    public Handler handler;

    public CallbackDispatcher(Context context) {
        handler = new Handler(context.getMainLooper());
    }

    public void postFailure(int code, String msg, final ReqCallBack callBack) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                callBack.onReqFailed(code, msg);
            }
        });
    }

    public <T> void postSuccess(final T t, final ReqCallBack callBack) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                callBack.onReqSuccess(t);
            }
        });
    }
}
