package com.velvalix.frame.pepbook;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.velvalix.frame.download.DownloadManger;
import com.velvalix.frame.download.callback.RealUrlGeter;
import com.velvalix.frame.pepbook.download.DownloadInfo;
import com.velvalix.frame.pepbook.download.ITask;
import com.velvalix.frame.pepbook.download.SingleTask;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The download entry: holds the application context and the running download tasks by id. A task stays here
 * while it downloads, is paused or unzips, and is removed once it is unzipped or cancelled.
 */
public class AppHolder {

    /**
     * Created eagerly; there is only this one instance.
     */
    private static final AppHolder instance = new AppHolder();

    /**
     * A concurrent map, so lookups and removals need no extra locking while other threads change
     * it.
     */
    private final Map<String, ITask> tasks = new ConcurrentHashMap<>();
    private Context context;

    private AppHolder() {
    }

    public static AppHolder getInstance() {
        return instance;
    }

    /**
     * Sets up the download engine; urlGet may be null.
     */
    public void init(Context context, RealUrlGeter urlGet) {
        // Only the application context is kept, so a passed-in Activity is not held by this
        // singleton.
        this.context = context.getApplicationContext();
        DownloadManger.getInstance(this.context).setUrlGet(urlGet);
    }

    public Context getContext() {
        return context;
    }

    /**
     * Downloads url into PathConfig's download path under the url's file name (the id when the url
     * has none); a .zip is unzipped there afterwards.
     */
    public void download(String id, String url, DownloadEventListener listener) {
        String name = Uri.parse(url).getLastPathSegment();
        if (TextUtils.isEmpty(name)) {
            name = id;
        }
        SingleTask task = new SingleTask(new DownloadInfo(id, url, name, null), listener);
        // Stored before start so pause and cancel can reach the task as soon as it runs; a
        // repeated id replaces the earlier entry.
        tasks.put(id, task);
        task.start();
    }

    /**
     * Returns false when there is no task for the id or nothing is left to continue.
     */
    public boolean resume(String id) {
        ITask task = tasks.get(id);
        return task != null && task.resume();
    }

    public void pause(String id) {
        ITask task = tasks.get(id);
        if (task != null) {
            task.pause();
        }
    }

    public void cancel(String id) {
        // Removed before cancelling, so the id no longer resolves once cancelling begins.
        ITask task = tasks.remove(id);
        if (task != null) {
            task.cancel();
        }
    }

    public void removeTask(String id) {
        // Only forgets the task; the task itself is not stopped here.
        tasks.remove(id);
    }
}
