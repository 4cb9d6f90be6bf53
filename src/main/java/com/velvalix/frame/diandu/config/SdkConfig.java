package com.velvalix.frame.diandu.config;

/**
 * SDK 运行状态.
 */
public class SdkConfig {
    /**
     * 当前页
     */
    public static int currentPage;
}
