/*
 * Collects download settings through chained setters and hands them to the shared DownloadManger
 * in build.
 */
package com.velvalix.frame.download;

import android.content.Context;

public class DBuilder {
    private Context context;
    private String url;
    private String path;
    private String name;
    private int childTaskCount;

    public DBuilder() {
    }

    public DBuilder(Context context) {
        this.context = context;
    }

    /**
     * Every build reinitialises the same singleton, so settings from the latest build replace
     * earlier ones; the context matters only if no instance exists yet.
     */
    public DownloadManger build() {
        DownloadManger instance = DownloadManger.getInstance(context);
        instance.init(url, path, name, childTaskCount);
        return instance;
    }

    public DBuilder childTaskCount(int childTaskCount) {
        this.childTaskCount = childTaskCount;
        return this;
    }

    public DBuilder name(String name) {
        this.name = name;
        return this;
    }

    public DBuilder path(String path) {
        this.path = path;
        return this;
    }

    public DBuilder url(String url) {
        this.url = url;
        return this;
    }
}
