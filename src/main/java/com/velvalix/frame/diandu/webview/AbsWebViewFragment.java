/*
 * Hosts a web page inside a fragment and bridges it to the native activity that contains it.
 * openView records the URL, view name and an optional start delay. onViewCreated configures the
 * WebView and starts loading once the fragment is visible and its view exists, or after the delay.
 * loadUrl prefers bundled local page folders over the network. Pages talk to native code through
 * JSON sent in JavaScript prompt calls, and native code answers through a JavaScript function
 * called by sendToJs. Menus, title, fullscreen video and the error screen are pushed to the host
 * activity, which is cleared on detach.
 */
package com.velvalix.frame.diandu.webview;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.CookieManager;
import android.webkit.GeolocationPermissions;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.PermissionRequest;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.velvalix.frame.log.LogManager;
import com.velvalix.frame.diandu.PRSDKManager;
import com.velvalix.frame.diandu.R;
import com.velvalix.frame.diandu.activity.PracticeWordActivity;
import com.velvalix.frame.diandu.config.AppConfig;
import com.velvalix.frame.diandu.event.SdkEvent;
import com.velvalix.frame.diandu.event.UmengEvent;
import com.velvalix.frame.diandu.event.VersionEvent;
import com.velvalix.frame.diandu.utils.NetUtils;
import com.velvalix.frame.diandu.utils.NetworkUtils;
import com.velvalix.frame.diandu.utils.PRFileUtil;
import com.velvalix.frame.diandu.utils.PrefsUtils;
import com.velvalix.frame.diandu.view.ToastUtils;
import com.velvalix.frame.diandu.webview.bean.Cmd;
import com.velvalix.frame.diandu.webview.bean.MessageBean;
import com.velvalix.frame.diandu.webview.bean.SdkDataAction;
import com.velvalix.frame.diandu.webview.bean.UnitOfWords;
import com.velvalix.frame.diandu.webview.bean.WordsGather;
import com.velvalix.frame.diandu.webview.view.CustomWebView;
import com.velvalix.frame.diandu.webview.view.RoundProgressView;
import com.velvalix.frame.pepbook.net.HttpClientProvider;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import okhttp3.HttpUrl;

import org.greenrobot.eventbus.EventBus;

public class AbsWebViewFragment extends Fragment {

    /**
     * Created in onViewCreated and destroyed in onDestroyView; methods that run outside that
     * window either check for null or rely on a surrounding catch.
     */
    protected CustomWebView webView;
    /**
     * Set by the cast in onAttach and set to null in onDetach, which is why most callbacks test it
     * before use.
     */
    protected RJToolbarWebViewActivity host;

    protected String viewName;
    protected String url;

    /**
     * Switched off in onPause and back on in onResume, so most debug logging stops while the
     * fragment is paused.
     */
    private boolean debugEnabled = true;
    /**
     * The LinkedHashMap keeps menus in insertion order, keyed by menu id; putting an id again
     * replaces the entry but keeps its original position. The whole map is handed to the host by
     * refreshMenu.
     */
    private HashMap<String, Cmd.Menu> menus = new LinkedHashMap<>();
    private Map<String, String> extraParams = new HashMap<>();
    private List<String> messageNames = new ArrayList<>();
    /**
     * Holds the last command parsed from a prompt call, so later branches of the same switch read
     * its fields.
     */
    private Cmd command;
    private MediaPlayer mediaPlayer;
    private com.velvalix.frame.common.cache.DiskCache cacheStore;
    private String[][] numeralPinyin;
    private View errorLayout;
    private View progressLayout;
    private RoundProgressView progressView;
    private FrameLayout videoLayout;
    private WebChromeClient.CustomViewCallback customViewCallback;
    /**
     * Start delay in milliseconds from openView; only a value above zero posts delayedLoad, and -1
     * or zero means load through loadIfReady.
     */
    private long delayInit = -1;
    /**
     * Time of the last accepted refresh, used to drop refreshes that come within 1500 ms.
     */
    private long lastRefreshTime;
    private CustomWebView.OnScrollChangedCallback scrollCallback;
    /**
     * Set by onReceivedError and cleared only at the end of refresh, so a finished page stays
     * hidden until a refresh.
     */
    private boolean hasLoadError;
    private boolean viewCreated;
    /**
     * Guards against loading twice: both delayedLoad and loadIfReady set it after their first
     * load.
     */
    private boolean pageLoaded;

    /**
     * Posted on the WebView when a start delay is set; it loads regardless of the visibility hint,
     * and loadUrl and onDestroyView remove it if it is still pending.
     */
    private Runnable delayedLoad = new Runnable() {
        @Override
        public void run() {
            loadUrl(url);
            pageLoaded = true;
        }
    };
    private WebChromeClient chromeClient = new WebChromeClient() {

        @Override
        public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
            return super.onConsoleMessage(consoleMessage);
        }

        // Gives window.open and target-blank links a throwaway child WebView. Handing it back
        // through the WebViewTransport in resultMsg and sending the message completes the request;
        // any URL the child then tries to navigate to is passed to host.openUrl instead of being
        // shown here.
        @Override
        public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
            WebView childView = new WebView(view.getContext());
            childView.setWebViewClient(new WebViewClient(){

                @Override
                public WebResourceResponse shouldInterceptRequest(WebView webView, String s) {

                    LogManager.error("shouldInterceptRequest",s);

                    // A request whose URL ends with this font name is answered from the app's
                    // assets rather than the network; the WebView reads and consumes the returned
                    // stream. If opening the asset fails, the default handling below is used.
                    if (s.endsWith("FZKTJW.TTF")) {

                        InputStream inputStream = null;
                        try {
                            inputStream = getContext().getAssets().open("html/FZKTJW.TTF");
                            return new WebResourceResponse("application/octet-stream","utf-8", inputStream);

                        } catch (IOException e) {
                            e.printStackTrace();
                        }

                    }

                    return super.shouldInterceptRequest(webView, s);
                }

                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {

                    host.openUrl(url);
                    return true;
                }

            });
            WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
            transport.setWebView(childView);

            resultMsg.sendToTarget();

            return true;
        }

        @Override
        public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
            super.onGeolocationPermissionsShowPrompt(origin, callback);
            if (debugEnabled) {
                LogManager.debug("RJAbsWebViewFragment", "onGeolocationPermissionsShowPrompt: " + origin);
            }
            final String geoOrigin = origin;
            final GeolocationPermissions.Callback geoCallback = callback;
            if (host == null) {
                geoCallback.invoke(geoOrigin, false, false);
                return;
            }
            new AlertDialog.Builder(host).setMessage(geoOrigin + " 请求获取您的位置信息")
                    .setPositiveButton("允许", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            geoCallback.invoke(geoOrigin, true, false);
                        }
                    }).setNegativeButton("拒绝", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            geoCallback.invoke(geoOrigin, false, false);
                        }
                    }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            geoCallback.invoke(geoOrigin, false, false);
                        }
                    }).show();
        }

        @Override
        public void onHideCustomView() {
            if (debugEnabled) {
                LogManager.debug("RJAbsWebViewFragment", "onHideCustomView");
            }
            if (customViewCallback != null) {

                customViewCallback.onCustomViewHidden();
            }
            videoLayout.removeAllViews();
            videoLayout.setVisibility(View.GONE);
            exitFullscreen();
        }

        @Override
        public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
            result.confirm();
            LogManager.debug("RJAbsWebViewFragment", "onJsAlert:" + message);
            if (host != null) {
                host.showAlert(message);
            }
            return true;
        }

        @Override
        public boolean onJsConfirm(WebView view, String url, String message, JsResult result) {
            return super.onJsConfirm(view, url, message, result);
        }

        @Override
        public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result) {
            Gson gson = new Gson();
            if (debugEnabled) {
                LogManager.debug("RJAbsWebViewFragment", "onJsPrompt: " + message);
            }
            try {
                command = gson.fromJson(message, Cmd.class);
                switch (command.command) {
                    case "closeview":
                        // Passing null makes closeView finish the host activity whatever the
                        // current view name is.
                        closeView(null);
                        break;
                    case "wordwrite":
                        openWordPractice(command.wordsGather);
                        break;
                    case "startEdit":
                        clearMenus();
                        break;
                    case "cancelEdit":
                        // Leaving edit mode restores the default menus that startEdit cleared and
                        // pushes them to the host.
                        buildDefaultMenus();
                        if(host!=null){
                            host.setMenus(menus);
                        }

                        break;
                    case "playWord":
                        Gson gson1 = new Gson();
                        // The same message is parsed a second time as a MessageBean, because the
                        // MP3 address is read from that type rather than from Cmd.
                        MessageBean bean = gson1.fromJson(message, MessageBean.class);
                        String mp3 = bean.getMP3();
                        playMp3(mp3);
                        break;
                    case "recordEvent":
                        SdkDataAction.uploadData(message);
                        break;

                    case "enVersion":
                        String version = command.en_version;
                        VersionEvent event=new VersionEvent();
                        event.setVersion(version);
                        EventBus.getDefault().post(event);

                        break;
                    case "toggle_book_alternate":
                        String key = "";
                        // Example: xueke "EB" reports the book id under the key ym_dc; any other
                        // value, such as "CN", uses ym_sz. A missing xueke throws here and the
                        // report is skipped through the outer catch.
                        if(command.xueke.equals("EB")){
                            key = "ym_dc";
                        }else{
                            key = "ym_sz";
                        }
                        UmengEvent umengEvent = new UmengEvent("ym_sxjc_zsjj");
                        Map<String,String> map = new HashMap<>();
                        map.put(key,command.book_id);
                        umengEvent.setMap(map);
                        NetworkUtils.reportEvent(umengEvent);
                        break;

                    case "enter_studyWord":
                        SdkEvent sdkEvent = new SdkEvent(SdkEvent.EVENT_WORDPRACTICE);
                        sdkEvent.catalog_id = command.catalog_id;
                        EventBus.getDefault().post(sdkEvent);
                        break;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Reached on every path, including after an exception, so a waiting prompt call is
            // never left unanswered.
            result.confirm("{}");
            return true;
        }

        @Override
        public void onPermissionRequest(PermissionRequest request) {
            if (debugEnabled) {
                LogManager.debug("RJAbsWebViewFragment", "onPermissionRequest: " + request);
            }
            super.onPermissionRequest(request);
        }

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            // WebView progress runs 0 to 100 and is multiplied by 100 before it goes to the round
            // progress view, so 40 becomes 4000.
            progressView.animateToProgress(newProgress * 100);
        }

        @Override
        public void onReceivedTitle(WebView view, String title) {
            onTitleChanged(title);
        }

        @Override
        public void onShowCustomView(View view, int requestedOrientation, WebChromeClient.CustomViewCallback callback) {
            if (debugEnabled) {
                LogManager.debug("RJAbsWebViewFragment", "onShowCustomView: requestedOrientation=" + requestedOrientation + ", " + callback);
            }
            onShowCustomView(view, callback);
        }

        @Override
        public void onShowCustomView(View view, CustomViewCallback callback) {
            if (debugEnabled) {
                LogManager.debug("RJAbsWebViewFragment", "onShowCustomView: " + callback);
            }
            customViewCallback = callback;
            videoLayout.setVisibility(View.VISIBLE);
            videoLayout.addView(view);

            enterFullscreen();
        }
    };

    private WebViewClient viewClient = new WebViewClient() {
        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            LogManager.debug("RJAbsWebViewFragment", "onPageFinished: " + url);

            webView.setVisibility(hasLoadError ? View.INVISIBLE : View.VISIBLE);
            if (url.startsWith("data")) {
                LogManager.warn("RJAbsWebViewFragment", "error page");
                errorLayout.setVisibility(View.VISIBLE);
            } else if (!(url.startsWith("http") || url.startsWith("file"))) {
                LogManager.warn("RJAbsWebViewFragment", "not http or file, just return");

            } else {

                // WebView.getTitle is only read on KitKat and later; on older versions the title
                // comes only from onReceivedTitle.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    onTitleChanged(view.getTitle());
                }
                CookieManager cookieManager = CookieManager.getInstance();
                String cookieStr = cookieManager.getCookie(url);
                if (host != null && !TextUtils.isEmpty(cookieStr)) {
                    HttpClientProvider.saveCookie(host, url, cookieStr);
                }
                LogManager.info("RJAbsWebViewFragment", "init bridge");
                view.loadUrl("javascript:android_app_ready()");

                if (host != null) {
                    host.onWebPageReady();
                }

            }
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            LogManager.debug("RJAbsWebViewFragment", "onPageStarted: " + url);
            updateMenus(null);
            onTitleChanged("");
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            LogManager.error("RJAbsWebViewFragment", "onReceivedError: " + errorCode + ", description: " + description + ", failingUrl: " + failingUrl);
            hasLoadError = true;
            webView.setVisibility(View.GONE);
            errorLayout.setVisibility(View.VISIBLE);

        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {

            handler.cancel();
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            return super.shouldInterceptRequest(view, url);
        }
    };

    /**
     * A null Cmd, or one with no message names, clears the whole list; otherwise only the listed
     * names are removed and unknown names are skipped.
     */
    private void removeMessages(Cmd c) {
        if (c == null || c.message_name == null || c.message_name.length == 0) {
            messageNames.clear();
            return;
        }
        for (String name : c.message_name) {
            if (messageNames.contains(name)) {
                messageNames.remove(name);
            }
        }
    }

    /**
     * Builds the practice screen from the first unit only; an empty unit list throws, which the
     * prompt handler catches. The words list must really be an ArrayList for the cast that
     * putParcelableArrayListExtra needs. The unit id is sent as both unit_id and catalog_id. The
     * result arrives in onActivityResult under request code 1001.
     */
    private void openWordPractice(WordsGather wordsGather) {
        UnitOfWords unitOfWords = wordsGather.getUnits().get(0);
        String title = unitOfWords.getUnit_name();
        String finalBookName = wordsGather.getBook_name();
        String unit_id = unitOfWords.getUnit_id();
        ArrayList<UnitOfWords.WordsBean> words = (ArrayList<UnitOfWords.WordsBean>) unitOfWords.getWords();
        Intent intent = new Intent(host, PracticeWordActivity.class);
        intent.putExtra("unit_name", title);
        intent.putExtra("unit_id", unit_id);
        intent.putExtra("catalog_id", unit_id);
        intent.putExtra("token", PrefsUtils.getValidToken(host, AppConfig.getChannel()));
        intent.putExtra("bookName", finalBookName);
        intent.putParcelableArrayListExtra("words", words);
        startActivityForResult(intent, 1001);
    }

    /**
     * Loads page/index.html from the given folder, or page/index_ssl.html when isStaticPage is
     * true and that file exists; every call in this class passes true. Caching is turned off for
     * local files, and param, such as a saved query string, is appended after the file path.
     */
    private void loadLocalPage(boolean isStaticPage, File appPageDir, String page, String param) {

        File file = new File(appPageDir, page + "/index.html");
        File sslFile = new File(appPageDir, page + "/index_ssl.html");
        webView.setCacheMode(WebSettings.LOAD_NO_CACHE);
        if (isStaticPage && sslFile.exists()) {
            LogManager.debug("RJAbsWebViewFragment", "loadPageSSL:" + sslFile);
            webView.loadUrl("file://" + sslFile.getAbsolutePath() + param);
        } else {
            LogManager.debug("RJAbsWebViewFragment", "loadPage:" + file);
            webView.loadUrl("file://" + file.getAbsolutePath() + param);
        }
    }

    /**
     * Null restores the default menus; otherwise the menus are replaced by the page's list,
     * leaving out entries whose action is exactly "hide". The result is always pushed to the host.
     */
    private void updateMenus(Cmd.Menu[] menuList) {
        if (menuList == null) {
            buildDefaultMenus();
        } else {
            menus.clear();
            for (Cmd.Menu menu : menuList) {
                if (TextUtils.isEmpty(menu.action) || !menu.action.equals("hide")) {
                    menus.put(menu.id, menu);
                }
            }

        }
        refreshMenu();
    }

    /**
     * Rebuilds the menus from the view name alone, without pushing them to the host. main_user
     * always gets the 设置 entry under id 10012. When signed in, four named views pick one menu,
     * which is then stored under key 10014 whatever its own id is. Example: signed in on 单词练, the
     * menu with id 10016 sits under key 10014. On main_user the second menu also has id 10012,
     * which is already listed, so only one entry is left.
     */
    private void buildDefaultMenus() {
        menus.clear();
        if (!TextUtils.isEmpty(this.viewName)) {
            if (this.viewName.equals("main_user")) {
                Cmd.Menu menu = new Cmd.Menu();
                menu.id = "10012";
                menu.name = "设置";
                menus.put(menu.id, menu);
            }
        }
        if (!TextUtils.isEmpty(this.viewName)) {
            Cmd.Menu menu = new Cmd.Menu();
            if (PRSDKManager.getInstance().isLogin()) {
                if (viewName.equalsIgnoreCase("单词本")) {
                    menu.id = "10014";
                    menu.name = "";
                } else if (viewName.equalsIgnoreCase("单词练")) {
                    menu.id = "10016";
                    menu.name = "更换课本";
                } else if (viewName.equalsIgnoreCase("生字本")) {
                    menu.id = "10014";
                    menu.name = "编辑";
                } else if (viewName.equalsIgnoreCase("生字练")) {
                    menu.id = "10017";
                    menu.name = "";
                }
            }
            if (viewName.equalsIgnoreCase("main_user")) {
                menu.id = "10012";
                menu.name = "设置";
            }

            // a view-specific menu, unless it is already listed, occupies the "10014" slot
            if (!TextUtils.isEmpty(menu.id) && !menus.containsKey(menu.id)) {
                menus.put("10014", menu);
            }
        }
    }

    /**
     * Resolves a URL to a local copy or a network load. Any pending delayedLoad is cancelled
     * first, so an explicit load replaces a delayed one. Empty URLs are ignored and file URLs load
     * directly. Otherwise the URL may be rewritten by HttpClientProvider and its cookies synced.
     * Three forms are then looked up in the static page folder and then in the local page folder:
     * the URL as is, the decoded URL, and the URL without its query. The first match wins. Without
     * a match the network is used, or the error screen is shown when offline.
     */
    private void loadUrl(String url) {
        LogManager.debug("RJAbsWebViewFragment", "load: " + url);
        webView.removeCallbacks(delayedLoad);

        if (TextUtils.isEmpty(url)) {
            LogManager.error("RJAbsWebViewFragment", "load url is empty");
            return;
        }
        if (url.startsWith("file://")) {
            webView.loadUrl(url);
            return;
        }
        HttpUrl httpUrl = HttpUrl.parse(url);
        if (httpUrl != null) {
            HttpUrl httpUrl1 = HttpClientProvider.resolveUrl(host, httpUrl);
            // A null result from resolveUrl keeps the URL as it was.
            if (httpUrl1!=null) {
                url = httpUrl1.toString();
            }
        }
        HttpClientProvider.syncCookies(host, url);
        String ignorePage = null;
        String ignoreParams = null;
        String decodedUrl = null;
        try {
            decodedUrl = URLDecoder.decode(url, "utf-8");
            // "ignore_query=yes" lets the page part match a local page while the query is passed on
            if (url.contains("ignore_query=yes")) {
                String[] array = url.split("\\?");
                if (array.length > 1) {
                    ignoreParams = "?" + array[1];
                    ignorePage = array[0];
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        File appPageDir = PRFileUtil.getStaticAppPageDir(host);
        String page = PRFileUtil.getPage(appPageDir, url);
        if (!TextUtils.isEmpty(page)) {
            loadLocalPage(true, appPageDir, page, "");
            return;
        } else {
            page = PRFileUtil.getPage(appPageDir, decodedUrl);
            if (!TextUtils.isEmpty(page)) {
                loadLocalPage(true, appPageDir, page, "");
                return;
            } else {
                page = PRFileUtil.getPage(appPageDir, ignorePage);
                if (!TextUtils.isEmpty(page)) {
                    loadLocalPage(true, appPageDir, page, ignoreParams);
                    return;
                }
            }
        }

        // The second folder is tried only after all three forms missed in the static folder.
        appPageDir = PRFileUtil.getLocalAppPageDir(host);
        page = PRFileUtil.getPage(appPageDir, url);
        if (!TextUtils.isEmpty(page)) {
            loadLocalPage(true, appPageDir, page, "");

        } else {
            page = PRFileUtil.getPage(appPageDir, decodedUrl);
            if (!TextUtils.isEmpty(page)) {
                loadLocalPage(true, appPageDir, page, "");
            } else {
                page = PRFileUtil.getPage(appPageDir, ignorePage);
                if (!TextUtils.isEmpty(page)) {
                    loadLocalPage(true, appPageDir, page, ignoreParams);
                } else {
                    // Network pages use normal caching again, since loadLocalPage turned it off
                    // for local files.
                    webView.setCacheMode(WebSettings.LOAD_DEFAULT);
                    if (NetUtils.isNetworkAvailable(host)) {
                        webView.loadUrl(url);
                    } else {
                        errorLayout.setVisibility(View.VISIBLE);
                        progressLayout.setVisibility(View.GONE);
                    }
                }
            }
        }
    }

    /**
     * The WebView's own URL includes any navigation inside the page; before anything has loaded it
     * is empty and the URL given to openView is used.
     */
    private String currentUrl() {
        String curUrl = webView.getUrl();
        return TextUtils.isEmpty(curUrl) ? url : curUrl;
    }

    /**
     * Calls the page's app_js_hanler function with the message as a single-quoted string. A null
     * message is skipped, and failures such as a missing WebView are caught and logged.
     */
    private void sendToJs(String msg) {

        if (debugEnabled) {
            LogManager.debug("RJAbsWebViewFragment", "js: " + msg);
        }
        try {

            if (msg != null) {
                webView.loadUrl("javascript:app_js_hanler('" + escapeJsString(msg) + "')");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Makes a string safe to put between single quotes in a javascript: URL. Quotes, backslashes
     * and line breaks are escaped. A percent sign becomes \x25 so that URL decoding of the
     * javascript: URL cannot change it. A less-than sign becomes \x3c, and U+2028 and U+2029 are
     * escaped because older JavaScript treats them as line ends inside strings. Example:
     * {"a":"it's"} becomes {\"a\":\"it\'s\"}.
     */
    private static String escapeJsString(String s) {
        StringBuilder sb = new StringBuilder(s.length() + 16);
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '\\': sb.append("\\\\"); break;
                case '\'': sb.append("\\'"); break;
                case '"': sb.append("\\\""); break;
                case '\n': sb.append("\\n"); break;
                case '\r': sb.append("\\r"); break;
                case '%': sb.append("\\x25"); break;
                case '<': sb.append("\\x3c"); break;
                case '\u2028': sb.append("\\u2028"); break;
                case '\u2029': sb.append("\\u2029"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * Loads only once the fragment is visible to the user, its view exists and nothing has been
     * loaded yet, so a fragment that is built but not visible, as in a pager, does not start
     * loading early.
     */
    private void loadIfReady() {
        if (getUserVisibleHint() && viewCreated && !pageLoaded) {
            refreshMenu();
            loadUrl(url);
            pageLoaded = true;
        }
    }

    private void closeView(String parentView) {
        // With a parent name, only the view whose own name matches closes; an empty or null name
        // always finishes the host.
        if (TextUtils.isEmpty(parentView) || viewName.equals(parentView)) {
            host.finish();
        }
    }

    /**
     * Called when the page shows fullscreen content: forces landscape and hides the action bar
     * until exitFullscreen reverses it.
     */
    private void enterFullscreen() {
        if (host != null) {
            host.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            host.hideActionBar();
        }
    }

    /**
     * Sends a JSON message with command "viewstate" and the given state, for example state
     * "pause"; the key order in the JSON is not fixed.
     */
    private void sendViewState(String state) {
        Gson gson = new Gson();
        Map<String, String> map = new HashMap<>();
        map.put("command", "viewstate");
        map.put("state", state);
        sendToJs(gson.toJson(map));
    }

    private void exitFullscreen() {
        if (host != null) {
            host.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            host.showActionBar();
        }
    }

    /**
     * Plays one MP3 at a time: any earlier player is released first, and the new one prepares in
     * the background and starts when ready. When playback ends the player is released and the page
     * gets a stopPlay command. An IOException from setDataSource is logged and nothing plays.
     */
    private void playMp3(String mp3) {
        if (mediaPlayer != null) {
            mediaPlayer.release();
        }
        mediaPlayer = new MediaPlayer();
        try {
            mediaPlayer.setDataSource(mp3);
            mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    mp.start();
                }
            });
            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    // The null check skips the cleanup when the field has already been cleared.
                    if (mediaPlayer != null) {
                        mediaPlayer.release();
                        mediaPlayer = null;
                        MessageBean bean = new MessageBean();
                        bean.setCommand("stopPlay");
                        Gson gson = new Gson();
                        String str = gson.toJson(bean);
                        sendToJs(str);

                    }

                }
            });
            mediaPlayer.prepareAsync();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private void onRecordPermissionGranted() {
    }

    private void clearMenus() {
        menus.clear();
        refreshMenu();
    }

    public void sendShareCommand() {
        // The command name is sent exactly as the page expects it, so it must not be changed here
        // alone.
        sendToJs("{\"command\" : \"wxshpaare\"}");
    }

    public void sendMenuClicked(String menuId) {
        // The id is inserted without quotes, so a numeric id such as 10014 arrives as a JSON
        // number: {"command" : "menuclicked","id" : 10014}. An id that is not a number makes the
        // JSON invalid.
        sendToJs("{\"command\" : \"menuclicked\",\"id\" : " + menuId + "}");
    }

    public void openView(String url, String viewName, String parentViewName) {
        openView(url, viewName, parentViewName, -1);
    }

    /**
     * Called before the view exists to set what the fragment will show. The delay is read in
     * onViewCreated: above zero it posts delayedLoad, otherwise loading waits for loadIfReady. The
     * parent name is kept in extraParams, and the default menus are rebuilt but not pushed until
     * refreshMenu runs.
     */
    public void openView(String url, String viewName, String parentViewName, long delay) {
        LogManager.debug("RJAbsWebViewFragment", ("openview: " + viewName) + ", parent:" + parentViewName + ", delayInit:" + delay);
        this.url = url;
        this.viewName = viewName;
        this.delayInit = delay;
        extraParams.put("parent_view_name", parentViewName);
        buildDefaultMenus();
    }

    /**
     * Reloads the page, dropping calls that come within 1500 ms of the last accepted one. Example:
     * refreshes at 10000 ms and 11000 ms leave the second ignored, and hasLoadError is not
     * cleared. With atOnce false and a current http page, that page is reloaded; otherwise the
     * original URL is. The error button passes true, so it always goes back to the original URL.
     */
    public void refresh(boolean atOnce) {
        long now = System.currentTimeMillis();
        if (now - lastRefreshTime < 1500) {
            LogManager.warn("RJAbsWebViewFragment", "refresh time gap < 1500ms, just return");
            return;
        }
        lastRefreshTime = now;
        if (webView != null) {
            errorLayout.setVisibility(View.GONE);
            String curUrl = webView.getUrl();
            String reloadUrl = !atOnce && !TextUtils.isEmpty(curUrl) && curUrl.startsWith("http") && !curUrl.startsWith("data") ? curUrl : url;
            LogManager.debug("RJAbsWebViewFragment", "refresh[" + viewName + "]: " + reloadUrl);
            webView.stopLoading();
            loadUrl(reloadUrl);
        }
        hasLoadError = false;
    }

    public void refreshMenu() {
        if (host != null) {
            host.setMenus(menus);
        }
    }

    /**
     * Empty titles are ignored, so a page without a title keeps the previous one in the host.
     */
    protected void onTitleChanged(String title) {
        if (host != null && !TextUtils.isEmpty(title)) {
            host.setPageTitle(title);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK) {
            sendToJs(data.getStringExtra("cmd_type"));
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        host = (RJToolbarWebViewActivity) getActivity();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (savedInstanceState != null) {
            url = savedInstanceState.getString("url");
            viewName = savedInstanceState.getString("viewName");
        }

        numeralPinyin = new String[][]{
                {"一", "yi1"}, {"二", "er4"}, {"三", "san1"}, {"四", "si4"}, {"五", "wu3"}, {"六", "liu4"}, {"七", "qi1"}, {"八", "ba1"}, {"九", "jiu3"}, {"十", "shi2"}
        };
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.wv_fragment_web_view, container, false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            if (webView != null) {
                webView.removeAllViews();
                webView.destroy();
            }
            if (cacheStore != null) {
                cacheStore.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        removeMessages(null);
        viewCreated = false;
        try {
            if (webView != null) {
                webView.stopLoading();
                webView.removeCallbacks(delayedLoad);
                webView.removeAllViews();
                webView.destroy();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDetach() {
        host = null;
        super.onDetach();
    }

    @Override
    public void onPause() {
        super.onPause();
        debugEnabled = false;
        if (webView != null) {
            webView.onPause();
            webView.pauseTimers();
            if (mediaPlayer != null) {
                if (mediaPlayer.isPlaying()) {
                    mediaPlayer.stop();

                    mediaPlayer = null;
                    MessageBean bean = new MessageBean();
                    bean.setCommand("stopPlay");
                    Gson gson = new Gson();
                    String str = gson.toJson(bean);
                    sendToJs(str);
                }
            }
            sendViewState("pause");
        }
        try {
            if (cacheStore != null) {
                cacheStore.flush();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only request code 10101, the audio recording request, is handled here; other codes go to
        // the default handling.
        if (requestCode == 10101) {
            // An empty array, as on a cancelled request, is ignored.
            if (grantResults.length == 0) {
                return;
            }
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                onRecordPermissionGranted();

            } else {
                // False after a denial means the system will no longer ask, for example after the
                // user chose not to be asked again, so the dialog sends the user to the app's
                // settings page instead.
                boolean blen = ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.RECORD_AUDIO);
                if (!blen) {
                    AlertDialog.Builder tips = new AlertDialog.Builder(getActivity()).setMessage("获取录音权限失败,将导致部分功能无法正常使用，需要到设置页面手动授权").
                            setPositiveButton("去授权", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface arg0, int arg1) {
                                    Intent intent = new Intent();
                                    intent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
                                    Uri uri = Uri.fromParts("package", getActivity().getPackageName(), null);
                                    intent.setData(uri);
                                    startActivity(intent);
                                }
                            }).setNegativeButton("取消", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface arg0, int arg1) {

                                }
                            }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                                @Override
                                public void onCancel(DialogInterface dialog) {

                                }
                            });


                    tips.show();

                }
                // Every denial shows this toast, whether or not the settings dialog appeared.
                ToastUtils.makeToast(getActivity().getApplicationContext(), "请打开录音权限", Toast.LENGTH_SHORT).show();
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        debugEnabled = true;
        if (webView != null) {
            webView.resumeTimers();
            webView.onResume();
            sendViewState("resume");
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("url", currentUrl());
        outState.putString("viewName", viewName);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        viewCreated = true;
        view.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.web_background));
        videoLayout = (FrameLayout) view.findViewById(R.id.video_layout);
        webView = (CustomWebView) view.findViewById(R.id.custom_webview);
        webView.setWebChromeClient(chromeClient);
        webView.setWebViewClient(viewClient);
        webView.setVerticalScrollBarEnabled(false);
        webView.setOnScrollChangedCallback(scrollCallback);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // Remote debugging of web contents is turned on only when the app is built as
            // debuggable.
            WebView.setWebContentsDebuggingEnabled((host.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);
        }
        if (Build.VERSION.SDK_INT >= 21) {
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }
        WebSettings webSetting = webView.getSettings();

        webSetting.setDomStorageEnabled(true);
        webSetting.setAppCacheEnabled(true);
        webSetting.setAllowFileAccess(true);
        // The whole user agent string is replaced by the host's app key, not appended to the
        // default one.
        webSetting.setUserAgentString(host.getAppKey());

        webSetting.setJavaScriptEnabled(true);
        webSetting.setGeolocationEnabled(true);
        // Multiple windows together with automatic window opening are what make window.open reach
        // onCreateWindow above.
        webSetting.setSupportMultipleWindows(true);
        webSetting.setJavaScriptCanOpenWindowsAutomatically(true);
        webSetting.setPluginState(WebSettings.PluginState.ON);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webSetting.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        }

        progressLayout = view.findViewById(R.id.progress_layout);
        progressView = (RoundProgressView) view.findViewById(R.id.progressbar);
        ImageView anim=(ImageView)view.findViewById(R.id.progress_anim);
        progressView.setStroke(true);
        int color = ContextCompat.getColor(host, R.color.ddsdk_theme_color);
        progressView.setProgressColor(color);
        // The progress view decides when it is visible, and the surrounding progress layout
        // follows it.
        progressView.setCallback(new RoundProgressView.Callback() {
            @Override
            public void visibilityChange(boolean visible) {
                progressLayout.setVisibility(visible?View.VISIBLE:View.GONE);
            }
        });

        errorLayout = view.findViewById(R.id.error_layout);
        view.findViewById(R.id.error_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passing true reloads the original URL instead of the page that failed.
                refresh(true);
            }
        });

        // A positive delay posts delayedLoad, which loads even if the fragment is not visible;
        // otherwise loadIfReady waits for visibility.
        if (delayInit > 0) {
            webView.postDelayed(delayedLoad, delayInit);
        } else {
            loadIfReady();
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {

        if (debugEnabled) {
            LogManager.debug("RJAbsWebViewFragment", "setUserVisibleHint: isVisibleToUser=" + isVisibleToUser);
        }
        super.setUserVisibleHint(isVisibleToUser);
        loadIfReady();
        if (webView != null) {
            webView.invalidate();
        }
    }
}
