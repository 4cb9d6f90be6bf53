/*
 * Plain stand-in for ShareSDK's WeChat message (cn.sharesdk.wechat.utils), a share service that no
 * registry serves. Only the member WXEntryActivity reads.
 */
package cn.sharesdk.wechat.utils;

public class WXMediaMessage {
    /** What the message carries, e.g. a WXAppExtendObject. */
    public Object mediaObject;

    public WXMediaMessage() {
    }

    public WXMediaMessage(Object mediaObject) {
        this.mediaObject = mediaObject;
    }
}
