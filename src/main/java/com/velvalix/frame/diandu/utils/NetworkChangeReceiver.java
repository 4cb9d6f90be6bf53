/*
 * Broadcast receiver that logs each Wi-Fi or network intent and posts a WifiStateChangeEvent on
 * the default EventBus when the carried NetworkInfo moves between connected and disconnected. The
 * connected field remembers the last state this instance saw, so a repeat of the same state posts
 * nothing. The Wi-Fi enable-state switch only logs.
 */
package com.velvalix.frame.diandu.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;

import com.velvalix.frame.diandu.event.WifiStateChangeEvent;
import com.velvalix.frame.log.LogManager;

import org.greenrobot.eventbus.EventBus;

/**
 * 网络切换事件的监听
 */

public class NetworkChangeReceiver extends BroadcastReceiver {

    private String bundleToString(Bundle bundle) {
        StringBuilder out = new StringBuilder();

        for (String key : bundle.keySet()) {
            if (key.equals(WifiManager.EXTRA_WIFI_STATE)) {
                // The Wi-Fi state extra is read as an int so it prints as a number; other values
                // print through their string form.
                out.append("\nkey:" + key + ", value:" + bundle.getInt(key));
            } else {
                out.append("\nkey:" + key + ", value:" + bundle.get(key));
            }
        }
        return out.toString();
    }

    private WifiStateChangeEvent stateEvent;
    private boolean connected;

    @Override
    public void onReceive(Context context, Intent intent) {

        String action = intent.getAction();
        Bundle bundle = intent.getExtras();
        LogManager.info("NetworkChangedReceiver", "actioin:" + action);
        LogManager.info("NetworkChangedReceiver", "==>" + bundleToString(bundle));
        // A fresh event is built for each broadcast, so a posted event is not changed by a later
        // broadcast.
        stateEvent = new WifiStateChangeEvent(false);
        stateEvent.setState(10);
        if (WifiManager.WIFI_STATE_CHANGED_ACTION.equals(action)) {
            int wifiState = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, -1);
            LogManager.info("WIFI状态", "wifiState:" + wifiState);
            switch (wifiState) {
                case WifiManager.WIFI_STATE_DISABLED:
                    LogManager.info("WIFI状态", "wifiState:WIFI_STATE_DISABLED");
                    break;
                case WifiManager.WIFI_STATE_DISABLING:
                    LogManager.info("WIFI状态", "wifiState:WIFI_STATE_DISABLING");
                    break;
                case WifiManager.WIFI_STATE_ENABLED:
                    LogManager.info("WIFI状态", "wifiState:WIFI_STATE_ENABLED");
                    break;
                case WifiManager.WIFI_STATE_ENABLING:
                    LogManager.info("WIFI状态", "wifiState:WIFI_STATE_ENABLING");
                    break;
                case WifiManager.WIFI_STATE_UNKNOWN:
                    LogManager.info("WIFI状态", "wifiState:WIFI_STATE_UNKNOWN");
                    break;
            }
        }
        NetworkInfo info = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
        if (info == null) {
            // Intents without a NetworkInfo extra stop here after logging and leave the connected
            // flag unchanged.
            return;
        }
        if (info.getState().equals(NetworkInfo.State.DISCONNECTED)) {
            // Because connected starts false, the first DISCONNECTED seen posts nothing while the
            // first CONNECTED posts; states other than these two change nothing.
            if (connected) {
                stateEvent.setConnected(false);
                EventBus.getDefault().post(stateEvent);
            }
            connected = false;
            String wifiName = "wifi断开";
            LogManager.info("NetworkChangedReceiver", wifiName);
        } else if (info.getState().equals(NetworkInfo.State.CONNECTED)) {
            if (!connected) {
                stateEvent.setConnected(true);
                EventBus.getDefault().post(stateEvent);
            }
            connected = true;
            String wifiName = "连接到wifi ";
            LogManager.info("NetworkChangedReceiver", wifiName);
        }
    }
}
