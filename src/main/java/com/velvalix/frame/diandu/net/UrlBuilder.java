/*
 * Builds the service addresses from AppConfig. hasFlagF picks between a test default host and a
 * production default host, and Settings.host turns that default into the base used by the
 * requests. The other builders append fixed paths, basePath, channel and version to that base.
 */
package com.velvalix.frame.diandu.net;

import com.velvalix.frame.diandu.config.AppConfig;
import com.velvalix.frame.diandu.config.Settings;

import java.net.URLEncoder;

/**
 * 请求地址
 */

public class UrlBuilder {
    /**
     * BookListRequest appends versionSuffix to basePath to name the versioned list file, and
     * getEditionSelectUrl uses version as a folder name.
     */
    public static String versionSuffix = "_3_5"; //版本名称
    public static String version = "3.5";

    //基础服务地址
    public static String getBaseUrl() {
        return Settings.host(AppConfig.hasFlagF ? "https://reader-test.example/" : "https://reader.example/");
    }

    //评测服务
    public static String getEvaluationUrl(String type) {
        return getBaseUrl() + "sdk/h5/evaluation" + "/" + AppConfig.basePath + "/" + AppConfig.channel + "/" + type;
    }

    //getUrlSignature 地址
    public static String getUrlSignatureUrl(String userId, String access_token, String fileNameUrl, String flag) {
        StringBuilder url;
        if (AppConfig.hasFlagF) {
            url = new StringBuilder().append(getBaseUrl()).append("jx_click_api/").append("resources/ak/");
        } else {
            url = new StringBuilder().append(getBaseUrl()).append("resources/ak/");
        }
        // Only access_token is URL-encoded, and fileNameUrl and flag are appended as given. With
        // basePath "ak1", userId "u1" and token "a+b", the tail is
        // resources/ak/ak1/user/u1/urlSignature.json?access_token=a%2Bb&fileNameUrl=...&flag=1.
        return url.append(AppConfig.basePath).
                append("/user/").append(userId).append("/urlSignature.json").
                append("?access_token=").append(URLEncoder.encode(access_token)).
                append("&fileNameUrl=").append(fileNameUrl).append("&flag=").append(flag).toString();
    }


    //基础下载服务地址
    public static String getDownloadBaseUrl() {

        return Settings.host(AppConfig.hasFlagF ? "https://reader-test.example/" : "https://reader-download.example/");
    }

    //练习测试地址
    public static String getTestBaseUrl() {

        return Settings.host(AppConfig.hasFlagF ? "https://exercise.example/test/" : "https://exercise.example/");
    }
    //教材选择地址
    public static String getEditionSelectUrl() {
        // The result is the download base followed by "/3.5/h5/edition_select.html".
        return getDownloadBaseUrl() + "/" + version + "/h5/edition_select.html";
    }

}
