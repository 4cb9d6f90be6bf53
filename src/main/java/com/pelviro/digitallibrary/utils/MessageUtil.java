package com.pelviro.digitallibrary.utils;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

/**
 * 消息处理
 */
public class MessageUtil {
    /**
     * 信息处理
     *
     * @param handler Handler
     * @param key     该属性在业务逻辑中唯一，因为这里没有线程间的共享变量
     * @param value   参数
     */
    public static void sendMsg(Handler handler, String key, String value) {
        // Every message carries its text in the bundle under the given key; the handler here reads
        // the key "result".
        Message message = new Message();
        Bundle bundle = new Bundle();
        bundle.putString(key, value);
        message.setData(bundle);
        handler.sendMessage(message);
    }

    /**
     * 信息处理
     *
     * @param handler Handler
     * @param bundle  Bundle
     */
    public static void sendMsg(Handler handler, Bundle bundle) {
        Message message = new Message();
        message.setData(bundle);
        handler.sendMessage(message);
    }

    /**
     * 信息处理,多数情况使用，取其一
     *
     * @param handler Handler
     * @param value   参数
     */
    public static void sendMsg(Handler handler, String value) {
        // Uses the key "result", which the handler in LoginUtil reads.
        sendMsg(handler, "result", value);
    }
}
