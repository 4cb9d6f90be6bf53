/*
 * Builds the stored form of one analytics event. The constructor snapshots the app key, package,
 * version, channel, app type and creation time. The copy constructor adds the event fields from an
 * EventInfo, and toString turns all of them into one JSON object.
 */
package com.velvalix.frame.analytics.core;

import android.content.Context;
import android.os.Build;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One cached analytics record; toString() is the message stored in the cache and uploaded
 * (one JSON object; the records of a batch are joined with EventLogger.separator).
 */
public class EventRecord extends EventInfo {
    private String appKey = "";
    private String channel;
    private String appType;
    private String packageName = "";
    private String versionName = "";
    private long time;

    public EventRecord(Context context) {
        if (context != null) {
            // The app key comes from the AppConfig singleton, so it stays "" until
            // EventLogger.init has set it.
            appKey = AppConfig.getInstance(context).getKey();
            packageName = context.getPackageName();
            // A failed package lookup is only printed, and versionName then stays "".
            try {
                versionName = context.getPackageManager().getPackageInfo(packageName, 0).versionName;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Channel and app type are copied now, so a later EventLogger.setChannel does not change
        // records already built.
        channel = EventLogger.channel;
        appType = EventLogger.appType;
        time = System.currentTimeMillis();
    }

    public EventRecord(Context context, EventInfo eventInfo) {
        this(context);
        eventId = eventInfo.eventId;
        eventName = eventInfo.eventName;
        pageName = eventInfo.pageName;
        userId = eventInfo.userId;
        sessionId = eventInfo.sessionId;
        extraOne = eventInfo.extraOne;
        extraTwo = eventInfo.extraTwo;
    }

    @Override
    public String toString() {
        JSONObject json = new JSONObject();
        try {
            json.put("app_key", appKey);
            json.put("channel", channel);
            json.put("app_type", appType);
            json.put("event_id", eventId);
            json.put("event_name", eventName);
            json.put("page_name", pageName);
            json.put("user_id", userId);
            json.put("session_id", sessionId);
            json.put("extra_one", extraOne);
            json.put("extra_two", extraTwo);
            json.put("package", packageName);
            json.put("version", versionName);
            // Device model and OS release are read when toString runs, not when the record was
            // built.
            json.put("device", Build.MODEL);
            json.put("os", Build.VERSION.RELEASE);
            json.put("time", time);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json.toString();
    }
}
