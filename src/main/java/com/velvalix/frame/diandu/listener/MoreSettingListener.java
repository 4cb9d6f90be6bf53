package com.velvalix.frame.diandu.listener;

/**
 * Actions of the reader's settings popup (MoreSettingPopup).
 */
public interface MoreSettingListener {
    /**
     * Each callback carries no arguments, so the listener must hold any state it needs.
     */
    void onDismiss();

    void onFeedbackClick();

    void onHelpClick();
}
