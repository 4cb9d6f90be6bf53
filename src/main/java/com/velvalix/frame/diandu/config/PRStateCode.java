package com.velvalix.frame.diandu.config;

/**
 * The first block holds download and unzip states, 10 to 14 are a second such set, and 110 and
 * above are request results.
 */
public class PRStateCode
{
    /**
     * The values 0 to 6 are distinct, so they can serve as a state field.
     */
    public static final int STATE_NONE = 0;
    public static final int STATE_WAIT = 1;
    public static final int STATE_DOWNLOAD = 2;
    public static final int STATE_UNZIP = 3;
    public static final int STATE_SUCCESS = 4;

    //书籍 下载失败
    public static final int STATE_ERROR = 5;
    //未收藏的书籍
    public static final int STATE_ADD = 6;

    //接口错误
    public static final int INTERFACE_ERROR = 7;

    //没有下载成功 消除
    public static final int STATE_SO_NONE = 10;
    //下载
    public static final int STATE_SO_DOWN = 11;
    //解压
    public static final int STATE_SO_UNZIP = 12;
    //解压成功
    public static final int STATE_SO_SUCCESS = 13;
    //下载错误
    public static final int STATE_SO_ERROR = 14;

    /****************错误码********************************/
    //后台返回正常
    public static final int REQUEST_SUCCESS = 110;
    //Token 出现错误
    public static final int TOKEN_ERROR = 910;
    //已购书籍出现错误
    public static final int BUYEDBOOK_ERROR = 911;
    //已购书籍出现异常
    public static final int BUYEDBOOK_EXCEPTION = 912;
    //是否可以新增设备接口错误
    public static final int REMOVEDEVICE_ERROR = 913;
    //是否可以新增设备接口错误 异常
    public static final int REMOVEDEVICE_EXCEPTION = 914;
    //书籍列表	错误
    public static final int BOOKLIST_ERROR = 916;
    //书籍列表	异常
    public static final int BOOKLIST_EXCEPTION = 915;
    //书籍条目	错误
    public static final int BOOKITEM_ERROR = 917;
    //书籍条目	异常
    public static final int BOOKITEM_EXCEPTION = 917;
    //未登录
    public static final int NOLOGIN = 918;
    //分类列表	错误
    public static final int CATALOG_ERROR = 917;
    //分类列表	异常
    public static final int CATALOG_EXCEPTION = 917;
    //数学学科	错误
    public static final int MATH_ERROR = 917;
    //数学学科	异常
    public static final int MATH_EXCEPTION = 917;

}
