/*
 * Reads a PDF textbook through the shared reader held by HttpClientHolder, loads the annotations
 * of each visible page and plays their audio through a PlayThread. onCreate inflates the root
 * layout, registers with EventBus and creates the loading view and the resource download thread.
 * openBook then sets up the reader, opens the book from a downloaded file, a cached file or a
 * signed online URL, and installs listeners for book opening, page changes and taps. When a page
 * becomes visible, its annotations are loaded, and the ResourseDownloadEvent results pause or
 * resume playback. Drag and annotation events fill playData according to the static playMode, and
 * each finished play is added to tracks, which release() posts as one PlayTrackInfo.
 */
package com.velvalix.frame.diandu.activity;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.foxit.sdk.PDFException;
import com.foxit.sdk.pdf.annots.Annot;
import com.google.gson.Gson;
import com.velvalix.frame.analytics.core.EventLogger;
import com.velvalix.frame.log.LogManager;
import com.velvalix.frame.file.StringUtils2;
import com.velvalix.frame.diandu.R;
import com.velvalix.frame.diandu.bean.AnnotInfo;
import com.velvalix.frame.diandu.bean.BookList;
import com.velvalix.frame.diandu.bean.Catalog;
import com.velvalix.frame.diandu.bean.PlayData;
import com.velvalix.frame.diandu.bean.PlayMode;
import com.velvalix.frame.diandu.bean.PlayTrackInfo;
import com.velvalix.frame.diandu.bean.ResData;
import com.velvalix.frame.diandu.bean.TracksData;
import com.velvalix.frame.diandu.config.AppConfig;
import com.velvalix.frame.diandu.event.AnnotEvent;
import com.velvalix.frame.diandu.event.ResourseDownloadEvent;
import com.velvalix.frame.diandu.event.ShowBuyDialog;
import com.velvalix.frame.diandu.annot.screen.PdfImageModule;
import com.velvalix.frame.diandu.net.SignedUrlLoader;
import com.velvalix.frame.diandu.playback.PlayThread;
import com.velvalix.frame.diandu.playback.ResourceDownloadThread;
import com.velvalix.frame.diandu.listener.AnnotClickListener;
import com.velvalix.frame.diandu.utils.CatalogDataUtils;
import com.velvalix.frame.diandu.utils.NativeLibInstaller;
import com.velvalix.frame.diandu.utils.PrefsUtils;
import com.velvalix.frame.diandu.utils.ResourcePathUtils;
import com.velvalix.frame.diandu.view.ParentNoScrollView;
import com.velvalix.frame.diandu.view.LoadingStateView;
import com.velvalix.frame.diandu.view.ToastUtils;
import com.velvalix.frame.pepbook.HttpClientHolder;
import com.velvalix.frame.pepbook.api.BookOpenListener;
import com.velvalix.frame.pepbook.api.PageChangeListener;
import com.velvalix.frame.pepbook.api.DoubleTapListener;
import com.velvalix.frame.pepbook.bean.PepBook;
import com.velvalix.frame.pepbook.event.MyDragEvent;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Subclasses call openBook after onCreate. playData and the reader listeners only exist after
 * openBook, and playAnnot, resetPlayMode, startRepeatSelect and onReceive all use playData.
 */
public abstract class PRViewBaseActivity extends BaseActivity {

    private static final String TAG = "PRViewBaseActivity";

    /**
     * Static, so its value is shared by every instance of the activity and outlives it. openBook
     * builds playData from whatever mode is current. playAnnot, resetPlayMode, startRepeatSelect
     * and onReceive change it.
     */
    public static PlayMode playMode = PlayMode.NORMAL;
    protected boolean bookOpened;
    /**
     * Static switch read by onAnnotChange. Even when it is true, a translation is shown only for
     * subject id "12" and a non-empty translated word.
     */
    public static boolean translateEnabled = false;
    private TextView translateView;
    public static boolean pageLocked = false;
    /**
     * Changed only by onPageChanged, and only when the new page lies inside the free range or the
     * book is bought. It is saved in onPause, sent with the uploaded tracks and used to look up
     * the chapter for each track.
     */
    protected int currentPage = 0;//当前页码
    protected View rootView;
    protected RelativeLayout readContainer; //阅读容器层
    private LoadingStateView loadingView;
    /**
     * Created in onCreate and given the annotation contents of a page by loadPageAnnotations. Its
     * progress comes back as ResourseDownloadEvent to onDownload.
     */
    protected ResourceDownloadThread loadThread; //加载资源线程
    protected PlayThread playController;  //播放线程
    protected PlayData playData; //播放数据
    /**
     * Holds one entry per resource id. Replaying the same resource appends another duration to the
     * existing entry instead of adding a new one. The whole list is uploaded in release.
     */
    private List<TracksData> tracks = new ArrayList<>(); //轨迹集合
    protected PepBook pepBook;
    /**
     * Wall-clock milliseconds taken in onCreate and sent as a string with the uploaded tracks.
     */
    private long openTime; //开始阅读的时间
    protected int totalPage;
    protected List<Catalog> catalogs;//目录
    protected Catalog currentCatalog; //当前所在的章节
    protected String currentNodeName; //当前章节名称
    protected String currentNodeId; //当前章节id
    protected int titlePages;
    protected int titleOffset;
    protected String titlePrefix;
    protected Context context;//当前Activity
    protected BookList.TextbooksBean textbook; //当前加载书籍信息

    /**
     * Compared with orientation, which openBook sets from the screen configuration. The default of
     * 0 means portrait until openBook sees landscape.
     */
    public int portrait = 0;
    public int landscape = 1;
    /**
     * openBook's listener sets this to 1 while the book is loading and to 2 after a failed open.
     */
    protected int loadStatus;
    protected int orientation;//书籍横向或竖向
    /**
     * Page of the annotation in the last AnnotEvent. shouldStopPlay compares it with currentPage
     * to decide whether a play belongs to a page that has left the screen.
     */
    protected int annotPage; //触发的点读页码
    protected ParentNoScrollView scrollView;


    //监听播放事件
    private AnnotClickListener playListener = new AnnotClickListener() {

        // Called when one play finishes. It logs an analytics event with the book and resource
        // ids, then records the play's length in tracks.
        @Override
        public void onAnnotClick(AnnotInfo annotInfo, int playLenth, int totalTime) {  //一次播放结束
            LogManager.info(TAG, "统计一次播放————————————————————");
            EventLogger.onEvent("dd100004", AppConfig.bookId + "," + annotInfo.getResid());
            recordTrack(annotInfo, playLenth, totalTime); //保存本次播放信息
        }

    };

    /*
     *  保存播放数据
     * */
    private void recordTrack(AnnotInfo annotInfo, int playLenth, int totalTime) {

        // Without a known chapter id, the leaf catalog for currentPage is looked up. If there is
        // none, the play is not recorded at all.
        if (StringUtils2.isEmpty(currentNodeId)) {
            //如果currentNodeId为空，则查询目录
            currentCatalog = CatalogDataUtils.findLeafCatalog(catalogs, currentPage);
            if (currentCatalog == null) {
                return;
            }
            currentNodeId = currentCatalog.getNodeID();
            currentNodeName = currentCatalog.getNodeName();
        }
        String chapter_id = "";
        String chapter_name = "";
        // This second lookup, by position, fills chapter_id and chapter_name. Both stay empty
        // strings when no catalog matches.
        Catalog leafCatalog = CatalogDataUtils.findCatalogByPosition(catalogs, currentPage);
        if (leafCatalog != null) {
            chapter_id = leafCatalog.getNodeID();
            chapter_name = leafCatalog.getNodeName();
        }
        long currentPageTime = System.currentTimeMillis();
        // Converts milliseconds to seconds, for example 2500 ms gives 2.5.
        double timeDuration = (double) playLenth / 1000.0d; //播放时长
        // A probe holding only the resource id. List.contains matches it through TracksData
        // equality, and the loop then adds the duration to the entry with the same s_id.
        TracksData readTracks = new TracksData();
        readTracks.setS_id(annotInfo.getResid());
        if (tracks.contains(readTracks)) {
            for (int i = 0; i < tracks.size(); i++) {
                if (tracks.get(i).getS_id().equals(annotInfo.getResid())) {
                    tracks.get(i).getDurations().add(timeDuration);
                    return;
                }
            }
            return;
        }
        // A new entry starts at 0.0 and ends at the play length, so a 2.5 s play gives str_date
        // 0.0 and end_date 2.5.
        readTracks.setG_id(currentNodeId); //当前章节id
        readTracks.setName(currentNodeName); //当前章节名称
        List<Double> durations = new ArrayList<>();
        durations.add(timeDuration);
        readTracks.setDurations(durations); //播放时间集合
        // Prefers the translated word and falls back to the original word when the translation is
        // empty.
        readTracks.setEvaluateText(StringUtils2.isEmpty(annotInfo.getTransWord()) ? annotInfo.getOriWord() : annotInfo.getTransWord()); //内容
        readTracks.setJump_page(currentPage); //当前页码
        readTracks.setEnd_date(timeDuration); //结束时间
        readTracks.setStr_date(0.0); //开始时间
        readTracks.setFile_path(annotInfo.getResOnPath()); //文件路径
        readTracks.setText(annotInfo.getOriWord());
        readTracks.setChapter_id(chapter_id);
        readTracks.setChapter_name(chapter_name);
        tracks.add(readTracks);

    }

    /**
     * Called with "clickread" when the reader moves past the free pages, and with an empty string
     * when a ShowBuyDialog event arrives.
     */
    protected abstract void showBuyPrompt(String desc);

    //加载完页面上的某区域注释后，开始播放
    protected abstract void onReadStart();

    //设置底部信息
    protected abstract void setNavigationVisible(boolean visible);


    /**
     * 停止阅读
     */
    private void stopAnnotation() {
        //停止播放语音
        if (HttpClientHolder.getInstance().getReader() != null) {
            // Clears the highlighted annotation before releasing the player. The controller object
            // is kept, so later plays pass it new data through setPlayData instead of creating a
            // new thread.
            HttpClientHolder.getInstance().getReader().setCurrentAnnot(null);
        }
        if (playController != null) {
            playController.release();
        }
    }

    /*
     *  上传所有点读数据
     * */
    private void uploadTracks() {
        // Packs the whole session into one PlayTrackInfo: the book id, the last currentPage, and
        // the open and close times as millisecond strings. It is posted to whichever EventBus
        // subscriber handles that type.
        PlayTrackInfo info = new PlayTrackInfo();
        info.setBook_id(AppConfig.bookId);
        info.setPageNum(currentPage);
        info.setOpenTime(openTime + "");
        info.setCloseTime(System.currentTimeMillis() + "");
        info.setTracks(tracks);
        EventBus.getDefault().post(info);
        EventLogger.onEvent("dd100002", AppConfig.bookId);
    }


    //是否需要暂停播放 （不属于当前播放页面的可以暂停）
    private boolean shouldStopPlay() {
        // True only in NORMAL mode while audio plays and the playing annotation lies on another
        // page. For example, annotPage 4 and currentPage 5 returns true.
        return playController != null && playMode == PlayMode.NORMAL
                && playController.isPlaying() && annotPage != currentPage;
    }

    /**
     * Called from onReceive when a second annotation is picked in REPEAT_SELECT, just after the
     * mode has switched to REPEAT.
     */
    protected abstract void onRepeatStart();  //复读开始有不同点读样式；

    /*
     *  当前播放页跳转  到注释所在页码
     * */
    protected void jumpToPage(int page) {
        // Does nothing without a reader, and calls gotoPage only when the reader is not already on
        // that page.
        if (HttpClientHolder.getInstance().getReader() == null) return;
        if (HttpClientHolder.getInstance().getReader().getCurrentPage() != page) {
            HttpClientHolder.getInstance().getReader().gotoPage(page);
        }
    }


    /***
     * 播放音频
     *
     * @param annot
     */
    protected void playAnnot(final Annot annot) {
        // Scrolling stays disabled during continuous play until resetPlayMode turns it back on.
        scrollView.setCanScroll(false);
        EventLogger.onEvent("dd100008", AppConfig.bookId + "," + 2);
        // The previous play is stopped before playData is replaced, so two annotations never play
        // at once from this path.
        stopAnnotation();   //上一个播放
        if (annot != null) {
            try {
                // The annotation content is JSON parsed into AnnotInfo to find its page. A parse
                // or number error is only printed, and playback still starts without moving the
                // page.
                String content = annot.getContent().toString();
                AnnotInfo currentAnnotInfo = new Gson().fromJson(content, AnnotInfo.class);
                Integer page = Integer.parseInt(currentAnnotInfo.getPage());
                if (page != currentPage)
                    jumpToPage(page);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // CONTINUE mode with playData cleared and holding just this annotation.
            playMode = PlayMode.CONTINUE;  //同跟读
            playData.setMode(playMode);
            playData.clear();
            playData.addResData(annot);
            // The first play creates and starts the thread and attaches the track listener. Later
            // plays hand the fresh playData to the existing thread.
            if (playController == null) {
                playController = new PlayThread(this, playData);
                playController.setListener(playListener);
                playController.startPlay();
            } else {
                playController.setPlayData(playData);
            }
        } else {
            // With no annotation there is nothing to play, so only a toast is shown.
            ToastUtils.makeToast(this, "无连读内容", Toast.LENGTH_SHORT).show();
        }
    }

    //加载页面上的所有注释
    public void loadPageAnnotations(int pageNum) {
        // Playback pauses while the page's resources load. It resumes when onDownload gets state
        // 2, or straight away below if the page has no annotations.
        if (playController != null)
            playController.setPaused(true);
        ArrayList<String> personPicList = new ArrayList<>();///目标集合
        // Every caller shown runs after the reader exists: the book-open and page listeners, and
        // the retry button, which checks the reader first.
        List<Annot> annots = HttpClientHolder.getInstance().getReader().getPageAnnots(pageNum); //当前页所有注释

        if (annots != null && annots.size() > 0) {
            for (Annot annot : annots) {
                try {
                    String content = annot.getContent();
                    personPicList.add(content);
                } catch (PDFException e) {
                    e.printStackTrace();
                }
            }

        }
        // In landscape two pages are shown, so the contents of pageNum and pageNum + 1 are
        // gathered together. For example, page 6 loads the annotations of pages 6 and 7.
        if (orientation == landscape) { //当书籍为横向排版时，多加载一页注释
            List<Annot> annots2 = HttpClientHolder.getInstance().getReader().getPageAnnots(pageNum + 1);
            if (annots2 != null && annots2.size() > 0) {
                for (Annot annot : annots2) {
                    try {
                        String content = annot.getContent();
                        personPicList.add(content);
                    } catch (PDFException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        if (!personPicList.isEmpty()) {
            // Runs in the background. Each download state arrives as a ResourseDownloadEvent
            // handled by onDownload.
            loadThread.startDownload(pageNum, personPicList); // 多张下载&&添加到Map中 ，下载完成后有通知
        } else {
            if (playController != null)
                playController.setPaused(false);
            hideLoading();
        }
        //保存当前章节ID和章节名称
        currentCatalog = CatalogDataUtils.findLeafCatalog(catalogs, pageNum);
        if (currentCatalog != null) {
            currentNodeId = currentCatalog.getNodeID();
            currentNodeName = currentCatalog.getNodeName();
        }
    }

    /**
     * 加载书籍
     */
    protected void openBook(final String path) {
        // The loading message stays until onBookOpened hides it or a failure replaces it with a
        // retry view.
        showLoadingBook();
        try {
            // Sets up the reader inside readContainer and loads its modules by name before the
            // page layout is chosen.
            HttpClientHolder.getInstance().init(this, readContainer, AppConfig.readerInitOption);
            HttpClientHolder.getInstance().getReader().loadModule("PDFImage Module");//加载图片模块
            HttpClientHolder.getInstance().getReader().loadModule("Page Navigation Module");//加载页码模块
            HttpClientHolder.getInstance().getReader().loadModule("TextSelect Module");//加载文本选择模块
            // Portrait uses layout mode 1 and landscape uses mode 4. Any other orientation leaves
            // orientation at its previous value.
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                HttpClientHolder.getInstance().getReader().setPageLayoutMode(1);//单页模式
                orientation = portrait;
            } else {
                if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    HttpClientHolder.getInstance().getReader().setPageLayoutMode(4);//设置多页滑动方式
                    orientation = landscape;
                }
            }
            PdfImageModule pimg = new PdfImageModule(this);
            HttpClientHolder.getInstance().getReader().attachModule(pimg);   //pdf添加页面样式
        } catch (Exception e) {
            // Any Exception or Error while setting up the reader deletes the installed native
            // library and finishes the activity, so nothing below runs against an unfinished
            // reader.
            NativeLibInstaller.deleteNativeLib(this);
            finish();
            return;
        } catch (Error e) {
            NativeLibInstaller.deleteNativeLib(this);
            finish();
            Log.e("PepBookManager", "so load Error");
            return;
        }
        pepBook = new PepBook();
        pepBook.setId(AppConfig.bookId);

        // The source is tried in order: the fully downloaded PDF, then the partly downloaded cache
        // file, then a signed online URL.
        if (ResourcePathUtils.isBookPdfExist(textbook)) {
            //pdf书籍加载
            LogManager.info(TAG, "加载已下载pdf");
            pepBook.setPdfPath(ResourcePathUtils.getBookPdfPath(textbook));
            HttpClientHolder.getInstance().openBook(pepBook);  //加载pdf文件
        } else {
            pepBook.setPdfPath(ResourcePathUtils.getBookFilePath(textbook));
            //有暂下载缓存pdf
            if (ResourcePathUtils.isBookFileExist(textbook)) {
                HttpClientHolder.getInstance().openBook(pepBook);  //加载pdf文件
                LogManager.info(TAG, "加载缓存pdf");
            } else  { //在线加载真实地址
                // The signed URL arrives in onUrlReady. There the path is stored in preferences
                // under the book id and the book is opened from the URL. onError shows a retry
                // button that calls openBook again with the same path.
                new SignedUrlLoader(this, AppConfig.getChannel(), ResourcePathUtils.getBookUrl(textbook)) {
                    @Override
                    public void onUrlReady(String url) {
                        PrefsUtils.putMtValue(PRViewBaseActivity.this, AppConfig.bookId, path); //路径存mt
                        LogManager.info(TAG, "在线加载pdf" + url.toString());
                        pepBook.setUrl(url);
                        HttpClientHolder.getInstance().openBook(pepBook);  //加载pdf文件
                    }

                    @Override
                    public void onError(String code, String message) {
                        LogManager.info(TAG, "获取加载地址失败");
                        loadingView.showMessageWithRetry("在线加载失败", new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                openBook(path);
                            }
                        });
                    }
                };
            }
        }

        // Once the book opens, the reader jumps to currentPage, annotations are loaded and
        // totalPage is taken from the book. Any exception in these steps turns into the retry
        // view.
        HttpClientHolder.getInstance().setBookOpenListener(new BookOpenListener() {
            @Override
            public void onBookOpened(PepBook pepBook) {
                try {
                    bookOpened = true;
                    LogManager.info(TAG, "onBookOpened");
                    HttpClientHolder.getInstance().getReader().gotoPage(currentPage); //跳到记录的页码
                    loadPageAnnotations(0);
                    if (pepBook != null) {
                        totalPage = pepBook.getTotalPage();
                        setNavigationVisible(true);
                    }
                    hideLoading();
                } catch (Exception e) {
                    e.printStackTrace();
                    showLoadError();
                }
            }

            @Override
            public void onBookOpenFailed(PepBook pepBook, String s) {
                // Posted to the UI thread because it changes loadStatus and the loading view from
                // inside the reader's callback.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        loadStatus = 2;
                        loadingView.showMessageWithRetry("在线加载失败", new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                openBook(path);
                            }
                        });
                    }
                });
            }

            @Override
            public void onBookLoading(PepBook pepBook) {
                loadStatus = 1;
            }
        });

        HttpClientHolder.getInstance().getReader().addPageListener(new PageChangeListener() {
            @Override
            public void onPageVisible(int i) { //翻页加载注释
                LogManager.info(TAG, "onPageVisible__" + i);
                loadPageAnnotations(i);   //触发
            }

            @Override
            public void onPageInvisible(int i) {
                LogManager.info(TAG, "onPageInvisible____" + i);
                // When a page leaves the screen while a NORMAL play from another page is running,
                // the highlight is cleared, the player pauses and the translation is hidden.
                if (shouldStopPlay()) {
                    LogManager.info(TAG, "isStopPlay");
                    if (HttpClientHolder.getInstance().getReader() != null) {
                        HttpClientHolder.getInstance().getReader().setCurrentAnnot(null);
                    }
                    playController.pause();
                    translateView.setVisibility(View.GONE);
                }
            }

            @Override
            public void onPagesRemoved(boolean b, int[] ints) {
                LogManager.info(TAG, "onPagesRemoved");
            }

            @Override
            public void onPageWillMove(int i, int i1) {
                LogManager.info(TAG, "onPageWillMove");
            }

            @Override
            public void onPageMoved(boolean b, int i, int i1) {
                LogManager.info(TAG, "onPageMoved");
            }

            @Override
            public void onPagesRotated(boolean b, int[] ints, int i) {
                LogManager.info(TAG, "onPagesRotated");
            }

            @Override
            public void onPageJumped() {
                LogManager.info(TAG, "onPageJumped");
            }

            @Override
            public void onPagesInserted(boolean b, int i, int[] ints) {
                LogManager.info(TAG, "onPagesInserted");
            }

            @Override
            public void onPagesWillRotate(int[] ints, int i) {
                LogManager.info(TAG, "onPagesWillRotate");
            }

            @Override
            public void onPagesWillRemove(int[] ints) {
                LogManager.info(TAG, "onPagesWillRemove");
            }

            @Override
            public void onPagesWillInsert(int i, int[] ints) {
                LogManager.info(TAG, "onPagesWillInsert");
            }

            @Override
            public void onPageChanged(int old, int newPage) {
                try {
                    // For a book that is not bought, a page above AppConfig.columnCount shows the
                    // purchase prompt and sends the reader to columnCount - 1, leaving currentPage
                    // unchanged. For example, with columnCount 10, moving to page 11 leads back to
                    // page 9.
                    if (!AppConfig.isBuy && newPage > AppConfig.columnCount) {
                        showBuyPrompt("clickread"); //超出可读页数，提示购买
                        if (HttpClientHolder.getInstance().getReader() != null) {
                            HttpClientHolder.getInstance().getReader().gotoPage(AppConfig.columnCount - 1);//跳转限制的页数位置
                        }
                    } else {
                        currentPage = newPage;
                        //记录当前阅读的位置
                        EventLogger.onEvent("dd100007", AppConfig.bookId + "," + newPage);
                    }
                    LogManager.info(TAG, "onPageChanged：oldNum--->" + old + "_____________newNum--->" + newPage);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        //屏幕点击事件——》显示底部图标
        HttpClientHolder.getInstance().getReader().addDoubleTapListener(new DoubleTapListener() {
            @Override
            public boolean onDoubleTap(MotionEvent e) {
                LogManager.info(TAG, "onDoubleTap");
                return false;
            }

            @Override
            public boolean onDoubleTapEvent(MotionEvent e) {
                LogManager.info(TAG, "onDoubleTapEvent");
                return false;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                LogManager.info(TAG, "onSingleTapConfirmed");
                setNavigationVisible(false);
                return false;
            }
        });
        // Built last, with whatever static playMode holds. The playback methods use it and depend
        // on openBook having run first.
        playData = new PlayData(playMode);
    }

    //停止播放回调
    protected abstract void onPlayStop();

    //释放资源
    protected void release() {
        // Closes the reader, uploads the tracks, unregisters from EventBus and interrupts both
        // threads. Errors while stopping the player are only printed.
        LogManager.info(TAG, "destroy");
        if (HttpClientHolder.getInstance().getReader() != null) {
            HttpClientHolder.getInstance().getReader().close();
        }
        uploadTracks();
        EventBus.getDefault().unregister(this);
        if (loadThread != null)
            loadThread.interrupt();
        if (playController != null) {
            try {
                playController.release();
                playController.interrupt();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }


    protected void showLoadingBook() {
        loadingView.showMessage("正在加载书籍...");
    }

    protected void hideLoading() {
        loadingView.hide(true);
    }

    protected void showLoadError() {
        loadingView.showRetry();
    }

    protected View getRootView() {
        return rootView;
    }

    //单点模式
    protected void resetPlayMode() {   //添加取消播放
        // Returns to NORMAL: playback stops, playData is cleared, scrolling is re-enabled and the
        // highlight is removed. Posting AnnotEvent(null) makes onAnnotChange hide the translation
        // and, in CONTINUE or REPEAT, call onPlayStop.
        stopAnnotation();
        playMode = PlayMode.NORMAL;
        playData.setMode(playMode);
        playData.clear();
        scrollView.setCanScroll(true);
        if (HttpClientHolder.getInstance().getReader() != null) {
            HttpClientHolder.getInstance().getReader().setCurrentAnnot(null);
        }
        EventBus.getDefault().post(new AnnotEvent(null));
    }

    //复读选择模式
    protected void startRepeatSelect() {
        // Enters REPEAT_SELECT with empty playData. onReceive then collects the first and second
        // picked annotations.
        EventLogger.onEvent("dd100008", AppConfig.bookId + "," + 0);
        playMode = PlayMode.REPEAT_SELECT;
        playData.setMode(playMode);
        playData.clear();
        onRepeatSelect();
    }

    protected abstract void onRepeatSelect();

    //触发点读
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onAnnotChange(AnnotEvent event) {
        //在该函数中设置panel的显示隐藏
        try {
            // The page string in the event's annotation info becomes annotPage. A malformed number
            // jumps to the outer catch, which drops the whole event.
            if (event.getResAnnot() != null && event.getResAnnot().getAnnotInfo() != null) {
                annotPage = Integer.parseInt(event.getResAnnot().getAnnotInfo().getPage());
            }
            // Missing resource file: a toast is shown and the subclass stops playback.
            if (event.getState() == AnnotEvent.NO_FILE) {
                LogManager.info("qqq", "llll");

                ToastUtils.makeToast(getApplication(), "未找到资源文件", Toast.LENGTH_SHORT).show();
                onPlayStop();
                return;
            }
            Annot annot = null;
            // A null annotation means stop. The highlight is cleared and the translation hidden,
            // and onPlayStop runs only when the mode was CONTINUE or REPEAT.
            if (event.getResAnnot() == null) {
                if (HttpClientHolder.getInstance().getReader() != null) {
                    HttpClientHolder.getInstance().getReader().setCurrentAnnot(annot);//全部暂停
                }
                translateView.setVisibility(View.GONE);
                //如果点了书籍进来，不做判断，如果在播放页回退点读，需要处理播放状态
                if (playData.getMode() == PlayMode.CONTINUE || playData.getMode() == PlayMode.REPEAT) {
                    onPlayStop();
                }
                return;
            }
            if (HttpClientHolder.getInstance().getReader() != null) {
                annot = HttpClientHolder.getInstance().getReader().getCurrentAnnot();
            }

            AnnotInfo annotInfo = event.getResAnnot().getAnnotInfo();
            LogManager.info(TAG, annotInfo.getResid());
            //显示翻译
            if (!translateEnabled) {
                // The translation is shown only when translation is enabled, the subject id equals
                // "12" and the translated word is not empty.
                translateView.setVisibility(View.GONE);
            } else if ("12".equals(AppConfig.subjectId) && annotInfo != null && !annotInfo.getTransWord().isEmpty()) {
                translateView.setVisibility(View.VISIBLE);
                translateView.setText(annotInfo.getTransWord());
            } else {
                translateView.setVisibility(View.GONE);
            }

            // If the event's annotation is already the reader's current one, nothing more happens,
            // so one annotation does not trigger twice.
            if (annot != null && event.getResAnnot().getAnnot() != null && event.getResAnnot().getAnnot().equals(annot)) {
                //防止重复出发
                return;
            }
            // Sets and refreshes the current annotation, then moves the reader to that
            // annotation's page if it is showing another.
            HttpClientHolder.getInstance().getReader().setCurrentAnnot(event.getResAnnot().getAnnot());  //暂停
            HttpClientHolder.getInstance().getReader().refreshAnnot(event.getResAnnot().getAnnot()); //执行点读
            if (event.getResAnnot() != null && event.getResAnnot().getAnnot().getPage().getIndex() != HttpClientHolder.getInstance().getReader().getPageIndex()) {
                //防止翻到当前页直接点击
                HttpClientHolder.getInstance().getReader().gotoPage(event.getResAnnot().getAnnot().getPage().getIndex());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onCreate(Bundle saveBundle) {
        // Registering with EventBus here is matched by unregistering in release. openTime marks
        // the start of the reading session.
        super.onCreate(saveBundle);
        context = this;
        LogManager.info(TAG, "onCreate");
        EventBus.getDefault().register(this);
        openTime = System.currentTimeMillis();
        rootView = LayoutInflater.from(this).inflate(R.layout.view_read_root, null);
        readContainer = rootView.findViewById(R.id.read_view);
        scrollView = rootView.findViewById(R.id.no_scroll);
        translateView = rootView.findViewById(R.id.tv_read_translate);
        loadingView = new LoadingStateView(rootView);
        loadThread = new ResourceDownloadThread(this);
        loadingView.setRetryListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Retry reloads the annotations of currentPage when a reader exists. Otherwise it
                // shows the retry view again.
                if (HttpClientHolder.getInstance().getReader() != null) {
                    loadPageAnnotations(currentPage);
                } else {
                    showLoadError();
                }
            }
        });
    }

    /* 资源下载状态变化时，更新加载界面和播放状态
     * */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onDownload(ResourseDownloadEvent event) {
        if ((event.getPageNum() == currentPage) || event.getPageNum() != currentPage) {
            // States: 0 shows loading and pauses, 1 shows the download tip and pauses, 2 hides
            // loading and resumes, 3 shows retry and pauses, 4 only pauses. Each state returns
            // early when no player exists yet.
            switch (event.getState()) {
                case 0:
                    LogManager.info("LoadThread", "0");
                    loadingView.show();
                    if (playController == null) return;
                    playController.setPaused(true);
                    break;
                case 1:
                    LogManager.info("LoadThread", event.getTip() + "");
                    loadingView.showMessage(event.getTip());
                    if (playController == null) return;
                    playController.setPaused(true);
                    break;
                case 2:  //页面注释所有资源下载完毕
                    LogManager.info("LoadThread", "2");
                    loadingView.showMessage("");
                    loadingView.hide(true);
                    if (playController == null) return;
                    playController.setPaused(false);
                    break;
                case 3:
                    // After showing retry, state 3 falls into state 4, which pauses the player
                    // again.
                    loadingView.hide(true);
                    loadingView.showRetry();
                    if (playController != null) { //下载出错时  取消播放
                        playController.setPaused(true);
                    }
                    // fall through
                case 4:
                    if (playController == null) return;
                    playController.setPaused(true);
                    break;
            }
        } else {  //其他页码
            if (playController == null) return;
            playController.setPaused(false);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onShowBuy(ShowBuyDialog event) {
        // The buy prompt is shown with an empty description when a ShowBuyDialog event arrives.
        showBuyPrompt("");
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stores currentPage under the book id each time the activity pauses.
        PrefsUtils.putLastReadPosition(this, AppConfig.bookId, currentPage); //记录阅读页码
    }

    //更新播放或暂停按钮的状态
    protected abstract void updatePlayButton(boolean isPlaying);

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onReceive(MyDragEvent event) {
        try {
            // Per mode: NORMAL and CONTINUE replace playData with the dragged annotation and play
            // it. FOLLOW replaces it without starting playback. REPEAT ignores the drag.
            // REPEAT_SELECT collects the repeat range.
            switch (playMode) {
                case NORMAL://判断是否是普通模式
                    //记录轨迹
                    EventLogger.onEventWithParams("dd010050", AppConfig.bookId, "", "page_index:" + currentPage);
                    playData.clear();
                    playData.addResData(event.getAnnot());///添加要播放的Annot对象 ；
                    break;
                case REPEAT_SELECT://选择复读模式
                    // The first pick, made while playData is empty, is stored and onReadStart
                    // runs. The second pick brings the size to 2, disables scrolling, switches to
                    // REPEAT and calls onRepeatStart.
                    if (playData.getSize() == 0) {
                        scrollView.setCanScroll(true);
                        playData.addResData(event.getAnnot());
                        onReadStart();
                        return;
                    }
                    scrollView.setCanScroll(false);
                    playData.addResData(event.getAnnot());
                    playMode = PlayMode.REPEAT;
                    playData.setMode(playMode); //当前模式为复读
                    onRepeatStart();
                    break;
                case FOLLOW://跟读模式
                    playData.clear();
                    playData.addResData(event.getAnnot());///添加要播放的Annot对象 ；
                    return;
                case CONTINUE: //连读模式
                    playData.clear();
                    playData.addResData(event.getAnnot());///添加要播放的Annot对象 ；
                    break;
                case REPEAT:
                    return;
            }
            // The first play creates and starts the thread. Later plays pass the updated playData
            // to it, and the subclass then refreshes the play button from the player's state.
            if (playController == null) {
                playController = new PlayThread(this, playData);
                playController.setListener(playListener);
                playController.startPlay();
            } else {
                playController.setPlayData(playData);
            }
            updatePlayButton(playController.isPlaying());
        } catch (Exception e) {
            e.printStackTrace();
        }

    }
}
