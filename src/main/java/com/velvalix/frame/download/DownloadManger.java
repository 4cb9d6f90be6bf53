/*
 * Process-wide download coordinator on top of okdownload: the constructor installs a global
 * OkDownload setup and getInstance shares one object. Every start path ends in execute, which
 * stores data and callback under the data's id, enqueues a DownloadTask wrapped by a
 * CallbackBridge, and records task, bridge and okdownload task id under the same key. pause,
 * cancel, delete and destroy clear different subsets of those maps, and resume and start(id)
 * rebuild a task from what remains.
 */
package com.velvalix.frame.download;

import android.content.Context;
import android.os.Looper;
import android.text.TextUtils;

import com.liulishuo.okdownload.DownloadTask;
import com.liulishuo.okdownload.OkDownload;
import com.liulishuo.okdownload.StatusUtil;
import com.liulishuo.okdownload.core.connection.DownloadOkHttp3Connection;
import com.liulishuo.okdownload.core.dispatcher.DownloadDispatcher;
import com.velvalix.frame.download.callback.CallbackBridge;
import com.velvalix.frame.download.callback.DownloadCallback;
import com.velvalix.frame.download.callback.RealUrlGeter;
import com.velvalix.frame.download.data.DownloadData;
import com.velvalix.frame.download.download.PCallBackDispach;
import com.velvalix.frame.download.download.PDownloadStore;
import com.velvalix.frame.download.download.PDownloadStrategy;
import com.velvalix.frame.download.download.PMonit;
import com.velvalix.frame.download.download.POutStreamFactory;
import com.velvalix.frame.download.download.PProcessFileStrategy;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Protocol;

public class DownloadManger {

    public final static int HTTP_MODEL = 0;
    public final static int ALIYUN_MODEL = 1;
    public final static int FTP_MODEL = 2;
    public final static int HTTP_302_MODEL = 3;
    public static String TAG = "PepDownload";
    /**
     * Volatile for the double-checked locking in getInstance, so a thread outside the lock sees a
     * fully built object.
     */
    private static volatile DownloadManger downloadManager;
    private static boolean isHttpCache;
    /**
     * These five maps share one key, the DownloadData id (or its URL when the id is empty);
     * execute fills all five, destroy and innerCancel empty all five.
     */
    private Map<String, DownloadData> downloadDataMap = new HashMap<>();
    private Map<String, DownloadCallback> callbackMap = new HashMap<>();
    private Map<String, DownloadTask> fileTaskMap = new HashMap<>();
    private Map<String, CallbackBridge> callBackBridges = new HashMap<>();
    /**
     * Okdownload's own integer task id, which is also the key of the task's breakpoint record.
     */
    private Map<String, Integer> ids = new HashMap<>();
    private Context context;
    private OkHttpClient client;
    private DownloadData downloadData;
    private Looper looper;
    private RealUrlGeter urlGet;
    private DownloadManger(Context context) {
        this.context = context.getApplicationContext();
        initOkDownload(context);
    }

    private void execute(DownloadData data, DownloadCallback callback) {
        // Falling back to the URL as key means two id-less downloads of one URL overwrite each
        // other's entries in every map.
        if (TextUtils.isEmpty(data.getId()))//确保有唯一id
            data.setId(data.getUrl());
        downloadDataMap.put(data.getId(), data);//缓存数据 id作为key
        callbackMap.put(data.getId(), callback);//缓存回调

        // setPassIfAlreadyCompleted(false) makes okdownload fetch again instead of skipping a file
        // it already finished.
        final DownloadTask task = new DownloadTask.Builder(data.getUrl(), data.getPath(), data.getName())
                .setAutoCallbackToUIThread(data.isMain()) //是否在主线程回调
                .setMinIntervalMillisCallbackProcess(500)//进度回调的最小间隔500ms
                .setPassIfAlreadyCompleted(false)
                .build();
        final int id = task.getId();
        // 把我们的监听包装起来
        final CallbackBridge bridge = new CallbackBridge(data, callback);
        // enqueue returns at once; the bridge then receives events on okdownload's threads, or on
        // the main thread when data.isMain() is true.
        task.enqueue(bridge);
        callBackBridges.put(data.getId(), bridge);
        fileTaskMap.put(data.getId(), task);
        ids.put(data.getId(), id);
    }

    /**
     * The context argument matters only on the first call; later calls ignore it.
     */
    public static DownloadManger getInstance(Context context) {
        if (downloadManager == null) {
            synchronized (DownloadManger.class) {
                if (downloadManager == null) {
                    downloadManager = new DownloadManger(context);
                }
            }
        }
        return downloadManager;
    }

    /**
     * Builds the global OkDownload instance with an OkHttp-backed connection factory (30 s connect
     * and read timeouts, HTTP/1.1 only) and PDownloadStrategy.
     */
    private void initOkDownload(Context context) {
        OkDownload.Builder builder = new OkDownload.Builder(context);
        DownloadOkHttp3Connection.Factory pFactory = new DownloadOkHttp3Connection.Factory();
        OkHttpClient.Builder builder1 = new OkHttpClient.Builder();
        builder1.connectTimeout(30, TimeUnit.SECONDS);
        builder1.readTimeout(30, TimeUnit.SECONDS);
        List<Protocol> protocols;
        protocols = Collections.singletonList(Protocol.HTTP_1_1);
        builder1.protocols(protocols);
        pFactory.setBuilder(builder1);
        builder.downloadStrategy(new PDownloadStrategy());
        builder.connectionFactory(pFactory);
        OkDownload.setSingletonInstance(builder.build());
    }

    public static boolean isHttpCache() {
        return isHttpCache;
    }

    /**
     * PENDING and RUNNING count as running; every other status, and any exception thrown while
     * looking it up, yields false.
     */
    private boolean isRuning(DownloadTask task) {
        boolean runing = false;
        try {
            StatusUtil.Status status = StatusUtil.getStatus(task);
            if (status == StatusUtil.Status.PENDING || status == StatusUtil.Status.RUNNING) {
                runing = true;
            }
        } catch (Exception e) {
        }
        return runing;
    }

    public static void setHttpCache(boolean httpCache) {
        isHttpCache = httpCache;
    }

    private void startTask() {

    }

    /**
     * Unlike pause, this discards the breakpoint record and all stored data, so the download
     * cannot be resumed by id.
     */
    public void cancel(String id) {
        innerCancel(id, false);
    }

    /**
     * Stops every task in okdownload's dispatcher but leaves all maps filled.
     */
    public void cancleAll() {
        OkDownload.with().downloadDispatcher().cancelAll();
    }

    /**
     * Swaps the global OkDownload instance for one built from custom components, with
     * MyConnectFactory's URL connections and 20 s timeouts in place of the constructor's OkHttp
     * factory.
     */
    public void config() {
        OkDownload.setSingletonInstance(new OkDownload.Builder(context)
                .downloadStore(new PDownloadStore())
                .callbackDispatcher(new PCallBackDispach())
                .downloadDispatcher(new DownloadDispatcher())
                .connectionFactory(new MyConnectFactory())
                .outputStreamFactory(new POutStreamFactory())
                .downloadStrategy(new PDownloadStrategy())
                .processFileStrategy(new PProcessFileStrategy())
                .monitor(new PMonit())
                .build());
    }

    /**
     * Drops the tracked task and its breakpoint record but keeps data and callback, so a later
     * start(id) downloads from the beginning.
     */
    public void delete(String id) {
        DownloadTask downloadTask = fileTaskMap.remove(id);
        if (downloadTask != null) {
            final int key = downloadTask.getId();
            OkDownload.with().breakpointStore().remove(key);
        }
    }

    /**
     * Only forgets the bookkeeping for id; the okdownload task is not cancelled and its breakpoint
     * record stays.
     */
    public void destroy(String id) {
        callbackMap.remove(id);
        downloadDataMap.remove(id);
        fileTaskMap.remove(id);
        ids.remove(id);
        callBackBridges.remove(id);
    }

    public void destroy(String... ids) {
        if (ids != null) {
            for (String id : ids) {
                destroy(id);
            }
        }
    }

    public List<DownloadData> getAllDbData() {
        downloadDataMap.values();
        return null;
    }

    public OkHttpClient getClient() {
        return client;
    }

    public DownloadData getCurrentData(String id) {
        return downloadDataMap.get(id);
    }

    public DownloadData getDbData(String id) {
        DownloadData downloadData = downloadDataMap.get(id);
        return downloadData != null ? downloadData : null;
    }

    public RealUrlGeter getUrlGet() {
        return urlGet;
    }

    public void init(String url, String path, String name, int childTaskCount) {
        downloadData = new DownloadData();
        downloadData.setUrl(url);
        downloadData.setPath(path);
        downloadData.setName(name);
    }

    public void innerCancel(String id, boolean isInnercall) {
        DownloadTask remove = fileTaskMap.remove(id);
        if (remove != null) {
            // The task is cancelled before its breakpoint is removed, and the bridge is then
            // flagged so further progress events are dropped.
            remove.cancel();
            final int key = remove.getId();
            OkDownload.with().breakpointStore().remove(key);
        }
        CallbackBridge remove1 = callBackBridges.remove(id);
        if (remove1 != null) {
            // The flag only gates progress; taskEnd is not checked against it, so the CANCELED end
            // still reaches the callback as onPause.
            remove1.cancel();
        }
        ids.remove(id);
        downloadDataMap.remove(id);
        callbackMap.remove(id);
    }

    public boolean isTaskRuning(String id) {
        DownloadTask downloadTask = fileTaskMap.get(id);
        if (downloadTask == null) return false;
        return isRuning(downloadTask);
    }

    /**
     * Cancels and untracks the task but keeps its breakpoint record, data and callback, so
     * resume(id) can enqueue a new task for the same file.
     */
    public void pause(String id) {
        DownloadTask task = fileTaskMap.get(id);
        if (task != null) {
            task.cancel();
            fileTaskMap.remove(id);
            CallbackBridge callbackBridge = callBackBridges.remove(id);
            if (callbackBridge != null) {
                callbackBridge.cancel();
            }
        }
    }

    /**
     * True without action while a tracked task is pending or running, false when no data is stored
     * for id, otherwise starts a new task with the stored callback.
     */
    public boolean resume(String id) {
        DownloadTask task = fileTaskMap.get(id);
        if (task != null && isRuning(task))
            return true;
        DownloadData downloadData = downloadDataMap.get(id);
        if (downloadData != null) {
            start(downloadData, callbackMap.get(id));
        } else {
            return false;
        }
        return true;
    }

    public void setClient(OkHttpClient client) {
        this.client = client;
    }

    public void setLooper(Looper looper) {
        this.looper = looper;
    }

    /**
     * Registers data and callback for a later start(id) or resume(id) without enqueuing; no URL
     * fallback applies, so data must already carry its id.
     */
    public void setOnDownloadCallback(DownloadData data, DownloadCallback callback) {
        downloadDataMap.put(data.getId(), data);
        callbackMap.put(data.getId(), callback);
    }

    public void setUrlGet(RealUrlGeter urlGet) {
        this.urlGet = urlGet;
    }

    public DownloadManger start(DownloadCallback callback) {
        execute(downloadData, callback);
        return downloadManager;
    }

    public DownloadManger start(DownloadData data, DownloadCallback callback) {
        execute(data, callback);
        return downloadManager;
    }

    public DownloadManger start(String id) {
        DownloadData downloadData = downloadDataMap.get(id);
        if (downloadData != null) {
            DownloadCallback downloadCallback = callbackMap.get(id);
            execute(downloadData, downloadCallback);
        }
        return downloadManager;
    }
}
