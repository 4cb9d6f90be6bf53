package com.velvalix.frame.analytics.core;

import android.app.Application;
import android.content.Context;

import com.velvalix.frame.log.LogManager;
import com.velvalix.frame.token.UploadThread;
import com.velvalix.frame.upload.UploadTask;

import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Analytics entry point. Each event is stored in the local cache (DataCache) by an UploadTask on
 * one background thread; after each store an UploadThread runs on the same thread, and it sends
 * the cache to the data-collect server once 30 or more records are waiting.
 * Until init() is called events are dropped.
 */
public class EventLogger {
    private static final String TAG = "EventLogger";
    /** Joins the records of one upload batch. */
    public static final String separator = "\n";

    private static Context context;
    private static boolean debug;
    private static String sessionId = "";
    /**
     * These are package-visible so that EventRecord reads them when it is constructed. Later
     * changes do not alter records that already exist.
     */
    static String channel = "";
    static String appType = "";
    static String userId = "";
    /**
     * A single thread keeps the order: each event's UploadTask finishes before the UploadThread
     * queued after it runs.
     */
    private static final ExecutorService executor = Executors.newSingleThreadExecutor();

    public static void init(Application application, String appKey, String channel, String userId, boolean debug) {
        // The Application is stored statically. Its non-null value is what lets logEvent accept
        // events.
        context = application;
        AppConfig.getInstance(application).setKey(appKey);
        EventLogger.channel = channel;
        EventLogger.userId = userId;
        EventLogger.debug = debug;
        // Every init call starts a new session id. Events logged after it carry the new id.
        sessionId = UUID.randomUUID().toString();
    }

    public static Context getContext() {
        return context;
    }

    public static void setChannel(String channel) {
        EventLogger.channel = channel;
    }

    public static void setAppType(String appType) {
        EventLogger.appType = appType;
    }

    public static void setUserId(String userId) {
        EventLogger.userId = userId;
    }

    public static void logEvent(String eventId, String object) {
        logEvent(eventId, object, "", "");
    }

    /**
     * @param object the object of the event (a book id, a sentence id, ...)
     * @param pageName the page it happened on
     * @param param extra detail such as "page_index:3"
     */
    public static void logEvent(String eventId, String object, String pageName, String param) {
        // Before init, events are dropped without any log.
        if (context == null) {
            return;
        }
        if (debug) {
            LogManager.debug(TAG, eventId + " " + object + " " + pageName + " " + param);
        }
        // userId and sessionId are read now, on the caller's thread, not when the task runs.
        executor.execute(new UploadTask(eventId, object, pageName, userId, sessionId, param, ""));
        executor.execute(new UploadThread(context));
    }

    public static void logEventWithId(String eventId, String object) {
        logEvent(eventId, object);
    }

    public static void onEvent(String eventId, String object) {
        logEvent(eventId, object);
    }

    public static void onEventWithParams(String eventId, String object, String pageName, String param) {
        logEvent(eventId, object, pageName, param);
    }
}
