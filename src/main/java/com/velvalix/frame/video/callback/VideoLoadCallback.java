package com.velvalix.frame.video.callback;

/**
 * Result of VideoUrlLoader.load, delivered on the main thread.
 */
public interface VideoLoadCallback {

    /** url is the address the player can open. */
    void onSuccess(String url);

    /** The address could not be fetched (network error or an error reply). */
    void onFailure();

    /** The address was fetched but names no video; url is the address, msg says why. */
    void onParseFailure(String url, String msg);
}
