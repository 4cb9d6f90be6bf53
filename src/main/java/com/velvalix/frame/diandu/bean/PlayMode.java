package com.velvalix.frame.diandu.bean;

/**
 * Playback modes: single resource, repeated area, repeated resource, continuous on one page, and
 * follow-along on a page.
 */
public enum PlayMode {
    NORMAL, //单页单资源
    REPEAT_SELECT, //区域重复跟读
    REPEAT, //单资源重复跟读
    CONTINUE, //同页连续跟读
    FOLLOW //页内资源跟读
}
