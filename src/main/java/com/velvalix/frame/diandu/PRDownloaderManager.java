/*
 * Manages textbook downloads as a singleton. A book is taken from the local database or fetched by
 * a BookItemRequest, then its download address is signed by a SignedUrlLoader and passed to
 * AppHolder's downloader. Each downloader callback is turned into a PRDownloadInfo posted on the
 * EventBus, and the download state is written to the DatabaseManager. The Context stored by init
 * is passed to SignedUrlLoader by download(bean) and download(String), so init must run before
 * them. Pause, resume, cancel, state queries and update checks go through the same database and
 * downloader.
 */
package com.velvalix.frame.diandu;

import android.content.Context;

import com.velvalix.frame.analytics.core.EventLogger;
import com.velvalix.frame.diandu.bean.BookList;
import com.velvalix.frame.diandu.bean.PRDownloadInfo;
import com.velvalix.frame.diandu.cache.DatabaseManager;
import com.velvalix.frame.diandu.config.AppConfig;
import com.velvalix.frame.diandu.net.BookItemRequest;
import com.velvalix.frame.diandu.net.SignedUrlLoader;
import com.velvalix.frame.diandu.utils.ResourcePathUtils;
import com.velvalix.frame.pepbook.AppHolder;
import com.velvalix.frame.pepbook.DownloadEventListener;
import com.velvalix.frame.log.LogManager;

import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class PRDownloaderManager {

    /**
     * Null until init is called. Both single-argument download overloads pass it on to
     * SignedUrlLoader.
     */
    private Context context;

    /**
     * 开始下载并监听下载事件
     *
     * @param bean 图书
     * @param url  签名后的下载地址
     */
    private void startDownload(final BookList.TextbooksBean bean, String url) {
        // The listener captures bean, so every posted event carries the full book and its book_id
        // rather than the id string the downloader passes back.
        AppHolder.getInstance().download(bean.book_id, url, new DownloadEventListener() {
            @Override
            public void onDownloadWait(String s) {

            }

            /**
             * 下载失败
             */
            @Override
            public void onDownloadError(String s, String error) {
                LogManager.info("PRDownloaderManager", "onError————————" + error);
                EventLogger.onEvent("dd100010", bean.book_id);
                // Failure posts status 5 with progress 0 and the downloader's error text. The
                // stored download state is not changed here.
                EventBus.getDefault().post(new PRDownloadInfo(bean.book_id, 0, 5, error, bean));
            }

            @Override
            public void onDownloadProgress(String s, float progress, String speed) {
                LogManager.info("PRDownloaderManager", "onProgerss____" + progress);
                // The float progress is cut to an int, so 42.9 becomes 42.
                EventBus.getDefault().post(new PRDownloadInfo(bean.book_id, (int) progress, 2, "下载中", bean));
            }

            @Override
            public void onDownloadStart(String s, long currentSize, long totalSize, float progress) {
                LogManager.info("PRDownloaderManager", "onStart");
                EventLogger.onEvent("dd100009", bean.book_id);
                // State 2 is saved at start so that getDownloadBookState reports the book as
                // downloading while the transfer runs.
                DatabaseManager.getInstance().saveDownloadState(bean.book_id, 2);//下载开始,更改数据库的下载状态
                EventBus.getDefault().post(new PRDownloadInfo(bean.book_id, 0, 6, "开始下载", bean));
            }


            /**
             * 下载完成
             * @param id
             */
            @Override
            public void onDownloadFinish(String id) {
                LogManager.info("PRDownloaderManager", "onFinish" + id);
                // Progress 100 is sent with status 2 because the file still has to be unzipped.
                // The final database state is written only in onUnzipFinish.
                EventBus.getDefault().post(new PRDownloadInfo(bean.book_id, 100, 2, "下载完成", bean));
            }


            /**
             * 下载 并解压完成
             * @param book_id
             */
            @Override
            public void onUnzipFinish(String book_id) {
                LogManager.info("PRDownloaderManager", "onZipSuccess");
                // This uses the id given by the callback and calls saveDownloadInfo, not
                // saveDownloadState as the other handlers do.
                DatabaseManager.getInstance().saveDownloadInfo(book_id, 4);//下载完成,更改数据库的下载状态
                EventBus.getDefault().post(new PRDownloadInfo(bean.book_id, 0, 4, "下载并解压完成", bean));
            }


            /**
             * 解压
             * @param id
             */
            @Override
            public void onUnzipStart(String id) {
                LogManager.info("PRDownloaderManager", "onUnzip");
                EventBus.getDefault().post(new PRDownloadInfo(bean.book_id, 0, 3, "解压", bean));
            }


            @Override
            public boolean canInterceptZip(String id, String zipPath, String targetDir) {
                LogManager.info("PRDownloaderManager", "canInterceptZip");
                return false;
            }
        });
    }

    private static PRDownloaderManager instance;

    private PRDownloaderManager() {
    }

    //单例模式
    public static PRDownloaderManager getInstance() {
        // The second null check inside the lock keeps two threads that both saw null from creating
        // two instances.
        if (instance == null) {
            synchronized (PRDownloaderManager.class) {
                if (instance == null) {
                    instance = new PRDownloaderManager();
                }
            }
        }
        return instance;
    }


    //初始化
    public void init(Context context) {
        // AppHolder is initialised here with a null second argument, so init must come before any
        // download, pause or resume call.
        this.context = context;
        AppHolder.getInstance().init(context, null);
    }


    //获取已经下载的图书id
    public List<String> getDownloadedBookIds() {
        return DatabaseManager.getInstance().getDownloadedBookIds();
    }

    //下载图书
    public void download(BookList.TextbooksBean bean) {
        download(context, AppConfig.channel, bean);
    }

    //下载图书
    public void download(String bookId) {
        // The local record is used when present. Only a missing record causes a network request
        // for the book.
        BookList.TextbooksBean book = DatabaseManager.getInstance().getBook(bookId);
        if (book != null) {
            download(context, AppConfig.channel, book);
        } else {

            new BookItemRequest(AppConfig.channel, bookId) {
                @Override
                public void onSuccess(BookList.TextbooksBean data) {
                    PRDownloaderManager.this.download(PRDownloaderManager.this.context, AppConfig.channel, data);
                }

                @Override
                public void onError(int code, String reason) {
                    //请求失败
                    EventBus.getDefault().post(new PRDownloadInfo(bookId, 5, "获取书籍报错"));
                }
            };
        }

    }


    //下载图书
    public void download(final Context context, String channel, final BookList.TextbooksBean bean) {
        // A null book is ignored and no event is posted.
        if (bean == null) {
            return;
        }
        // A status 6 event is posted before signing begins, so listeners see the start before the
        // URL is ready.
        EventBus.getDefault().post(new PRDownloadInfo(bean, 6));
        LogManager.info("PRDownloaderManager", "Download_url" + ResourcePathUtils.getDownloadUrl(bean));
        new SignedUrlLoader(context, channel, ResourcePathUtils.getDownloadUrl(bean)) {
            @Override
            public void onUrlReady(String url) {
                try {
                    LogManager.info("PRDownloaderManager", "获取下载地址成功" + url.toString());
                    PRDownloaderManager.this.startDownload(bean, url);//开始下载
                } catch (Exception e) {
                    EventBus.getDefault().post(new PRDownloadInfo(bean.getBook_id(), 5, "下载地址解析失败"));
                }
            }

            @Override
            public void onError(String downurl, String errorMsg) {
                EventBus.getDefault().post(new PRDownloadInfo(bean.getBook_id(), 5, "获取签名下载地址失败"));
                LogManager.info("PRDownloaderManager", "获取下载地址失败");
            }
        };
    }

    //继续下载
    public void continueDownloadOfBookID(String bookID) {
        DatabaseManager.getInstance().saveDownloadState(bookID, 2);//下载开始,更改数据库的下载状态
        // resume reports false when the downloader holds no task for this id. In that case the
        // full path runs again: the book is looked up, the URL is signed and a new download
        // starts. State 2 is saved first in either case.
        boolean added = AppHolder.getInstance().resume(bookID);//恢复已有的下载任务
        if (!added) {
            download(bookID);
        }
    }

    //暂停下载
    public void pauseDownloadOfBookID(String bookID) {
        EventLogger.onEvent("dd100010", bookID);
        // State 1 is saved and a status 1 event with a null book is posted before the downloader
        // is told to pause.
        DatabaseManager.getInstance().saveDownloadState(bookID, 1);//等待下载,下载中断，更改数据库的下载状态
        LogManager.info("PRDownloaderManager", "onWait");
        EventBus.getDefault().post(new PRDownloadInfo(bookID, 0, 1, "暂停下载", null));
        AppHolder.getInstance().pause(bookID);
    }

    //取消下载，包括已下载的
    public void cancleDownload(String bookID) {
        // The database record and the book folders are removed before the downloader task is
        // cancelled.
        deleteBook(bookID);
        AppHolder.getInstance().cancel(bookID);
    }


    //得到进度与下载状态
    public int getDownloadBookState(String book_id) {
        return DatabaseManager.getInstance().getDownloadState(book_id);
    }

    //检测是否已经下载
    public boolean isDownloaded(BookList.TextbooksBean book) {
        // A book counts as downloaded only when its PDF exists and the database has a record of
        // it. A missing PDF also deletes any stale record, so later lists no longer show the book.
        boolean pdfExists = ResourcePathUtils.isBookPdfExist(book);
        if (pdfExists)
            return DatabaseManager.getInstance().hasDownload(book.book_id);//判断该书是否下载
        else {
            DatabaseManager.getInstance().deleteDownload(book.book_id);
            return false;
        }
    }

    /**
     * 是否有更新
     *
     * @param bean 图书
     * @return 远程的修改时间或版本比本地新时返回true
     */

    public boolean hasUpdate(BookList.TextbooksBean bean) {
        // A stored or remote value that is null or not numeric makes parsing throw, and the method
        // then returns false. Example: local time 100 and version 2 against remote time 100 and
        // version 3 gives true, because only the version is newer.
        try {
            long lModifyTime = Long.parseLong(DatabaseManager.getInstance().getModifyTime(bean.book_id));
            int lVersion = Integer.parseInt(DatabaseManager.getInstance().getVersion(bean.book_id));

            long rModifyTime = Long.parseLong(bean.modify_time);
            int rVersion = Integer.parseInt(bean.getVersion());
            if (rModifyTime > lModifyTime || rVersion > lVersion) {//远程的修改时间或版本比本地新
                return true;
            }
        } catch (Exception e) {
            LogManager.info("PRDownloaderManager", "检测书本更新报错" + bean.book_id);
        }
        return false;
    }


    public boolean deleteBook(String book_id) {
        //删除数据库
        DatabaseManager.getInstance().deleteDownload(book_id);
        // Only the result of deleting the folders is returned. Whether the database deletion
        // succeeded is not reported.
        return ResourcePathUtils.deleteBookDirs(book_id);
    }

    //获取已经下载的书籍列表
    public List<BookList.TextbooksBean> getDownloadedBooks() {
        return DatabaseManager.getInstance().getDownloadedBooks();
    }

    //获取正在下载的书籍列表
    public List<BookList.TextbooksBean> getDownloadingBooks() {

        return DatabaseManager.getInstance().getDownloadingBooks();
    }

}
