/*
 * Thin singleton over StatisticsUtils for app usage statistics. saveAppTime records running time
 * from a start time, getStatisString returns the collected data as JSON text, and clearTime resets
 * it. The class holds no state of its own.
 */
package com.velvalix.frame.diandu;

import android.content.Context;

import com.velvalix.frame.diandu.utils.StatisticsUtils;

public class PRStatisticsManager {

    private PRStatisticsManager() {

    }

    private static PRStatisticsManager instance;

    public static PRStatisticsManager getInstance() {
        if (instance == null) {
            synchronized (PRStatisticsManager.class) {
                if (instance == null) {
                    instance = new PRStatisticsManager();
                }
            }
        }
        return instance;
    }

    /**
     * 保存 使用时间
     */
    public void saveAppTime(Context context, long startTime) {
        // startTime is passed through unchanged; StatisticsUtils decides how the duration is
        // computed.
        StatisticsUtils.addRunningTime(context, startTime);
    }

    /**
     * 获取 统计数据
     */
    public String getStatisString(Context context) {
        return StatisticsUtils.buildStatisticsJson(context);
    }

    /**
     * 清除 统计数据
     */
    public void clearTime(Context context) {
        StatisticsUtils.clearStatistics(context);
    }
}
