/*
 * Lazily creates one process-wide holder of a single Gson and forwards JSON reading and writing to
 * it; getInstance is synchronized so concurrent first calls end up sharing one instance.
 */
package com.velvalix.frame.common.json;

import com.google.gson.Gson;

/**
 * One shared Gson instance.
 */
public class GsonHelper {
    private static GsonHelper instance;
    private final Gson gson = new Gson();

    private GsonHelper() {
    }

    public static synchronized GsonHelper getInstance() {
        if (instance == null) {
            instance = new GsonHelper();
        }
        return instance;
    }

    public <T> T fromJson(String json, Class<T> clazz) {
        return gson.fromJson(json, clazz);
    }

    public String toJson(Object obj) {
        return gson.toJson(obj);
    }
}
