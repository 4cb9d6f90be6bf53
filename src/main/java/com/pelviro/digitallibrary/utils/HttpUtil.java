/*
 * Builds and runs the app's HTTP GET requests and returns their bodies as text or a parsed map. A
 * request path is resolved against the server address and token stored in the local config. Except
 * for plain paths, its parameters are serialized to JSON, AES-encrypted and sent as a single info
 * query value, and the reply is decrypted. getMapData calls getStringData, which calls
 * getHttpInputStream and then the two getHttpURLConnection overloads. When the network is down or
 * a request fails, showNetworkError sends the visible list WebViews to a local no-network page.
 */
package com.pelviro.digitallibrary.utils;

import android.app.Activity;
import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.pelviro.digitallibrary.R;
import com.pelviro.digitallibrary.data.dao.SysConfigDao;
import com.pelviro.digitallibrary.main.digitallibrary.BookShelf.BookShelfMain;
import com.pelviro.digitallibrary.main.digitallibrary.Library.LibraryMain;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

/**
 * http网络请求类
 */
public class HttpUtil {

    private static final String TAG = "HttpUtil";
    /**
     * Built once in the static block; only its socket factory is kept and used for every https
     * connection.
     */
    private static SSLContext sslContext;
    private static SSLSocketFactory socketFactory;
    private static HostnameVerifier verifier;

    static {
        try {
            sslContext = SSLContext.getInstance("TLS");
            sslContext.init(new KeyManager[0], new TrustManager[]{new DefaultTrustManager()}, new SecureRandom());
            // The session timeout is in seconds, so cached TLS sessions expire after 15 seconds,
            // with up to 1000 of them kept.
            sslContext.getClientSessionContext().setSessionTimeout(15);
            sslContext.getClientSessionContext().setSessionCacheSize(1000);
            socketFactory = sslContext.getSocketFactory();
        } catch (Exception e) {
        }
        // Set after the try block, so it is assigned even if the TLS setup throws.
        verifier = new HostnameVerifierMine();
    }

    /**
     * Plain requests and replies (no info= and no AES): the textbook platform
     * (/interface/textbook/, under whichever host its callers name) and www.digitallib.com.
     */
    private static boolean isPlain(String urlPath) {
        // A match on either substring skips makeUrl, so the path is used exactly as given: no
        // token, no info parameter, and no decryption of the reply.
        return urlPath.contains("http://www.digitallib.com") || urlPath.contains("/interface/textbook/");
    }

    /**
     * 获取链接对象
     *
     * @param context     上下文
     * @param urlPath     路径
     * @param paramsMap   参数
     * @param requestType 请求类型
     */
    public static HttpURLConnection getHttpURLConnection(Context context, String urlPath,
                                                         Map<String, Object> paramsMap, String requestType) throws Exception {
        // When offline it returns null without opening anything; plain paths fail silently, while
        // others show the no-network page with type 0.
        if (!PhoneUtil.isNetworkAvailable(context)) {
            if (!isPlain(urlPath)) {
                showNetworkError(context, 0);
            }
            return null;
        }
        String url = null;
        Map<String, Object> configMap = getSysConfig(context);
        if (configMap != null) {
            // The stored server address is only a base here; makeUrl adds the scheme and the
            // trailing slash.
            url = configMap.get("server").toString();

            if (!configMap.get("token").equals("")) {
                // The token goes into the caller's own map, so it is encrypted together with the
                // other parameters; callers that pass null send no token.
                if (paramsMap != null) paramsMap.put("token", configMap.get("token"));
            }
        }
        if (urlPath.contains(".action")) url += "/v2/";
        if (!isPlain(urlPath)) {
            urlPath = makeUrl(url, urlPath, paramsMap);
        }

        Log.d(TAG, "urlPath:" + urlPath);
        URL u = new URL(urlPath);
        HttpURLConnection con;
        if ("https".equals(u.getProtocol())) {
            HttpsURLConnection httpsConn = (HttpsURLConnection) u.openConnection();
            con = httpsConn;
            httpsConn.setSSLSocketFactory(socketFactory);
            httpsConn.setHostnameVerifier(verifier);
        } else {
            con = (HttpURLConnection) u.openConnection();
        }
        con.setRequestMethod(requestType);
        con.setDoInput(true);
        con.setRequestProperty("Accept-Charset", "UTF-8");
        con.setRequestProperty("User-Agent", "app_android");
        con.setRequestProperty("Accept-Encoding", "identity");
        // A "header" entry is not a query parameter but a map of extra request headers. Because
        // makeUrl runs earlier, that entry is also serialized into the encrypted info value.
        if (paramsMap != null && paramsMap.containsKey("header")) {

            Map<String, String> paramMap = (Map<String, String>) paramsMap.get("header");

            Set<String> set = paramMap.keySet();
            for (String key : set) {
                con.setRequestProperty(key, paramMap.get(key));
            }
        }

        con.setUseCaches(false);
        // Both timeouts are 5 seconds; a read that exceeds them surfaces as an exception in the
        // callers below.
        con.setConnectTimeout(5000);
        con.setReadTimeout(5000);
        return con;
    }

    /**
     * 发起GET请求，响应码小于400时返回HttpURLConnection对象，否则返回null
     *
     * @param context   上下文
     * @param urlPath   路径
     * @param paramsMap 参数
     */
    public static HttpURLConnection getHttpURLConnection(Context context, String urlPath,
                                                         Map<String, Object> paramsMap) throws Exception {
        String requestType = "GET";
        HttpURLConnection conn = getHttpURLConnection(context, urlPath, paramsMap, requestType);
        // 999 is a sentinel that is at least 400, so any failure to get a response code makes the
        // method return null. This includes a null connection from the offline path.
        int code = 999;
        try {
            code = conn.getResponseCode();
        } catch (Exception e) {
            Log.e(TAG, "网络超时", e);
            if (!isPlain(urlPath)) {
                showNetworkError(context, 1);
            }
        }
        Log.d(TAG, "code result为" + code);
        // Any code below 400 counts as success, including redirects that were not followed.
        if (code < 400) {
            return conn;
        }
        return null;
    }

    /**
     * 根据http请求后的HttpURLConnection对象，获取http的响应内容输入流
     *
     * @param context   上下文
     * @param urlPath   路径
     * @param paramsMap 参数
     */
    public static InputStream getHttpInputStream(Context context, String urlPath, Map<String, Object> paramsMap) throws Exception {

        HttpURLConnection conn = getHttpURLConnection(context, urlPath, paramsMap);
        if (conn != null) {
            try {
                return conn.getInputStream();
            } catch (Exception e) {
                Log.e(TAG, "网络超时", e);
                // Unlike the checks in getHttpURLConnection, this call is not limited to non-plain
                // paths.
                showNetworkError(context, 1);
            }
        }
        return null;
    }

    /**
     * 网络错误跳转页面
     */
    private static void showNetworkError(Context context, int type) {
        // Gathers every WebView with the list_webview id that is currently on screen, so that each
        // one can be redirected to the error page.
        List<WebView> webviews = new ArrayList<>();
        if (context instanceof FragmentActivity) {
            List<Fragment> fragments = ((FragmentActivity) context).getSupportFragmentManager().getFragments();
            for (Fragment fragment : fragments) {
                // The library screen holds its WebViews inside tab child fragments, so those are
                // searched one level deeper; the bookshelf fragment is skipped entirely.
                if (fragment instanceof LibraryMain) {
                    List<Fragment> tabFragment = fragment.getChildFragmentManager().getFragments();
                    for (Fragment tab : tabFragment) {
                        View view = tab.getView();
                        if (view != null) {
                            WebView webview = view.findViewById(R.id.list_webview);
                            webviews.add(webview);
                        }
                    }
                } else if (!(fragment instanceof BookShelfMain)) {
                    View view = fragment.getView();
                    if (view != null) {
                        WebView webview = view.findViewById(R.id.list_webview);
                        webviews.add(webview);
                    }
                }
            }
        } else if (context instanceof Activity) {
            WebView webview = ((Activity) context).findViewById(R.id.list_webview);
            webviews.add(webview);
        }
        for (final WebView webview : webviews) {
            if (webview != null) {
                // The navigation is posted to the WebView's own thread, because WebView methods
                // such as getUrl and loadUrl must run there.
                webview.post(new Runnable() {

                    @Override
                    public void run() {
                        final String url = webview.getUrl();
                        // Pages that are already error pages, or the bookshelf and personal center
                        // pages, are left alone; this also stops an error page from redirecting to
                        // itself again.
                        if (url != null && !url.contains("bookshelf.html")
                                && !url.contains("personalCenter.html") && !url.contains("nonetwork.html")
                                && !url.contains("nonetwork1.html")) {

                            String realUrl = "";
                            if (!url.contains("?")) {
                                // A URL without a query may have its parameters saved in
                                // Constants.queryParams under its file name. For example,
                                // ".../list.html" with a stored "id=3" becomes
                                // ".../list.html_@_id=3", so the error page can rebuild the
                                // original address.
                                Object query = Constants.queryParams.get(url.substring(url.lastIndexOf("/") + 1));
                                if (query != null) {
                                    realUrl = url + "_@_" + query.toString();
                                } else {
                                    realUrl = url;
                                }
                            } else {
                                realUrl = url;
                            }
                            // network_type passes the caller's reason to the page: 0 means no
                            // network at request time, and 1 means the request or read failed.
                            String nonetworkUrl = "file:///android_asset/pages/common/nonetwork.html?url=" + realUrl + "&network_type=" + type;
                            if (url.contains("mediaNew.html")) {
                                nonetworkUrl = "file:///android_asset/pages/common/nonetwork1.html?url=" + realUrl + "&network_type=" + type;
                            }
                            // Navigating through JavaScript lets the page itself change location
                            // rather than replacing it from native code.
                            webview.loadUrl("javascript:location.href='" + nonetworkUrl + "'");
                        }
                    }
                });
            }
        }
    }

    /**
     * @param urlPath   :请求路径
     * @param paramsMap :请求参数
     * @return String :返回字符串类型数据
     * @Title: getStringData
     */
    public static String getStringData(Context context, String urlPath,
                                       Map<String, Object> paramsMap) throws Exception {
        InputStream inputStream = getHttpInputStream(context, urlPath, paramsMap);
        if (inputStream != null) {
            try {
                String result = HttpUtil.readUTF8Stream(inputStream);
                // Only non-blank bodies from non-plain paths are decrypted; plain replies are
                // returned as read.
                if (StringUtils.isNoneBlank(result) && !isPlain(urlPath))
                    result = AESEncryptUtil.decrypt(result);
                Log.d(TAG, "request path is --->:" + urlPath);
                if (paramsMap != null) {
                    // 日志中不输出token
                    Map<String, Object> loggedParams = new HashMap<>(paramsMap);
                    loggedParams.remove("token");
                    Log.d(TAG, "request params is --->:" + loggedParams);
                }
                Log.d(TAG, "request result is --->:" + result);
                inputStream.close();
                return result;
            } catch (Exception e) {
                Log.e(TAG, "网络超时", e);
                // Failures while reading, decrypting or closing give an empty string, the same
                // result as a failed connection.
                return "";
            }
        }
        Log.d(TAG, "请求数据为null");
        return "";
    }

    /**
     * @param urlPath   :请求路径
     * @param paramsMap :请求参数
     * @return Map :返回Map类型数据
     * @Title: getMapData
     */
    public static Map<String, Object> getMapData(Context context, String urlPath,
                                                 Map<String, Object> paramsMap) throws Exception {
        String result = getStringData(context, urlPath, paramsMap);
        ObjectMapper mapper = new ObjectMapper();
        Map<String, Object> resultMap = null;
        if (StringUtils.isNoneBlank(result)) {
            // Returns null for a blank reply. A reply that is not a JSON object makes readValue
            // throw, and that exception reaches the caller.
            resultMap = mapper.readValue(result, Map.class);
        }
        return resultMap;
    }

    private static String makeStringParams(Map<String, Object> paramsMap)
            throws JsonProcessingException {
        ObjectMapper mapper = new ObjectMapper();
        return mapper.writeValueAsString(paramsMap);
    }

    /**
     * 拼接url地址
     *
     * @throws Exception
     */
    public static String makeUrl(String server, String relativePath, Map<String, Object> paramsMap) throws Exception {
        String url = "";
        // Relative paths are joined to the server address; absolute URLs skip the joining and only
        // get the info parameter.
        if (!relativePath.startsWith("http://") && !relativePath.startsWith("https://")) {
            if (StringUtils.isNoneBlank(server) && StringUtils.isNoneBlank(relativePath)) {

                if (!server.startsWith("http://") && !server.startsWith("https://")) {
                    server = "http://" + server;
                }
                if (!server.endsWith("/")) {
                    server = server + "/";
                }
                if (relativePath.startsWith("/")) {
                    relativePath = relativePath.substring(1);
                }
                url = server + relativePath;
            } else {
                throw new Exception("参数错误！");
            }
            if (paramsMap != null && paramsMap.size() > 0) {
                // Login requests drop the token before encryption. Both branches otherwise build
                // the same "?info=" value: the JSON string, AES-encrypted, then URL-encoded.
                if (relativePath.startsWith("appLogin")) {
                    if (paramsMap.containsKey("token")) {
                        paramsMap.remove("token");
                    }
                    String encoderParams = makeStringParams(paramsMap);
                    encoderParams = AESEncryptUtil.encrypt(encoderParams);
                    // URL encoding is needed because the encrypted text can contain characters
                    // such as "+" or "/" that would break the query string.
                    encoderParams = URLEncoder.encode(encoderParams, "UTF-8");
                    url = url + "?info=" + encoderParams;
                } else {
                    String encoderParams = makeStringParams(paramsMap);
                    encoderParams = AESEncryptUtil.encrypt(encoderParams);
                    encoderParams = URLEncoder.encode(encoderParams, "UTF-8");
                    url = url + "?info=" + encoderParams;
                }
            }
        } else {
            // With an absolute URL the server base is ignored, and an empty or null map leaves the
            // URL unchanged.
            url = relativePath;
            if (paramsMap != null && paramsMap.size() > 0) {
                String encoderParams = makeStringParams(paramsMap);
                encoderParams = AESEncryptUtil.encrypt(encoderParams);
                encoderParams = URLEncoder.encode(encoderParams, "UTF-8");
                url = url + "?info=" + encoderParams;
            }
        }
        return url;
    }

    /**
     * 获取本地配置信息
     *
     * @param context 上下文
     */
    private static Map<String, Object> getSysConfig(Context context) {
        // 查询数据库配置服务器地址
        SysConfigDao sysConfigDao = new SysConfigDao(context);
        return sysConfigDao.findOne();
    }

    public static String getBaseUrl(Context context) {
        String url = null;
        Map<String, Object> configMap = getSysConfig(context);
        if (configMap != null) {
            url = configMap.get("server").toString();
            if (StringUtils.isNoneBlank(url)) {
                if (!url.startsWith("http://") && !url.startsWith("https://")) {
                    url = "http://" + url;
                }
                if (url.endsWith("/")) {
                    url = url.substring(0, url.length() - 1);
                }
            }
        }
        return url;
    }

    /**
     * 读取流
     */
    public static String readStream(InputStream inStream, String encoder) throws Exception {
        ByteArrayOutputStream outStream = new ByteArrayOutputStream();
        // Copies the stream in 1 KB chunks until read returns -1, then decodes all the bytes at
        // once, so multi-byte characters split across chunks stay intact.
        byte[] buffer = new byte[1024];
        int len = 0;
        while ((len = inStream.read(buffer)) != -1) {
            outStream.write(buffer, 0, len);
        }
        // The input stream is closed here, so callers must not read from it afterwards.
        inStream.close();
        byte[] data = outStream.toByteArray();// 网页的二进制数据
        return new String(data, encoder);
    }

    /**
     * 读取流,utf-8编码
     */
    public static String readUTF8Stream(InputStream inStream) throws Exception {
        return readStream(inStream, "UTF-8");
    }
}
