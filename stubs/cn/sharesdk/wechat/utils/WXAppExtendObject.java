/*
 * Plain stand-in for ShareSDK's WeChat app message body (cn.sharesdk.wechat.utils), a share service
 * that no registry serves. Only the member WXEntryActivity reads.
 */
package cn.sharesdk.wechat.utils;

public class WXAppExtendObject {
    /** Extra information the app put in the message it shared. */
    public String extInfo;

    public WXAppExtendObject() {
    }

    public WXAppExtendObject(String extInfo) {
        this.extInfo = extInfo;
    }
}
