/*
 * Opens a textbook in PRViewActivity and builds its page-thumbnail list. When AppConfig.needLoadSo
 * is set, the launch waits for PRSoManager to load native libraries. Its listener posts each
 * progress or result as a Message to ActivityHandler, which forwards progress to the caller's
 * listener and launches the reader on success. The book, start page and first-open flag are kept
 * in fields between openBook and that message, and each openBook call overwrites them.
 * getBookCatalog turns page counts into thumbnail entries for cover and body pages under the
 * book's local image directory.
 */
package com.velvalix.frame.diandu;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.velvalix.frame.file.StringUtils2;
import com.velvalix.frame.diandu.activity.PRViewActivity;
import com.velvalix.frame.diandu.bean.BookList;
import com.velvalix.frame.diandu.bean.ThumbnailBean;
import com.velvalix.frame.diandu.config.AppConfig;
import com.velvalix.frame.diandu.config.PRStateCode;
import com.velvalix.frame.diandu.listener.PRSoLoadListener;
import com.velvalix.frame.diandu.utils.PrefsUtils;
import com.velvalix.frame.diandu.utils.ResourcePathUtils;
import com.velvalix.frame.diandu.view.ToastUtils;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class PRViewManager {

    private static PRViewManager instance;

    private PRSoLoadListener listener;
    private ActivityHandler handler;
    private BookList.TextbooksBean textbook;
    private int startPage;
    private boolean fromStart;
    private Activity activity;

    public static PRViewManager getInstance() {
        if (instance == null) {
            synchronized (PRViewManager.class) {
                if (instance == null) {
                    instance = new PRViewManager();
                }
            }
        }
        return instance;
    }


    public void openBook(Activity activity, BookList.TextbooksBean book, boolean isFirst) {
        if (null == book || StringUtils2.isEmpty(book.book_id)) {
            ToastUtils.makeToast(activity, "打开失败", Toast.LENGTH_SHORT).show();
            return;
        }
        // A first open starts at page 0; otherwise the last read position saved for this book id
        // is used.
        int startPage = 0;
        if (!isFirst) {
            startPage = PrefsUtils.getLastReadPosition(activity, book.book_id);
        }
        openBook(activity, book, isFirst, startPage);
    }

    public void openBook(final Activity activity, final BookList.TextbooksBean book, boolean isFirst, int page) {

        if (null == book || StringUtils2.isEmpty(book.book_id)) {
            ToastUtils.makeToast(activity, "打开失败", Toast.LENGTH_SHORT).show();
            return;
        }

        // isFirst takes priority over page, so a first open always starts at 0.
        int startPage = isFirst ? 0 : page;

        // The handler is created once, on the first call, bound to the first activity and to the
        // calling thread's looper; later calls reuse it.
        if (handler == null) {
            handler = new ActivityHandler(activity);
        }

        // The handler reads these fields when the load finishes, so a second openBook before then
        // changes which book and page are opened.
        this.activity = activity;
        this.textbook = book;
        this.fromStart = isFirst;
        this.startPage = startPage;

        if (AppConfig.needLoadSo) {
            PRSoManager.getInstance().loadSo(activity, new PRSoLoadListener() {
                @Override
                public void onDownloadEvent(int code, int progress) {
                    Message msg = Message.obtain();
                    msg.what = code;
                    msg.arg1 = progress;
                    // Posting through the handler moves the loader's callbacks onto the handler's
                    // thread before the caller's listener or the activity launch runs.
                    handler.sendMessage(msg);
                }

                @Override
                public void onError(int code, String message) {
                    Message msg = Message.obtain();
                    msg.what = code;
                    handler.sendMessage(msg);
                }
            });
        } else {
            // Without native loading the reader opens at once; the third argument is true when
            // this is not a first open.
            PRViewActivity.launch(this.activity, this.textbook, !this.fromStart, this.startPage);
        }

    }

    public void openBook(final Activity activity, final BookList.TextbooksBean book, boolean isFirst, PRSoLoadListener listener) {
        // The listener stays in the field after this call, so later openBook calls without a
        // listener still report to it.
        this.listener = listener;
        openBook(activity, book, isFirst);
    }

    public void openBook(final Activity activity, final BookList.TextbooksBean book, boolean isFirst, int page, PRSoLoadListener listener) {
        this.listener = listener;
        openBook(activity, book, isFirst, page);
    }

    public void changePlayingType(int needSingleSentencePlay) {
    }

    public void needRereadOfSingleSentence(boolean needRead) {
    }

    public void needShowHotspots(boolean needHotspots) {
    }

    public void needShowCatalogView(boolean isCatalogView) {
    }

    public void needShowTranslateOnReading(boolean needTranslate) {
    }

    public void setPlayingRate(float value) {
    }


    /**
     * 处理 so 加载进度并打开点读界面
     */
    private class ActivityHandler extends Handler {
        private WeakReference<Activity> mActivity;

        public ActivityHandler(Activity activity) {
            mActivity = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                // Success reports progress 100 before launching with the stored book, so listeners
                // see completion first.
                case PRStateCode.STATE_SO_SUCCESS:
                    if (listener != null) {
                        listener.onDownloadEvent(msg.what, 100);
                    }
                    //打开点读界面
                    PRViewActivity.launch(activity, textbook, !fromStart, startPage);
                    EventBus.getDefault().unregister(this);
                    break;
                case PRStateCode.STATE_SO_ERROR:
                    EventBus.getDefault().unregister(this);
                    if (listener != null) {
                        // The message passed on is always empty; only the code is kept.
                        listener.onError(msg.what, "");
                    }
                    break;
                default:
                    // Any other code is treated as progress with arg1. An onError code other than
                    // STATE_SO_ERROR arrives here with progress 0, since onError leaves arg1
                    // unset.
                    if (listener != null) {
                        listener.onDownloadEvent(msg.what, msg.arg1);
                    }
                    break;
            }
        }
    }

    public static List<ThumbnailBean> getBookCatalog(int totalPages, int bookPageCoverCount, String titlePrefix, int bookPageIndex) {
        ArrayList<ThumbnailBean> list = new ArrayList<>();
        // A book with zero total pages yields an empty list, whatever the cover count.
        if (totalPages != 0) {
            for (int i = 0; i < bookPageCoverCount; i++) {
                int index = bookPageIndex + i;
                String pictureUrl = "";
                // Cover images are named 1 plus the zero-padded index; for example, bookPageIndex
                // 0 and i 2 give "/1002.JPG". Indexes of 1000 or more give four digits.
                String cloudPictureUrl = "/1" + String.format("%03d", index) + ".JPG";
                File idx1File = new File(AppConfig.bookDir + ResourcePathUtils.getCloud10Path(AppConfig.bookId) + cloudPictureUrl);
                // pictureUrl is the full local path only when the file is already on disk, and
                // empty otherwise. The first ThumbnailBean argument is always the path relative to
                // bookDir.
                if (idx1File.exists()) {
                    pictureUrl = AppConfig.bookDir + ResourcePathUtils.getCloud10Path(AppConfig.bookId) + cloudPictureUrl;
                }
                // The first cover gets no label; the others are labelled titlePrefix followed
                // by i.
                if (i == 0) {
                    list.add(new ThumbnailBean(ResourcePathUtils.getCloud10Path(AppConfig.bookId) + cloudPictureUrl, pictureUrl, ""));
                } else {
                    list.add(new ThumbnailBean(ResourcePathUtils.getCloud10Path(AppConfig.bookId) + cloudPictureUrl, pictureUrl, titlePrefix + i));
                }
            }

            // Body pages are numbered from AppConfig.viewMode. For example, totalPages 10, 3
            // covers and viewMode 1 give seven entries, "/2001.JPG" to "/2007.JPG", labelled 1 to
            // 7. A cover count above totalPages gives no body entries.
            for (int i = 0; i < totalPages - bookPageCoverCount; i++) {
                int index = AppConfig.viewMode + i;
                String pictureUrl = "";
                String cloudPictureUrl = "/2" + String.format("%03d", index) + ".JPG";
                File idx2File = new File(AppConfig.bookDir + ResourcePathUtils.getCloud10Path(AppConfig.bookId) + cloudPictureUrl);
                if (idx2File.exists()) {
                    pictureUrl = AppConfig.bookDir + ResourcePathUtils.getCloud10Path(AppConfig.bookId) + cloudPictureUrl;
                }
                list.add(new ThumbnailBean(ResourcePathUtils.getCloud10Path(AppConfig.bookId) + cloudPictureUrl, pictureUrl, index + ""));

            }
        }
        return list;
    }
}
