package com.velvalix.frame.pepbook;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.ViewGroup;

import com.velvalix.frame.diandu.PRSDKManager;
import com.velvalix.frame.pepbook.api.BookOpenListener;
import com.velvalix.frame.pepbook.api.ViewConfig;
import com.velvalix.frame.pepbook.bean.PepBook;
import com.velvalix.frame.pepbook.control.PepViewControl;

import okhttp3.OkHttpClient;

/**
 * Holds the reader of the open point-read screen. getReader, getController and getBookManager are
 * the same PepViewControl; it exists from the first init on (null before). Every init makes a new
 * one: close leaves a PepViewControl without its document listener and marked closed.
 */
public class HttpClientHolder {
    private static final HttpClientHolder instance = new HttpClientHolder();

    /**
     * init must run first: openBook and setBookOpenListener use this field without a null check.
     */
    private PepViewControl reader;

    private HttpClientHolder() {
    }

    public static HttpClientHolder getInstance() {
        return instance;
    }

    /**
     * Puts the reader view into viewGroup.
     */
    public void init(Activity activity, ViewGroup viewGroup, ViewConfig option) {
        // A new control on each init; the previous one is dropped, not closed, here.
        reader = new PepViewControl();
        reader.init(activity, viewGroup);
        reader.setViewConfig(option);
    }

    public void openBook(PepBook pepBook) {
        reader.openBook(pepBook);
    }

    public void setBookOpenListener(BookOpenListener listener) {
        reader.setLoadListener(listener);
    }

    /**
     * The SDK's shared OkHttp client.
     */
    public OkHttpClient getClient() {
        return PRSDKManager.getInstance().getOkHttpClient();
    }

    /**
     * Posts to the main thread.
     */
    public Handler getHandler() {
        // A new Handler on every call, all posting to the same main looper.
        return new Handler(Looper.getMainLooper());
    }

    public PepViewControl getReader() {
        return reader;
    }

    public PepViewControl getController() {
        return reader;
    }

    /**
     * Same object as getReader and getController.
     */
    public PepViewControl getBookManager() {
        return reader;
    }
}
