package com.velvalix.frame.video.loader;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.velvalix.frame.diandu.utils.Md5Utils;
import com.velvalix.frame.video.callback.VideoLoadCallback;
import com.velvalix.frame.video.config.VideoKeyConfig;

import org.json.JSONObject;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Turns a video address into one the player can open.
 * <ul>
 * <li>A media file (by its extension, a non-http address, or a video/audio reply) is played as it is.</li>
 * <li>Any other reply is read as JSON that names the stream in "url", "play_url" or "video_url"
 * (at the top or inside "data").</li>
 * <li>An address with no query yet is signed with VideoKeyConfig.secretKey: t is the expiry time in
 * hex seconds and sign = md5(key + directory of the path + t). An address that already carries a
 * query (such as one from SignedUrlLoader) is left as it is.</li>
 * </ul>
 */
public class VideoUrlLoader {

    private static final long VALID_SECONDS = 2 * 60 * 60;
    private static final String[] MEDIA_EXTENSIONS = {".mp4", ".m3u8", ".flv", ".mov", ".3gp", ".webm", ".mkv", ".ts", ".mp3"};
    private static final String[] URL_FIELDS = {"url", "play_url", "video_url"};

    private static OkHttpClient client;
    private final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * @param tag tag of the request (may be null)
     */
    public void load(Object tag, final String url, final VideoLoadCallback callback) {
        HttpUrl httpUrl = TextUtils.isEmpty(url) ? null : HttpUrl.parse(url);
        if (httpUrl == null) {
            if (!TextUtils.isEmpty(url) && url.contains("://")) {
                // a local file or content address
                callback.onSuccess(url);
            } else {
                callback.onParseFailure(url, "invalid video address");
            }
            return;
        }
        if (isMediaPath(httpUrl.encodedPath())) {
            callback.onSuccess(sign(url));
            return;
        }
        Request request = new Request.Builder().url(httpUrl).tag(tag).build();
        getClient().newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onFailure();
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) {
                String playUrl = null;
                String error = null;
                try {
                    if (!response.isSuccessful()) {
                        onFailure(call, null);
                        return;
                    }
                    MediaType type = response.body().contentType();
                    if (type != null && ("video".equals(type.type()) || "audio".equals(type.type()))) {
                        playUrl = url;
                    } else {
                        playUrl = parsePlayUrl(response.body().string());
                        if (playUrl == null) {
                            error = "no video address in the reply";
                        }
                    }
                } catch (Exception e) {
                    error = String.valueOf(e.getMessage());
                } finally {
                    response.close();
                }
                final String result = playUrl == null ? null : sign(playUrl);
                final String message = error;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (result != null) {
                            callback.onSuccess(result);
                        } else {
                            callback.onParseFailure(url, message);
                        }
                    }
                });
            }
        });
    }

    private static synchronized OkHttpClient getClient() {
        if (client == null) {
            client = new OkHttpClient();
        }
        return client;
    }

    private static boolean isMediaPath(String path) {
        String lower = path.toLowerCase();
        for (String extension : MEDIA_EXTENSIONS) {
            if (lower.endsWith(extension)) {
                return true;
            }
        }
        return false;
    }

    private static String parsePlayUrl(String body) throws Exception {
        JSONObject json = new JSONObject(body);
        JSONObject data = json.optJSONObject("data");
        for (JSONObject object : new JSONObject[]{json, data}) {
            if (object == null) {
                continue;
            }
            for (String field : URL_FIELDS) {
                String value = object.optString(field);
                if (!TextUtils.isEmpty(value)) {
                    return value;
                }
            }
        }
        return null;
    }

    private static String sign(String url) {
        HttpUrl httpUrl = HttpUrl.parse(url);
        String key = VideoKeyConfig.secretKey;
        if (httpUrl == null || TextUtils.isEmpty(key) || httpUrl.encodedQuery() != null) {
            return url;
        }
        String path = httpUrl.encodedPath();
        String dir = path.substring(0, path.lastIndexOf('/') + 1);
        String t = Long.toHexString(System.currentTimeMillis() / 1000 + VALID_SECONDS);
        return httpUrl.newBuilder()
                .addQueryParameter("t", t)
                .addQueryParameter("sign", Md5Utils.md5(key + dir + t))
                .build().toString();
    }
}
