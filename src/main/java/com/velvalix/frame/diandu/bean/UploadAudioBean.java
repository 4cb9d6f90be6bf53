/*
 * Wraps one upload_signature string with no logic beyond its getter and setter, and it stays null
 * until set.
 */
package com.velvalix.frame.diandu.bean;

/**
 * 获取上传录音的相关信息
 */

public class UploadAudioBean {

    private String upload_signature;


    public String getUpload_signature() {
        return upload_signature;
    }

    public void setUpload_signature(String upload_signature) {
        this.upload_signature = upload_signature;
    }
}
