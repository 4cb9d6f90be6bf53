/*
 * Plain stand-in for ShareSDK's WeChat callback activity (cn.sharesdk.wechat.utils), a share service
 * that no registry serves. There is no WeChat client here: the activity reads the request from its
 * intent and hands it to the two methods WXEntryActivity overrides, then closes. An intent with the
 * string extra "extInfo" is a "show message" request carrying a WXAppExtendObject; any other is a
 * "get message" request.
 */
package cn.sharesdk.wechat.utils;

import android.app.Activity;
import android.os.Bundle;

public class WechatHandlerActivity extends Activity {
    public static final String EXTRA_EXT_INFO = "extInfo";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String extInfo = getIntent() != null ? getIntent().getStringExtra(EXTRA_EXT_INFO) : null;
        if (extInfo != null) {
            onShowMessageFromWXReq(new WXMediaMessage(new WXAppExtendObject(extInfo)));
        } else {
            onGetMessageFromWXReq(new WXMediaMessage());
        }
        finish();
    }

    /** WeChat asks the app for a message to send. */
    public void onGetMessageFromWXReq(WXMediaMessage msg) {
    }

    /** WeChat shows a message the app had shared. */
    public void onShowMessageFromWXReq(WXMediaMessage msg) {
    }
}
