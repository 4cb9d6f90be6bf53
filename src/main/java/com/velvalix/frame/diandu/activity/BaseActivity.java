/*
 * Base activity that times how long each visit stays in the foreground. onResume stores the
 * current time in pageStartTime, and onPause turns it into the elapsed milliseconds and adds that
 * to the running-time statistics. It also offers a helper that sets orientation from the device
 * flags in AppConfig.
 */
package com.velvalix.frame.diandu.activity;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.velvalix.frame.log.LogManager;
import com.velvalix.frame.diandu.config.AppConfig;
import com.velvalix.frame.diandu.utils.StatisticsUtils;

/**
 * Description: 公用基类
 */
public abstract class BaseActivity extends AppCompatActivity {
    /**
     * Holds the start time after onResume, then the time spent on screen after onPause.
     */
    private long pageStartTime;
    /**
     * Phones are locked to portrait, and pads that may not rotate are locked to landscape.
     */
    protected void setOrientationByConfig() {
        if (!AppConfig.isPad) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else if (AppConfig.isPad && !AppConfig.canRotate) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }//于AppConfig.isPad && AppConfig.canRotate则不设定
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }


    @Override
    protected void onPause() {
        super.onPause();
         // Example: resume 10000 ms, pause 25000 ms gives 15000 ms.
         pageStartTime = System.currentTimeMillis()-pageStartTime;

         StatisticsUtils.addRunningTime(this,pageStartTime);
        LogManager.info("BaseAppCompatActivity", "onPause: ....");
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Subclasses that override onResume or onPause must call super to keep this timing.
        pageStartTime = System.currentTimeMillis();
        LogManager.info("BaseAppCompatActivity", "onResume: ....");
    }

}
