/*
 * Opens ShareSDK's one-key share dialog for three kinds of content: a rendered View, a local image
 * file, or a book entry with a title, text, image URL and link. Each public method initializes the
 * SDK with the given context, builds a new OnekeyShare, disables SSO during authorization, sets
 * silent mode and shows the dialog. Only shareImageFile checks the network first and stops with a
 * toast when there is none. A private helper can add an extra "更多" entry that hands a local JPEG
 * to the system share chooser.
 */
package com.pelviro.digitallibrary.utils;

import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.view.View;
import android.widget.Toast;

import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.onekeyshare.OnekeyShare;

import com.pelviro.digitallibrary.R;

public class ShareUtil {

    /**
     * @param view    需要分享的View
     */
    public static void shareView(Context context, View view) {
        ShareSDK.initSDK(context);
        OnekeyShare oks = new OnekeyShare();
        oks.disableSSOWhenAuthorize();
        oks.setViewToShare(view);
        oks.setSilent(true);
        oks.show(context);
    }

    public static void shareImageFile(Context context, String filePath) {
        if (!PhoneUtil.isNetworkAvailable(context)) {
            Toast.makeText(context, "当前无可用网络", Toast.LENGTH_SHORT).show();
            return;
        }
        ShareSDK.initSDK(context);
        OnekeyShare oks = new OnekeyShare();
        oks.disableSSOWhenAuthorize();
        oks.setImagePath(filePath);
        oks.setSilent(true);
        oks.show(context);
    }

    /**
     * 图书分享
     */
    public static void shareBook(Context context, String bookName, String des, String logo, String webUrl) {
        ShareSDK.initSDK(context);
        OnekeyShare oks = new OnekeyShare();
        oks.disableSSOWhenAuthorize();
        oks.setTitle(bookName);
        oks.setText(des);
        oks.setImageUrl(logo);
        oks.setUrl(webUrl);
        // The same link is set as the content URL and the title URL, so both lead to the one book
        // page.
        oks.setTitleUrl(webUrl);
        oks.setSilent(true);
        oks.show(context);
    }

    private static void addCustomerShare(final Context context, OnekeyShare oks, final String filePath) {
        // The entry uses the classic QQ icon bitmap, and its click builds its own ACTION_SEND
        // intent instead of going through a ShareSDK platform.
        oks.setCustomerLogo(BitmapFactory.decodeResource(context.getResources(), R.drawable.ssdk_oks_classic_qq), "更多",
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent();
                        intent.setAction(Intent.ACTION_SEND);
                        intent.putExtra(Intent.EXTRA_STREAM,
                                Uri.parse("file://" + filePath));
                        intent.setType("image/jpeg");
                        // NEW_TASK is required when the context is not an Activity, such as an
                        // application context.
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        context.startActivity(Intent.createChooser(intent, "分享"));
                    }
                });
    }

}
