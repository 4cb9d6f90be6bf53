/*
 * Holds an image's name with up to three paths: netUrl, nativeUrl and loadUrl. The two-argument
 * constructor leaves netUrl null. Neither constructor sets loadUrl, so it stays null until
 * setLoadUrl is called. Every value is a plain String, and no accessor checks it.
 */
package com.velvalix.frame.diandu.bean;

public class ThumbnailBean {
    private String netUrl;//网络返回的图片路径 即原始路径
    private String nativeUrl;
    private String loadUrl;
    private String name;
    public ThumbnailBean(String netUrl, String nativeUrl, String name) {
        this.netUrl = netUrl;
        this.nativeUrl = nativeUrl;
        this.name = name;
    }
    public ThumbnailBean(String nativeUrl, String name) {
        this.nativeUrl = nativeUrl;
        this.name = name;
    }

    public String getLoadUrl() {
        return loadUrl;
    }

    public String getName() {
        return name;
    }

    public String getNativeUrl() {
        return nativeUrl;
    }

    public String getNetUrl() {
        return netUrl;
    }

    public void setLoadUrl(String loadUrl) {
        this.loadUrl = loadUrl;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setNativeUrl(String nativeUrl) {
        this.nativeUrl = nativeUrl;
    }

    public void setNetUrl(String netUrl) {
        this.netUrl = netUrl;
    }
}
