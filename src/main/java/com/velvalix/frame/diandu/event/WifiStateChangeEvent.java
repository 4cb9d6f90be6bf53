/*
 * Carries either a connection flag or an int state, depending on which constructor is used. The
 * other field keeps its default (false or 0) unless its setter is called.
 */
package com.velvalix.frame.diandu.event;

/**
 * WIFI发生变化的时候Event
 */
public class WifiStateChangeEvent {
    private boolean isConnected;
    private int state;


    public WifiStateChangeEvent(boolean isConnect) {
        this.isConnected=isConnect;


    }
    public WifiStateChangeEvent(int state) {
        this.state=state;


    }

    public boolean isConnected() {
        return isConnected;
    }

    public void setConnected(boolean connected) {
        isConnected = connected;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }
}
