package com.velvalix.frame.video.loader;

import android.text.TextUtils;

import com.velvalix.frame.diandu.utils.Md5Utils;
import com.velvalix.frame.video.callback.VideoLoadCallback;
import com.velvalix.frame.video.config.VideoKeyConfig;

import okhttp3.HttpUrl;

/**
 * Signs a video address for the player with VideoKeyConfig.secretKey: t is the expiry time in hex
 * seconds and vsign = md5(key + path of the address + t), both added to the query.
 */
public class VideoUrlLoader {

    /**
     * Two hours. For example, now 1700000000 s plus 7200 gives 1700007200, sent as t = 65540d20.
     */
    private static final long VALID_SECONDS = 2 * 60 * 60;

    /**
     * @param tag not used
     */
    public void load(Object tag, String url, VideoLoadCallback callback) {
        // Empty and unparsable addresses both go to onParseFailure, and onSuccess is then never
        // called.
        HttpUrl httpUrl = TextUtils.isEmpty(url) ? null : HttpUrl.parse(url);
        if (httpUrl == null) {
            callback.onParseFailure(url, "invalid video address");
            return;
        }
        String t = Long.toHexString(System.currentTimeMillis() / 1000 + VALID_SECONDS);
        // Only encodedPath and t are signed, so the host and any existing query lie outside vsign.
        callback.onSuccess(httpUrl.newBuilder()
                .addQueryParameter("t", t)
                .addQueryParameter("vsign", Md5Utils.md5(VideoKeyConfig.secretKey + httpUrl.encodedPath() + t))
                .build().toString());
    }
}
