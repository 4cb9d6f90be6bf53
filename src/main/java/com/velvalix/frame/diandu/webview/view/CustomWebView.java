/*
 * A WebView that reports each scroll change to one optional listener and offers a shortcut for
 * setting the cache mode. onScrollChanged forwards the new and old offsets to the registered
 * OnScrollChangedCallback, which callers set or clear through the setter.
 */
package com.velvalix.frame.diandu.webview.view;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebSettings;
import android.webkit.WebView;

public class CustomWebView extends WebView {

    public CustomWebView(Context context) {
        super(context);

    }

    public CustomWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomWebView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Stays null until setOnScrollChangedCallback is called. Until then, scroll events are dropped
     * rather than queued.
     */
    private OnScrollChangedCallback mOnScrollChangedCallback;


    public OnScrollChangedCallback getOnScrollChangedCallback() {
        return mOnScrollChangedCallback;
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        // The super call runs first, so the listener sees offsets the view has already applied. l
        // and t are the new horizontal and vertical offsets, and oldl and oldt are the previous
        // ones.
        if (mOnScrollChangedCallback != null) mOnScrollChangedCallback.onScroll(l, t,oldl,oldt);
    }

    public void setCacheMode(int cacheMode) {
        WebSettings webSettings = getSettings();
        // Skips the change when getSettings returns no settings object.
        if(webSettings != null) {
        webSettings.setCacheMode(cacheMode);
        }

    }

    /**
     * Implement in the activity/fragment/view that you want to listen to the webview
     */
    public static interface OnScrollChangedCallback {
        public void onScroll(int l, int t ,int oldl, int oldt);
    }

    /**
     * Replaces any earlier listener; passing null stops further callbacks.
     */
    public void setOnScrollChangedCallback(final OnScrollChangedCallback onScrollChangedCallback) {
        mOnScrollChangedCallback = onScrollChangedCallback;
    }
}
