/*
 * Callback for a clicked annotation, with play time and total time.
 */
package com.velvalix.frame.diandu.listener;

import com.velvalix.frame.diandu.bean.AnnotInfo;

public interface AnnotClickListener {
    void onAnnotClick(AnnotInfo annotInfo, int playTime, int totalTime);
}
