/*
 * Gives one shared OkHttp client with 20-second timeouts for form posts, which block until the
 * body is read.
 */
package com.velvalix.frame.token;

import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Blocking form POST for the data-collect server; call it off the main thread.
 */
public class HttpClient {
    /**
     * Sent as the Content-Type of every post.
     */
    private static final MediaType FORM = MediaType.parse("application/x-www-form-urlencoded; charset=utf-8");
    private static HttpClient instance;
    private OkHttpClient client;

    private HttpClient() {
        client = new OkHttpClient.Builder()
                .connectTimeout(20, TimeUnit.SECONDS)
                .readTimeout(20, TimeUnit.SECONDS)
                .build();
    }

    /**
     * Built lazily under the class lock, so every caller shares one client.
     */
    public synchronized static HttpClient getInstance() {
        if (instance == null) {
            instance = new HttpClient();
        }
        return instance;
    }

    /**
     * formBody is already url-encoded ("a=1&b=2"). Returns the response body, or "" on a network error.
     */
    public String post(String url, String formBody) {
        Request request = new Request.Builder()
                .url(url)
                .post(RequestBody.create(FORM, formBody))
                .build();
        Response response = null;
        try {
            response = client.newCall(request).execute();
            // The whole body is read into a String; an HTTP error status still returns its body,
            // because execute throws only on I/O failure.
            return response.body() != null ? response.body().string() : "";
        } catch (Exception e) {
            e.printStackTrace();
            // An empty body and a failure both give "", so callers cannot tell them apart.
            return "";
        } finally {
            if (response != null) {
                // Closing releases the connection.
                response.close();
            }
        }
    }
}
