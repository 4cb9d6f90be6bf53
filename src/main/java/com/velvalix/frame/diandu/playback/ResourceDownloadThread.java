/*
 * Downloads a page's missing resource files in the background and reports status as
 * ResourseDownloadEvent posts on the default EventBus. startDownload parses the JSON list, queues
 * each resource whose file is absent or invalid, and starts this thread if it is not running. run
 * then polls every 200 ms, posts a status and hands queued items to downloadFile in batches of up
 * to five. downloadFile's asynchronous OkHttp callbacks write each file and remove its id from
 * pendingResIds. The queue, the pending list and the active and fail counters are shared by the
 * caller, this loop and the callback threads.
 */
package com.velvalix.frame.diandu.playback;

import android.content.Context;

import com.google.gson.Gson;
import com.velvalix.frame.diandu.PRSDKManager;
import com.velvalix.frame.diandu.bean.AnnotInfo;
import com.velvalix.frame.diandu.bean.ResourseDownloadData;
import com.velvalix.frame.diandu.config.AppConfig;
import com.velvalix.frame.diandu.event.ResourseDownloadEvent;
import com.velvalix.frame.diandu.net.UrlBuilder;
import com.velvalix.frame.diandu.utils.NetworkUtils;
import com.velvalix.frame.diandu.utils.PRFileUtil;
import com.velvalix.frame.diandu.utils.PrefsUtils;
import com.velvalix.frame.diandu.utils.ResourcePathUtils;
import com.velvalix.frame.log.LogManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import okhttp3.CacheControl;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Request;
import okhttp3.Response;

import org.greenrobot.eventbus.EventBus;

/**
 *
 * 下载资源的线程
 */

public class ResourceDownloadThread<T> extends Thread {

    /**
     * Holds resource ids still unfinished; its size drives the progress count, and it is
     * synchronized because callback threads remove from it.
     */
    private List<String> pendingResIds;//记录等待下载的所有资源
    /**
     * Counts downloads in flight. run increments it before each dispatch, and a callback
     * decrements it once per call, whether the download failed or its response was handled.
     */
    private AtomicInteger activeCount;
    /**
     * The page that run and the download callbacks report; startDownload sets it only after making
     * its own first post.
     */
    private int currentPage;
    /**
     * Upper bound on activeCount; run starts only as many downloads as there are free slots under
     * it.
     */
    private int maxConcurrent = 5; // 最大并发数
    /**
     * Entries waiting for dispatch, always taken from index 0. It is synchronized because
     * startDownload clears it while run removes from it.
     */
    private List<ResourseDownloadData> downloadQueue;
    private Context context;
    /**
     * The queue size at the last startDownload, used as the denominator of the progress tip.
     */
    private int totalCount;
    /**
     * startDownload resets it to 0. Any failure makes it nonzero, and run then reports state 3
     * until the next startDownload.
     */
    private int failCount;
    //上次通知的状态,用于避免重复发送相同状态
    private int state;
    /**
     * Together with state and tip, holds the last posted values that notifyState compares against.
     * tip starts as an empty string so the first comparison has a non-null receiver.
     */
    private int pageNum;
    private String tip = "";

    public ResourceDownloadThread(Context context) {
        this.context = context;
        pendingResIds = Collections.synchronizedList(new ArrayList<String>());
        activeCount = new AtomicInteger();
        downloadQueue = Collections.synchronizedList(new ArrayList<ResourseDownloadData>());

    }

    /**
     * Posts a ResourseDownloadEvent and records it as the last post. When isNow is false, the post
     * is dropped if page, state and tip all equal the last one, so run's 200 ms loop sends each
     * status only once. tip must not be null, because a stored null would make the next equals
     * call throw.
     */
    private void notifyState(int pageNum, int state, String tip, boolean isNow) {
        if (!isNow) {
            if (this.pageNum == pageNum && this.state == state && this.tip.equals(tip)) {
                return;
            }
        }
        this.state = state;
        this.pageNum = pageNum;
        this.tip = tip;
        LogManager.info("LoadThread", "pageNum:" + pageNum + "_state:" + state + "_" + "tip:" + tip);
        EventBus.getDefault().post(new ResourseDownloadEvent(pageNum, state, tip));
    }

    private void downloadFile(final ResourseDownloadData resData) {

        final String relativePath = resData.getDownloadUrl();
        LogManager.debug("LoadThread", "下载_" + relativePath);
        // The target is the resource root plus the relative path, the same location startDownload
        // checks for an existing valid file.
        final File toPath = new File(ResourcePathUtils.getRootDir() + relativePath);

        // Appends AppConfig.modifyTime as a query string to the base URL plus the relative path.
        String rawUrl = UrlBuilder.getTestBaseUrl() + relativePath
                + "?" + AppConfig.modifyTime;

        // Bytes go to a sibling file ending in _tmp and are renamed onto the target only after the
        // copy finishes, so an interrupted download never leaves a partial file at the path
        // startDownload tests.
        final File tmpPath = new File(toPath.getAbsolutePath() + "_tmp");

        // FORCE_NETWORK bypasses OkHttp's cache. The URL is signed with the channel and the
        // current valid token, then passed through PRFileUtil.encodeString.
        Request request = new Request.Builder()
                .cacheControl(CacheControl.FORCE_NETWORK)
                .url(PRFileUtil.encodeString
                        (UrlBuilder.getUrlSignatureUrl
                                (AppConfig.getChannel(),
                                        PrefsUtils.getValidToken(context, AppConfig.channel),
                                        rawUrl, "0")))
                .build();
        // enqueue returns at once; the callbacks run on OkHttp's threads, not on this one.
        PRSDKManager.getInstance().getOkHttpClient().newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                LogManager.info("LoadThread", "下载失败");
                // Frees the slot and posts state 3 immediately, bypassing deduplication. The
                // failed item is not requeued, and its id stays in pendingResIds.
                activeCount.getAndDecrement();
                notifyState(currentPage, 3, "", true);
                failCount++;

            }

            @Override
            public void onResponse(Call call, Response response) {
                try {
                    LogManager.info("LoadThread", "连接成功");
                    if (response.isSuccessful()) {
                        InputStream iStream = response.body().byteStream();
                        FileOutputStream out = new FileOutputStream(tmpPath);
                        byte[] buffer = new byte[10240];
                        int len;
                        long total = response.body().contentLength();
                        long current = 0;
                        int lastProgress = -1;
                        // Copies the body in 10 KB chunks until read stops returning bytes.
                        while ((len = iStream.read(buffer)) > 0) {
                            out.write(buffer, 0, len);
                            current += len;
                            int progress = (int) (current * 100 / total);
                            if (lastProgress != progress) {
                                lastProgress = progress;
                            }
                        }
                        out.close();
                        // Removes any existing target before the rename, since File.renameTo can
                        // fail when the destination already exists.
                        if (toPath.exists()) {
                            toPath.delete();
                        }

                        tmpPath.renameTo(toPath);
                        iStream.close();

                        try {
                            // Removes this resource's id so run's progress count advances. If the
                            // id is gone, for example after a new startDownload cleared the list,
                            // indexOf returns -1 and remove throws, and the inner catch absorbs
                            // that.
                            synchronized (pendingResIds) {
                                int i = pendingResIds.indexOf(resData.getAnnotInfo().getResid());
                                pendingResIds.remove(i);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        LogManager.debug("LoadThread", toString() + "--完成" + relativePath);
                    } else {
                        // A status outside the 2xx range counts as a failure and posts state 3
                        // right away.
                        failCount++;
                        notifyState(currentPage, 3, "", true);
                    }
                    if (response.body() != null) {
                        response.body().close();
                    }
                } catch (Exception e) {
                    // Any error while reading or writing counts as one failure and posts state 3
                    // immediately.
                    LogManager.info("LoadThread", "下载失败");
                    e.printStackTrace();
                    failCount++;
                    notifyState(currentPage, 3, "", true);

                }
                // Runs after the success branch, the error branch and the catch alike, so each
                // response releases exactly one slot.
                activeCount.getAndDecrement();

            }
        });

    }

    /**
     * Replaces whatever was queued before with the resources of pageNum. Each element of imags is
     * a JSON string parsed into AnnotInfo. The method is synchronized so two callers cannot
     * interleave their clear and refill steps.
     */
    public synchronized void startDownload(int pageNum, List<String> imags) {
        try {
            // A null or empty list posts state 4 and leaves the queue, the counters and the thread
            // untouched.
            if (imags == null || imags.size() == 0) {
                //没任何资源无需要下载
                notifyState(pageNum, 4, "", true);
                return;
            }

            LogManager.debug("LoadThread", "删除前" + downloadQueue.size() + "___" + imags.size());
            downloadQueue.clear();
            pendingResIds.clear();

            // Walks the list backwards while inserting at index 0, so the queue keeps the original
            // order. For [a, b, c], c is added first, then b before it, then a, giving [a, b, c].
            for (int i = imags.size() - 1; i >= 0; i--) {
                String json = imags.get(i);
                Gson gson = new Gson();
                AnnotInfo imagsBean = gson.fromJson(json, AnnotInfo.class);
                String relativePath = imagsBean.getResOnPath();

                File toPath = new File(ResourcePathUtils.getRootDir() + relativePath);

                // Skips files that already exist unless NetworkUtils reports them invalid; only
                // the rest are queued and counted as pending.
                if (toPath.exists() && !NetworkUtils.isInvalidFile(toPath)) {
                    LogManager.debug("LoadThread", "不用下载" + relativePath);
                    continue;
                } else {
                    LogManager.debug("LoadThread", "添加_" + relativePath);
                    // Creates the parent folders now so the callback can open the temporary file
                    // inside them.
                    File parentFile = toPath.getParentFile();
                    if (!parentFile.exists()) {
                        parentFile.mkdirs();
                    }

                    ResourseDownloadData resourseDownloadData = new ResourseDownloadData();
                    resourseDownloadData.setAnnotInfo(imagsBean);
                    resourseDownloadData.setDownloadUrl(relativePath);
                    resourseDownloadData.setPageNum(pageNum);
                    downloadQueue.add(0, resourseDownloadData);
                    pendingResIds.add(imagsBean.getResid());
                }
            }


            // Posts state 0 when something must be downloaded, or state 2 when every listed file
            // was already present.
            if (pendingResIds.size() != 0) {
                notifyState(pageNum, 0, "", true);
            } else {
                //去重后，若无需下载任何资源
                notifyState(pageNum, 2, "", true);
            }
            currentPage = pageNum;

            failCount = 0;

            // Counters reset after the queue is rebuilt, so the progress tip restarts; with 10
            // items queued, totalCount is 10 and the tip begins at [0/10].
            totalCount = downloadQueue.size();
            LogManager.debug("LoadThread", "删除后" + downloadQueue.size());
            // Starts the thread only while it is not alive; later calls just refill the shared
            // queue that the running loop already polls.
            if (!this.isAlive()) {
                this.start();
            }
        } catch (Exception e) {
            // Any error here, such as malformed JSON, posts state 3.
            notifyState(pageNum, 3, "", true);
        }


    }


    @Override
    public void run() {
        // Loops for the whole life of the thread. An interrupt posts state 3, and the loop keeps
        // going.
        while (true) {
            try {
                // Failure takes priority over progress: once failCount is nonzero, state 3 is
                // reported even while downloads remain.
                if (failCount != 0) {
                    //出错误无法执行下载重刷页面
                    notifyState(currentPage, 3, "", false);

                } else if (pendingResIds!=null&&pendingResIds.size()!=0) {
                    // The tip shows done/total, with done clamped at 0. For example, totalCount 10
                    // with 4 ids pending gives [6/10].
                    notifyState(currentPage, 1, "正在下载资源[" + ((totalCount - pendingResIds.size()) < 0 ? 0 : (totalCount - pendingResIds.size())) + "/" + totalCount + "]...", false);
                }else {
                    notifyState(currentPage, 2, "", false);
                }

                if (downloadQueue != null && downloadQueue.size() != 0) {
                    // Free slots: with 5 allowed and 3 active, up to 2 items are dispatched this
                    // round.
                    int temp = maxConcurrent - activeCount.get();
                    if (temp > 0) {
                        // Holds the list's own lock across the loop, so startDownload's clear
                        // cannot run between the size check and remove(0).
                        synchronized (downloadQueue) {
                            for (int i = 0; i < temp; i++) {
                                if (downloadQueue != null && downloadQueue.size() != 0 && downloadQueue.get(0) != null) {
                                    // Incremented before dispatch so the slot counts as taken even
                                    // before any callback runs.
                                    activeCount.getAndIncrement();
                                    downloadFile(downloadQueue.remove(0));
                                }

                            }
                        }
                    }
                }
                // Sleeps 200 ms per round, which sets how often the status is posted and free
                // slots are refilled.
                Thread.sleep(200);
            } catch (InterruptedException e) {
                e.printStackTrace();
                notifyState(currentPage, 3, "", true);
            }

        }

    }
}
