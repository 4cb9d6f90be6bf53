/*
 * Carries an eventType, normally one of the constants 0 to 8 defined here, plus public payload
 * fields that callers fill as that type needs. Only eventType is set by the constructor. Every
 * other field starts as null or 0.
 */
package com.velvalix.frame.diandu.event;

import android.app.Activity;

import com.velvalix.frame.diandu.bean.WXShare;

public class SdkEvent {

    /**
     * 0--反馈
     */
    public static final int EVENT_FEEDBACK = 0;
    /**
     * 1--关闭
     */
    public static final int EVENT_CLOSE = 1;
    /**
     * 2--体验结束
     */
    public static final int EVENT_EXPERIENCE_END = 2;
    /**
     * 3--分享
     */
    public static final int EVENT_SHARE = 3;
    /**
     * 4--下载资源包
     */
    public static final int EVENT_DOWNLOAD = 4;
    /**
     * 5--评测结束
     */
    public static final int EVENT_EVALUATION_END = 5;
    /**
     * 6--进入练习
     */
    public static final int EVENT_PRACTIVE = 6;
    /**
     * 7 -进入词语本练习
     */
    public static final int EVENT_WORDPRACTICE = 7;


    /**8--显示购买提示框*/
    public static final int EVENT_SHOW_BUY_TIP=8;
    /**
     * 事件类型
     */
    public int eventType;

    public String imgFilePath;
    public WXShare wxshare;
    public String type;

    public String bookId;
    public String chapterId;

    public String score;

    public String page;

    public String practicePath;

    public int online;

    public Activity activity;

    public String catalog_id;

    /**
     * Accepts any int without checking it against the listed constants.
     */
    public SdkEvent(int eventType) {
        this.eventType = eventType;
    }

}
