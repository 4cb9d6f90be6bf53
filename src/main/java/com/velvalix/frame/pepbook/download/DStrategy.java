package com.velvalix.frame.pepbook.download;

/**
 * 描述: 下载策略
 */
public enum DStrategy {

    Single,     //单个下载
    Group,      //单个组下载
    Multi,      //多个下载
    MultiGroup  //多个组下载

}
