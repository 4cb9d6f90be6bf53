/*
 * Keeps one cookie store, keyed by host, that every client built here reads and writes through its
 * cookie jar, and that WebView pages feed through saveCookie and read back through syncCookies.
 * Responses and saved headers both go through save, which replaces stored cookies of the same name
 * and path. Requests and syncCookies both go through load, which returns the unexpired cookies
 * that match the url. Access to the map and to the cached client is serialized on the class lock.
 */
package com.velvalix.frame.pepbook.net;

import android.app.Application;
import android.content.Context;
import android.webkit.CookieManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Cookie;
import okhttp3.CookieJar;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;

/**
 * OkHttp clients of the SDK. They share one cookie store, which is kept in step with the WebView's
 * cookies: saveCookie takes a page's cookies in, syncCookies hands the stored ones to the WebView.
 */
public class HttpClientProvider {

    /**
     * Built on the first getClient call and reused after that.
     */
    private static OkHttpClient client;
    /**
     * Cookies by host.
     */
    private static final Map<String, List<Cookie>> cookies = new HashMap<>();

    /**
     * Routes OkHttp's cookie traffic into the same static map that saveCookie writes and
     * syncCookies reads.
     */
    private static final CookieJar cookieJar = new CookieJar() {
        @Override
        public void saveFromResponse(HttpUrl url, List<Cookie> list) {
            save(url, list);
        }

        @Override
        public List<Cookie> loadForRequest(HttpUrl url) {
            return load(url);
        }
    };

    /**
     * Builds a new client on each call; every client shares the static cookie jar.
     */
    public static OkHttpClient createClient(Application application) {
        return new OkHttpClient.Builder()
                .connectTimeout(30, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .cookieJar(cookieJar)
                .build();
    }

    public static synchronized OkHttpClient getClient(Context context) {
        if (client == null) {
            client = createClient((Application) context.getApplicationContext());
        }
        return client;
    }

    /**
     * Stores a WebView cookie header ("a=1; b=2") for the url.
     */
    public static void saveCookie(Context context, String url, String cookie) {
        HttpUrl httpUrl = HttpUrl.parse(url);
        if (httpUrl == null) {
            return;
        }
        List<Cookie> list = new ArrayList<>();
        // "a=1; b=2" gives the pairs "a=1" and "b=2", each parsed as its own cookie for this url;
        // a pair that Cookie.parse rejects is dropped.
        for (String pair : cookie.split(";")) {
            Cookie c = Cookie.parse(httpUrl, pair.trim());
            if (c != null) {
                list.add(c);
            }
        }
        save(httpUrl, list);
    }

    /**
     * The url to load; it is used as given.
     */
    public static HttpUrl resolveUrl(Context context, HttpUrl url) {
        return url;
    }

    /**
     * Hands the stored cookies for the url to the WebView.
     */
    public static void syncCookies(Context context, String url) {
        HttpUrl httpUrl = HttpUrl.parse(url);
        if (httpUrl == null) {
            return;
        }
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        for (Cookie c : load(httpUrl)) {
            // Each cookie is written in Set-Cookie form, so its path, expiry and flags go along
            // with it.
            cookieManager.setCookie(url, c.toString());
        }
        cookieManager.flush();
    }

    private static synchronized void save(HttpUrl url, List<Cookie> list) {
        // The key is the request host, so load finds these cookies only for urls with the same
        // host.
        List<Cookie> stored = cookies.get(url.host());
        if (stored == null) {
            stored = new ArrayList<>();
            cookies.put(url.host(), stored);
        }
        for (Cookie c : list) {
            // A cookie already stored with the same name and path is replaced, so the last one
            // saved wins.
            Iterator<Cookie> it = stored.iterator();
            while (it.hasNext()) {
                Cookie old = it.next();
                if (old.name().equals(c.name()) && old.path().equals(c.path())) {
                    it.remove();
                }
            }
            stored.add(c);
        }
    }

    private static synchronized List<Cookie> load(HttpUrl url) {
        List<Cookie> result = new ArrayList<>();
        List<Cookie> stored = cookies.get(url.host());
        if (stored != null) {
            // Expired cookies are skipped here but are not removed from the map.
            long now = System.currentTimeMillis();
            for (Cookie c : stored) {
                if (c.expiresAt() > now && c.matches(url)) {
                    result.add(c);
                }
            }
        }
        return result;
    }
}
