/*
 * Public-field record of a page index, a reading time, a title and a unit, with no accessors.
 */
package com.velvalix.frame.diandu.bean;

/**
 * 上报关闭书本信息实体类
 */
public class CloseInfo {
    public int pageIndex;
    public int readingTime;
    public String title;
    //单元
    public String unit;
}
