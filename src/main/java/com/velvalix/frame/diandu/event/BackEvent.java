/*
 * Carries one public Activity reference that callers set directly.
 */
package com.velvalix.frame.diandu.event;

import android.app.Activity;

public class BackEvent {
    public Activity mContext;
}
