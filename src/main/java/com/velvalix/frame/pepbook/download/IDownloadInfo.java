/*
 * Contract for a download's description and status. Its State_* constants cover waiting,
 * downloading, pausing or failing, then unzipping and unzip success. Interface fields are
 * implicitly public static final, and SingleTask and GroupTask store them through
 * setDownloadState.
 */
package com.velvalix.frame.pepbook.download;

/**
 * 描述: 下载参数的封装
 */
public interface IDownloadInfo {

    static int State_NULL=0;
    static int State_Wait=1;
    static int State_ING=2;
    static int State_D_Success=3; //下载成功
    static int State_Pause=4;  //暂停
    static int State_Fail=5; //失败
    static int State_Unzip=6; //解压中
    static int State_UZ_Success=7; //解压成功

    String getDirPath();

    String getDownloadId();

    /**
     * 下载状态，取值见 State_* 常量
     */
    int getDownloadState();

    int getMode();

    String getName();


    int getProgress();

    long getTotalSize();

    int getType();

    String getUrl();

    void calcTotal();

    void setDirPath(String path);

    void setDownloadId(String id);

    void setDownloadState(int state);

    void setMode(int mode);

    void setName(String name);

    void setProgress(int Progress);

    void setTotalSize(long size);

    void setType(int type);

    void setUrl(String url);


}
