/*
 * Sets up a WebView to show the app's local asset pages and the library server's pages.
 * initWebView does the following: it enables remote debugging on debuggable builds, exposes a
 * JavaScript bridge and lays a hidden loading-animation layer over the view. It also routes link
 * clicks, keeping asset and server-host URLs in the view and handing others to an external app,
 * then loads the start page through fixUrl and turns on JavaScript and DOM storage. StartAnimation
 * and StopAnimation find that layer by its fixed ids, so they act only on a WebView that
 * initWebView has prepared. Below API 19, fixUrl moves the query string into
 * Constants.queryParams, keyed by file name, and loads the bare path.
 */
package com.pelviro.digitallibrary.utils;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.net.Uri;
import android.graphics.drawable.AnimationDrawable;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.pelviro.digitallibrary.R;

import java.util.regex.Pattern;

/**
 * 初始化webview选项
 *
 */
@SuppressLint("SetJavaScriptEnabled")
public class WebViewUtil {

    /**
     * The three static view fields are replaced on every initWebView call, so they hold only the
     * most recently built overlay.
     */
    private static AnimationDrawable frameAnimation;
    private static RelativeLayout rlypageloadanimation;
    private static ImageView ivpageloadanimation;
    /**
     * The fixed ids let StartAnimation and StopAnimation find each WebView's own overlay with
     * findViewById instead of relying on the shared static fields.
     */
    private final static int animId = 0x1a00001;
    private final static int loadId = 0x1a00002;

    /**
     * 初始化webview各种属性
     */
    @SuppressLint("AddJavascriptInterface")
    public static WebView initWebView(final Context context, View root, final WebView webView, final String pagePath) {
        if (!pagePath.equalsIgnoreCase("file:///android_asset/pages/my/personalCenter.html")) {
            pagePath.equalsIgnoreCase("file:///android_asset/pages/my/mySet.html");
        }

        // setWebContentsDebuggingEnabled exists only from API 19, and it is turned on only when
        // the app is built debuggable.
        if (Build.VERSION.SDK_INT >= 19 && (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
            WebView.setWebContentsDebuggingEnabled(true);
        }
        webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);//滚动条
        // Pages reach the JavaScriptUtil methods through a global object named "ycan".
        webView.addJavascriptInterface(new JavaScriptUtil(context, webView), "ycan");    //添加js方法
        //页面加载动画：盖在页面上的 rlypageloadanimation 中间是帧动画 ivpageloadanimation，StartAnimation/StopAnimation 按 id 查找
        rlypageloadanimation = new RelativeLayout(context);
        rlypageloadanimation.setId(animId);
        rlypageloadanimation.setVisibility(View.GONE);
        ivpageloadanimation = new ImageView(context);
        ivpageloadanimation.setId(loadId);
        ivpageloadanimation.setBackgroundResource(R.drawable.login);
        // The cast requires R.drawable.login to be a frame-animation drawable; any other drawable
        // type throws ClassCastException here.
        frameAnimation = (AnimationDrawable) ivpageloadanimation.getBackground();
        RelativeLayout.LayoutParams animParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        animParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        rlypageloadanimation.addView(ivpageloadanimation, animParams);
        // The overlay is added as a child of the WebView with MATCH_PARENT, so it covers the page
        // while it is visible.
        webView.addView(rlypageloadanimation, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // At full progress the current URL is read inside a post on the view and sent to
                // the local handler as a "url" message.
                if (newProgress == 100) {
                    final Handler handler = new Handler() {
                        @Override
                        public void handleMessage(Message msg) {
                            String outUrl = msg.getData().getString("url");
                        }
                    };
                    view.post(new Runnable() {
                        @Override
                        public void run() {
                            MessageUtil.sendMsg(handler, "url", view.getUrl());
                        }
                    });
                }
                super.onProgressChanged(view, newProgress);
            }

            @Override
            public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
                // Alerts are shown as long toasts. Confirming at once lets the page script
                // continue, and returning true stops the WebView from showing its own dialog.
                Toast.makeText(context, message, Toast.LENGTH_LONG).show();
                result.confirm();
                return true;
            }
        });
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String newUrl) {
                // 本地页面和图书馆服务器的页面在本视图打开，其他网址交给浏览器
                String host = Uri.parse(newUrl).getHost();
                // A URL stays in the view if it is an asset page or its host matches the host of
                // HttpUtil's base URL, case-insensitively. Anything else goes out, including URLs
                // without a host such as mailto: ones.
                if (!newUrl.startsWith("file:///android_asset/")
                        && (host == null || !host.equalsIgnoreCase(Uri.parse(String.valueOf(HttpUtil.getBaseUrl(context))).getHost()))) {
                    try {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(newUrl));
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        context.startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        e.printStackTrace();
                    }
                    return true;
                }
                // In-view links go through fixUrl instead of returning false, so the pre-19
                // query-string handling also applies to clicks.
                fixUrl(view, newUrl);
                return true;
            }
        });
        // The start page goes through fixUrl too, so its query string is handled the same way.
        fixUrl(webView, pagePath);
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDefaultTextEncodingName("UTF-8");
        settings.setBlockNetworkImage(false);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        settings.setDomStorageEnabled(true);
        // Consuming every long click suppresses the WebView's default long-press behaviour, such
        // as text selection.
        webView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                return true;
            }
        });
        webView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // The check uses the initial pagePath, not the current URL. On those two pages the
                // back key calls the page's closePage() and is consumed; on other pages and for
                // other keys, normal handling continues.
                if (pagePath.contains("dynamicMessage.html") || pagePath.contains("commentMessage.html")) {
                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                        webView.loadUrl("javascript:closePage()");
                        return true;
                    } else {
                        return false;
                    }
                } else {
                    return false;
                }
            }
        });
        return webView;
    }

    /**
     * 修复地址
     */
    private static void fixUrl(WebView webView, String newUrl) {
        // From API 19 the URL is loaded unchanged.
        if (Build.VERSION.SDK_INT >= 19)
            webView.loadUrl(newUrl);
        else {
            if (newUrl.contains("?")) {
                // For example, "pages/a.html?id=3" gives params "id=3", path "pages/a.html" and
                // fileName "a.html", so queryParams maps "a.html" to "id=3". Text after a second
                // "?" is dropped.
                String params = newUrl.split(Pattern.quote("?"))[1];
                String path = newUrl.split(Pattern.quote("?"))[0];
                String fileName = path.substring(path.lastIndexOf("/") + 1);
                Constants.queryParams.put(fileName, params);
                webView.loadUrl(path);
            } else {
                webView.loadUrl(newUrl);
            }
        }
    }

    /**
     * If the WebView has no overlay with animId, nothing happens; otherwise the overlay is shown
     * and its frame animation started.
     */
    public static void StartAnimation(WebView webView) {
        RelativeLayout rlypageloadanimation = (RelativeLayout) webView.findViewById(animId);
        if (rlypageloadanimation != null) {
            ImageView ivpageloadanimation = (ImageView) rlypageloadanimation.findViewById(loadId);
            final AnimationDrawable frameAnimation = (AnimationDrawable) ivpageloadanimation.getBackground();
            rlypageloadanimation.setVisibility(View.VISIBLE);
            frameAnimation.start();//播放动画
        }
    }

    public static void StopAnimation(WebView webView, final String url) {
        final RelativeLayout rlypageloadanimation = (RelativeLayout) webView.findViewById(animId);
        if (rlypageloadanimation != null) {
            ImageView ivpageloadanimation = (ImageView) rlypageloadanimation.findViewById(loadId);
            final AnimationDrawable frameAnimation = (AnimationDrawable) ivpageloadanimation.getBackground();
            // A Handler built with no arguments binds to the calling thread's Looper, so this
            // method must run on a Looper thread such as the UI thread, where the hiding then
            // happens.
            final Handler handler = new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    rlypageloadanimation.setVisibility(View.GONE);
                    frameAnimation.stop();
                }
            };
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        long sleepTime = 500;
                        // The bookshelf check comes first, so a URL matching both patterns waits
                        // 100 ms; bookSort.html pages wait 900 ms and all others 500 ms.
                        if (url.contains("/bookshelf/")) {
                            sleepTime = 100;
                        } else if (url.contains("bookSort.html")) {
                            sleepTime = 900;
                        }
                        Thread.sleep(sleepTime);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    MessageUtil.sendMsg(handler, "result", "stop");
                }
            }).start();
        }
    }
}
