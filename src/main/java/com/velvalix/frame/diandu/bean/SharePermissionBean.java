package com.velvalix.frame.diandu.bean;

/**
 * Reply of is_evaluation.anys: errcode "110" with invalid set allows sharing evaluations.
 */
public class SharePermissionBean {
    private String errcode;
    /**
     * Counts only together with errcode "110"; neither one alone allows sharing.
     */
    private boolean invalid;

    public String getErrcode() {
        return errcode;
    }

    public boolean isInvalid() {
        return invalid;
    }
}
