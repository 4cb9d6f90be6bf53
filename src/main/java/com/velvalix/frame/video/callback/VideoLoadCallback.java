package com.velvalix.frame.video.callback;

/**
 * Result of VideoUrlLoader.load, delivered on the caller's thread.
 */
public interface VideoLoadCallback {

    /** url is the signed address the player opens. */
    void onSuccess(String url);

    /** The address could not be loaded; VideoUrlLoader, which only signs, does not call it. */
    void onFailure();

    /** The address is not one that can be signed; url is the address, msg says why. */
    void onParseFailure(String url, String msg);
}
