package com.velvalix.frame.pepbook.unzip;

/**
 * All callbacks receive the task name as ID so one callback can serve several tasks.
 */
public interface UnzipCallback {

    /**
     * 解压开始回调
     *
     * @param ID
     */
    void onStart(String ID);

    /**
     * 解压进度条回调
     *
     * @param ID
     * @param progress
     */
    void onProgress(String ID, int progress);

    /**
     * 解压完毕回调
     *
     * @param ID
     */
    void onFinish(String ID);

    /**
     * 解压是失败回调
     *
     * @param ID
     * @param err
     */
    void onError(String ID, String err);



    /**
     * 返回true，压缩摆设zip过程；
     * 否则进行zip解压出来；
     */

    boolean canInterceptZip(String iD,String zipPath,String targetFilePath);
}
