package com.velvalix.frame.diandu.bean;

/**
 * Reply of save_user_english.json; errcode "110" is success.
 */
public class SaveRecordBean {
    /**
     * A String, so compare it with equals("110"), not as a number.
     */
    private String errcode;

    public String getErrcode() {
        return errcode;
    }
}
