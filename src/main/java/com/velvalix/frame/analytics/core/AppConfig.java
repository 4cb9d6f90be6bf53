package com.velvalix.frame.analytics.core;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Settings of the analytics upload: the app key given to EventLogger.init and the data-collect
 * token (the server's whole token reply), which is kept in SharedPreferences across runs.
 * Not the same class as diandu.config.AppConfig.
 */
public class AppConfig {
    private static final String PREFS_NAME = "analytics_config";
    private static final String TOKEN = "token";
    private static AppConfig instance;
    private Context context;
    private String key = "";

    private AppConfig(Context context) {
        // The application context is kept when there is one, so the singleton does not hold on to
        // an activity.
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    /**
     * Only the first caller's context is used. Contexts passed on later calls are ignored.
     */
    public static synchronized AppConfig getInstance(Context context) {
        if (instance == null) {
            instance = new AppConfig(context);
        }
        return instance;
    }

    void setKey(String key) {
        // Null is stored as "", so getKey never returns null.
        this.key = key == null ? "" : key;
    }

    public String getKey() {
        return key;
    }

    public String getToken() {
        // Returns "" when no token has been saved.
        return prefs().getString(TOKEN, "");
    }

    public void saveToken(String token) {
        // apply() writes in the background, but a getToken right after this already sees the new
        // value.
        prefs().edit().putString(TOKEN, token).apply();
    }

    private SharedPreferences prefs() {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }
}
