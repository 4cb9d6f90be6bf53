/*
 * Base web-view activity that owns an AudioPlayer and a pay-success broadcast receiver for its
 * whole lifetime. onCreate builds the player over the SDK cache directory with this activity as
 * its listener, registers the receiver and creates a Handler. onDestroy unregisters the receiver
 * and stops and releases the player, so the two must stay paired. Player callbacks update
 * currentSeconds, log, or show a toast, and subclasses react to payment through onPaySuccess.
 */
package com.velvalix.frame.diandu.webview;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.velvalix.frame.diandu.ActivityLauncher;
import com.velvalix.frame.diandu.PRSDKManager;
import com.velvalix.frame.diandu.activity.BaseActivity;
import com.velvalix.frame.diandu.utils.AppKeyUtils;
import com.velvalix.frame.diandu.utils.AudioPlayer;
import com.velvalix.frame.diandu.view.ToastUtils;
import com.velvalix.frame.log.LogManager;

public class RJAbsWebViewActivity extends BaseActivity implements AudioPlayer.PlayerListener {

    /**
     * Forwards only the pay-success action to onPaySuccess; the filter built in onCreate registers
     * just that action.
     */
    private BroadcastReceiver payReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("namibox.booksdk.action.PAY_SUCCESS")) {
                onPaySuccess(intent);
            }
        }
    };

    /**
     * Empty hook that subclasses override to react to a completed payment.
     */
    protected void onPaySuccess(Intent intent) {

    }

    protected int themeColor;
    private AudioPlayer cacheHelper;
    private Handler handler;
    private ProgressListener progressListener;
    private String pendingUrl = "";
    /**
     * 单位：秒
     */
    public float currentSeconds;


    public String getAppKey() {
        return AppKeyUtils.getAppKey(this);
    }

    public void showPage(String str) {
        ActivityLauncher.getInstance().openWordPractice(this, str);
    }

    public void showToast(String str) {
        ToastUtils.makeToast(this.getApplicationContext(), str, Toast.LENGTH_SHORT).show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (cacheHelper == null) {
            cacheHelper = new AudioPlayer(this, PRSDKManager.getInstance().getCacheDir());
            cacheHelper.setListener(this);
        }
        IntentFilter payFilter = new IntentFilter();
        payFilter.addAction("namibox.booksdk.action.PAY_SUCCESS");
        registerReceiver(payReceiver, payFilter);
        // messageCallback is a field initializer, so it is already assigned when onCreate runs
        // even though it is declared further down.
        handler = new Handler(this.messageCallback);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // This must balance the registerReceiver call in onCreate, because unregistering a
        // receiver that was never registered throws IllegalArgumentException.
        unregisterReceiver(payReceiver);
        if (cacheHelper != null) {
            // The play thread is stopped before release, and the field is nulled so the null check
            // skips a repeated cleanup.
            cacheHelper.stopPlayThread();
            cacheHelper.release();
            cacheHelper = null;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onState(int state) {

    }

    @Override
    public void onError(String msg) {
        LogManager.info("RJAbsActivity", "playError: " + msg);
        showToast(msg);
    }

    @Override
    public void onProgress(int currentPos, int totalDuration) {
        // Converts milliseconds to seconds in double arithmetic so the fraction is kept, e.g.
        // currentPos 2500 gives 2.5f; totalDuration is not used.
        currentSeconds = (float) (currentPos * 1.0 / 1000);
    }

    @Override
    public void onFocusChanged(boolean gotFocus) {

    }

    @Override
    public void onPlayComplete() {
        LogManager.info("RJAbsActivity", "playComplete");
    }

    @Override
    public void onDownloadProgress(int progress) {

    }


    public interface ProgressListener {

        void onProgress(int pct);

    }


    /**
     * Message 0 passes arg1 to progressListener; with no listener, case 0 falls through to the
     * break of cases 1 and 2. Codes 0, 1 and 2 return true, and any other code returns false so
     * the Handler's own handleMessage runs.
     */
    private Handler.Callback messageCallback = new Handler.Callback() {
        public boolean handleMessage(Message message) {
            switch (message.what) {
                case 0:
                    int i = message.arg1;
                    if (RJAbsWebViewActivity.this.progressListener != null) {
                        RJAbsWebViewActivity.this.progressListener.onProgress(i);
                        break;
                    }
                case 2:
                case 1:
                    break;
                default:
                    return false;
            }
            return true;
        }
    };
}
