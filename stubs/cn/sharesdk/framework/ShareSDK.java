/*
 * Plain stand-in for ShareSDK (cn.sharesdk.framework), a share service that no registry serves. Only
 * the member ShareUtil calls; the sharing itself goes to the system share sheet (see OnekeyShare).
 */
package cn.sharesdk.framework;

import android.content.Context;

public class ShareSDK {
    /** Nothing to set up without the vendor's service. */
    public static void initSDK(Context context) {
    }
}
