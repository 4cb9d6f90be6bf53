/*
 * Drives a Foxit PDF reader view for PepViewApi callers. init builds a PDFViewCtrl and a
 * UIExtensionsManager, places the manager's content view in the caller's ViewGroup and registers
 * the document and annotation listeners. It must run first, because the other methods check those
 * fields and otherwise do nothing or return 0, null or an empty list. openBook loads from memory,
 * a local file, a URI or a download, and the result reaches BookOpenListener through docListener,
 * or directly on failure. close closes the document, and then release unregisters everything and
 * nulls the fields, after which most methods do nothing or return defaults.
 */
package com.velvalix.frame.pepbook.control;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import com.foxit.sdk.PDFException;
import com.foxit.sdk.PDFViewCtrl;
import com.foxit.sdk.common.Range;
import com.foxit.sdk.fdf.FDFDoc;
import com.foxit.sdk.pdf.PDFDoc;
import com.foxit.sdk.pdf.PDFPage;
import com.foxit.sdk.pdf.annots.Annot;
import com.foxit.uiextensions.Module;
import com.foxit.uiextensions.UIExtensionsManager;
import com.foxit.uiextensions.annots.AnnotEventListener;
import com.foxit.uiextensions.utils.AppAnnotUtil;
import com.foxit.uiextensions.utils.AppDmUtil;
import com.foxit.uiextensions.utils.AppUtil;
import com.velvalix.frame.download.DownloadManger;
import com.velvalix.frame.download.callback.DownloadCallback;
import com.velvalix.frame.download.data.DownloadData;
import com.velvalix.frame.diandu.utils.Md5Utils;
import com.velvalix.frame.pepbook.AppHolder;
import com.velvalix.frame.pepbook.api.ModuleLoader;
import com.velvalix.frame.pepbook.api.ViewConfig;
import com.velvalix.frame.pepbook.api.PepViewApi;
import com.velvalix.frame.pepbook.api.BookOpenListener;
import com.velvalix.frame.pepbook.api.CloseCallback;
import com.velvalix.frame.pepbook.api.PepTask;
import com.velvalix.frame.pepbook.api.PageChangeListener;
import com.velvalix.frame.pepbook.api.DoubleTapListener;
import com.velvalix.frame.pepbook.bean.PepBook;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class PepViewControl implements PepViewApi {
    private ViewConfig viewConfig;
    private Context context;
    /**
     * Kept so that release can pass it to the manager's onDestroy.
     */
    Activity activity;
    private UIExtensionsManager uiExtensionsManager;
    private ViewGroup viewGroup;
    private PDFViewCtrl pdfViewCtrl;
    private Handler handler;
    /**
     * Set only in onDocOpened and cleared by closeDocument. The getters that need an opened
     * document test it, so between openBook and onDocOpened they stay at their defaults.
     */
    private PDFDoc pdfDoc;
    private BookOpenListener loadListener;

    /**
     * Every listener added through addPageListener is kept here so release can unregister it;
     * doubleTapListeners below works the same way.
     */
    List<PageChangeListener> pageListeners = new ArrayList<PageChangeListener>();
    List<DoubleTapListener> doubleTapListeners = new ArrayList<DoubleTapListener>();
    CloseCallback closeCallback;
    /**
     * For a book known only by its URL, chooses between opening the parsed Uri directly and
     * downloading to the pdf path first; it starts false, which selects the download.
     */
    private boolean useUriOpen = false;
    private PepBook pepBook;
    /**
     * Written by annotListener and reset by onDocWillOpen and release, so it reflects only changes
     * made since the current document began opening.
     */
    private boolean annotModified;
    /**
     * Keeps closeDocument's notify branch from firing closeCallback more than once.
     */
    private boolean closeNotified;
    /**
     * Set by the first closeDocument call; while it is true, closeDocument only notifies.
     */
    private boolean closed;


    /**
     * The order matters because the steps need the view control still set. Handler messages are
     * dropped, listeners are unregistered from pdfViewCtrl and the document manager, and the
     * manager is destroyed before the references it uses are nulled. The pdfViewCtrl check makes a
     * second call a no-op.
     */
    private void release() {
        if (pdfViewCtrl == null) {
            return;
        }
        // Passing null removes every callback and message that has a null token, among them a
        // posted open of in-memory data.
        handler.removeCallbacksAndMessages(null);
        handler = null;
        pdfViewCtrl.unregisterDocEventListener(docListener);
        if (uiExtensionsManager != null) {
            uiExtensionsManager.getDocumentManager().unregisterAnnotEventListener(annotListener);
        }
        docListener = null;
        for (PageChangeListener boolTaskResultCallback : pageListeners) {
            pdfViewCtrl.unregisterPageEventListener(boolTaskResultCallback);
        }
        pageListeners.clear();
        for (DoubleTapListener doubleTapListener : doubleTapListeners) {
            pdfViewCtrl.unregisterDoubleTapEventListener(doubleTapListener);
        }
        doubleTapListeners.clear();
        // onDestroy receives the activity given to init, so it must run before that field is
        // nulled.
        uiExtensionsManager.onDestroy(activity);
        activity = null;
        uiExtensionsManager = null;
        pdfViewCtrl = null;
        annotModified = false;
        pepBook = null;

        // Removes the content view that init added.
        if (viewGroup != null) {
            viewGroup.removeAllViews();
        }
        viewGroup = null;
        context = null;
        closeCallback = null;
        viewConfig = null;
        loadListener = null;
    }

    /**
     * Tasks held here are removed from the view control when the document closes, and the list is
     * then emptied.
     */
    private List<PepTask> pendingTasks = new ArrayList<>();

    /**
     * On the first call it cancels pending tasks, drops pdfDoc, closes the document in the view
     * control and sets closed. On any later call it only fires closeCallback, and closeNotified
     * limits this path to a single firing.
     */
    private void closeDocument() {
        if (!closed) {
            //close document.
            if (pendingTasks.size() > 0) {
                for (PepTask task : pendingTasks) {
                    if (pdfViewCtrl != null) {
                        pdfViewCtrl.removeTask(task);
                    }
                }
                pendingTasks.clear();
            }
            if (pdfDoc != null) {
                pdfDoc = null;
            }
            // A failure inside closeDoc is only logged, with a timestamp, so closed is still set
            // and close can go on to release.
            try {
                if (pdfViewCtrl != null) {
                    pdfViewCtrl.closeDoc();
                }
            } catch (Exception e) {
                Log.e("PDFClose", "CloseEecption " + System.currentTimeMillis());
            }
            closed = true;
        } else {
            if (closeCallback != null && !closeNotified) {
                closeNotified = true;
                closeCallback.onClosed();
            }
        }
    }

    /**
     * 关闭当前书籍并释放资源
     */
    @Override
    public void close() {
        // The pdfViewCtrl check makes close a no-op before init and after an earlier close.
        // closeDocument runs before release because release nulls pdfViewCtrl, which closing the
        // document needs. Any exception is printed, not thrown.
        try {
            if (pdfViewCtrl == null) {
                return;
            }
            closeDocument();
            release();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void setPageLayoutMode(int pageLayoutMode) {
        // Does nothing before init or after close.
        if (pdfViewCtrl == null) {
            return;
        }
        pdfViewCtrl.setPageLayoutMode(pageLayoutMode);
    }


    /**
     * 初始化
     *
     * @param activity
     * @param viewGroup
     */
    public void init(Activity activity, ViewGroup viewGroup) {
        // new Handler() binds to the looper of the calling thread, so init must run on a thread
        // that has a looper, normally the main thread. openBook's loader thread posts its results
        // back to that thread.
        handler = new Handler();
        this.activity = activity;
        this.context = activity.getApplicationContext();
        // release clears the given group, which holds the reader's view, and leaves its parent.
        this.viewGroup = viewGroup;
        // The view control and the manager are built with the application context, while
        // setAttachedActivity below gives the manager the activity itself.
        pdfViewCtrl = new PDFViewCtrl(activity.getApplicationContext());
        uiExtensionsManager = new UIExtensionsManager(activity.getApplicationContext(), pdfViewCtrl);
        uiExtensionsManager.enableTopToolbar(false);
        uiExtensionsManager.enableBottomToolbar(false);
        pdfViewCtrl.setUIExtensionsManager(uiExtensionsManager);
        uiExtensionsManager.setAttachedActivity(activity);
        viewGroup.addView(uiExtensionsManager.getContentView(), ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        if (uiExtensionsManager != null) {
            uiExtensionsManager.getDocumentManager().registerAnnotEventListener(annotListener);
        }
        // docListener must be registered before any openBook, because onDocOpened is where pdfDoc
        // is stored and the load listener is told of success.
        pdfViewCtrl.registerDocEventListener(docListener);
    }

    /**
     * 设置当前选中注释
     *
     * @param annot
     */
    @Override
    public void setCurrentAnnot(Annot annot) {
        // Does nothing unless the view control holds a document. Otherwise the Annot is wrapped
        // with AppAnnotUtil.createAnnot before it becomes the manager's current annotation.
        if (uiExtensionsManager != null && uiExtensionsManager.getDocumentManager() != null && pdfViewCtrl.getDoc() != null) {
            uiExtensionsManager.getDocumentManager().setCurrentAnnot(AppAnnotUtil.createAnnot(annot));
        }
    }


    /**
     * 加载模块
     *
     * @param moduleLoader
     */
    @Override
    public void attachModule(ModuleLoader moduleLoader) {
        // Call this after init, so the loader is handed the live view control and manager before
        // loadModule runs.
        moduleLoader.setPDFViewCtrl(pdfViewCtrl);
        moduleLoader.setUIExtensionsManager(uiExtensionsManager);
        moduleLoader.loadModule();
    }

    /**
     * 设置UI
     *
     * @param config
     */
    public void setViewConfig(ViewConfig config) {
        this.viewConfig = config;
    }

    /**
     * 设置打开文件监听
     *
     * @param listener
     */
    public void setLoadListener(BookOpenListener listener) {
        this.loadListener = listener;
    }

    /**
     * 绑定页码监听
     *
     * @param listener
     */
    @Override
    public void addPageListener(PageChangeListener listener) {
        // Before init or after close, the listener is neither registered nor recorded; otherwise
        // it is also recorded so release can unregister it.
        if (pdfViewCtrl != null) {
            pdfViewCtrl.registerPageEventListener(listener);
            pageListeners.add(listener);
        }
    }

    /**
     * 添加双击事件监听
     *
     * @param listener
     */
    @Override
    public void addDoubleTapListener(DoubleTapListener listener) {
        // Follows the same rule as addPageListener.
        if (pdfViewCtrl != null) {
            pdfViewCtrl.registerDoubleTapEventListener(listener);
            doubleTapListeners.add(listener);
        }
    }

    /**
     * 打开书籍，传入一个url或者 一个本地路径
     */
    public void openBook(PepBook pepBook) {
        // Tries the sources in a fixed order: in-memory bytes, then an existing file at the pdf
        // path, then the URL. If none applies, nothing happens and no listener is told. Success is
        // reported later by onDocOpened, and failures go to onBookOpenFailed.
        this.pepBook = pepBook;
        // clear current handler and current annot
        clearToolState();
        try {
            // If getPdfPath returns null, this constructor throws NullPointerException, which the
            // outer catch reports as an open failure, even when in-memory data is present.
            File targetFile = new File(pepBook.getPdfPath());
            if (pepBook.getPdfDatas() != null) {
                // Loading runs on a new thread; the view is handed the document, and a failure is
                // reported, on the main thread through handler.
                Thread firstOpen = new Thread() {
                    @Override
                    public void run() {
                        try {
                            // The password is the upper-cased Md5Utils.md5 result of a key built
                            // around the book id, and its bytes are passed to load. The file and
                            // URI branches below derive it the same way.
                            final PDFDoc doc = new PDFDoc(pepBook.getPdfDatas());
                            String pwdKey = "PDF_KEY_PREFIX" + pepBook.getId() + "PDF_KEY_SUFFIX";
                            String pwd = Md5Utils.md5(pwdKey);
                            pwd = pwd.toUpperCase();
                            doc.load(pwd.getBytes());
                            // When an FDF path is given, its contents are imported into the loaded
                            // document before display, and the FDF object is then released with
                            // delete.
                            if (!TextUtils.isEmpty(pepBook.getFdfPath())) {
                                FDFDoc fdfDoc = new FDFDoc(pepBook.getFdfPath());
                                doc.importFromFDF(fdfDoc, 2, new Range());
                                fdfDoc.delete();
                            }
                            // setDoc is posted so the view is changed on the handler's thread
                            // rather than on this loader thread.
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    pdfViewCtrl.setDoc(doc);
                                }
                            });
                        } catch (final PDFException e) {
                            e.printStackTrace();
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    if (loadListener != null) {
                                        loadListener.onBookOpenFailed(pepBook, e.getMessage());
                                    }
                                }
                            });
                        }
                    }
                };
                firstOpen.start();
            } else if (targetFile.exists()) {
                String pwd = "PDF_KEY_PREFIX" + pepBook.getId() + "PDF_KEY_SUFFIX";
                pwd = Md5Utils.md5(pwd);
                pwd = pwd.toUpperCase();
                // 无 id 的书籍不带密码打开
                if (TextUtils.isEmpty(pepBook.getId())) {
                    pdfViewCtrl.openDoc(pepBook.getPdfPath(), null);
                } else {
                    pdfViewCtrl.openDoc(pepBook.getPdfPath(), pwd.getBytes());
                }
            } else if (!TextUtils.isEmpty(pepBook.getUrl())) {
                // With useUriOpen set, the URL is opened directly as a Uri with the derived
                // password.
                if (useUriOpen) {
                    String pwd = "PDF_KEY_PREFIX" + pepBook.getId() + "PDF_KEY_SUFFIX";
                    pwd = Md5Utils.md5(pwd);
                    pwd = pwd.toUpperCase();
                    Uri uri = Uri.parse(pepBook.getUrl());
                    pdfViewCtrl.openDoc(uri, pwd.getBytes());
                } else {
                    // The parent directory is created so the temporary download can be written
                    // next to the final pdf path.
                    File parentFile = targetFile.getParentFile();
                    if (!parentFile.exists()) {
                        parentFile.mkdirs();
                    }

                    DownloadManger.getInstance(AppHolder.getInstance().getContext());
                    // Downloads to the pdf path plus ".temp", so /books/a.pdf becomes
                    // /books/a.pdf.temp. onFinish renames the file to the pdf path and calls
                    // openBook again, which then takes the existing-file branch.
                    DownloadManger.getInstance(AppHolder.getInstance().getContext()).start(new DownloadData(pepBook.getUrl(), pepBook.getPdfPath() + ".temp", "temp.pdf"), new DownloadCallback() {
                        @Override
                        public void onFinish(File fileName) {
                            //在重命名
                            fileName.renameTo(new File(pepBook.getPdfPath()));
                            // 此处要回调
                            openBook(pepBook);
                        }

                        @Override
                        public void onProgress(long downloadLength, long contentLength, float progress, String speed) {

                        }

                        @Override
                        public void onCancel() {
                            // A cancelled download is reported as a failure with the reason
                            // "cancel".
                            if (loadListener != null) {
                                loadListener.onBookOpenFailed(pepBook, "cancel");
                            }
                        }

                        @Override
                        public void onWait() {

                        }

                        @Override
                        public void onStart(long bytesDone, long totalByte, float progress) {

                        }

                        @Override
                        public void onError(String errorLog) {
                            // The error text is logged and then passed to the listener unchanged.
                            Log.i("PepViewControl", "error is:" + errorLog);
                            if (loadListener != null) {
                                loadListener.onBookOpenFailed(pepBook, errorLog);
                            }
                        }

                        @Override
                        public void onPause() {

                        }
                    });
                }
            }

        } catch (Exception e) {
            // Any exception thrown while choosing or starting a source, including one from
            // openDoc, is reported with its message, which may be null.
            e.printStackTrace();
            if (loadListener != null) {
                loadListener.onBookOpenFailed(pepBook, e.getMessage());
            }
        }
    }

    /**
     * 加载已注册的模块
     *
     * @param moduleName
     */
    public void loadModule(String moduleName) {
        // Only a module already registered with the manager under this name is loaded; an unknown
        // name is ignored.
        if (uiExtensionsManager != null) {
            Module module = uiExtensionsManager.getModuleByName(moduleName);
            if (module != null) {
                module.loadModule();
            }
        }
    }

    /**
     * 关闭模块
     *
     * @param moduleName
     */
    @Override
    public void unloadModule(String moduleName) {
        // The module is unregistered from the manager before unloadModule is called on it.
        Module module = null;
        if (uiExtensionsManager != null) {
            module = uiExtensionsManager.getModuleByName(moduleName);
            if (module != null) {
                uiExtensionsManager.unregisterModule(module);
                module.unloadModule();
            }
        }
    }

    @Override
    public int getPageIndex() {
        // Returns 0 until onDocOpened has stored pdfDoc, so a result of 0 means either the first
        // page or no opened document.
        if (pdfDoc != null && pdfViewCtrl != null && pdfViewCtrl.getDoc() != null) {
            return pdfViewCtrl.getCurrentPage();
        }
        return 0;
    }

    @Override
    public void gotoPage(int index) {
        if (pdfViewCtrl != null && pdfViewCtrl.getDoc() != null) {
            pdfViewCtrl.gotoPage(index);
        }
    }

    @Override
    public void refreshAnnot(Annot annot) {
        if (annot == null) {
            return;
        }
        if (pdfDoc != null && pdfViewCtrl != null && pdfViewCtrl.getDoc() != null) {
            try {
                // Redraws only the annotation's area on its own page. The rectangle goes from
                // getRect through AppUtil.toRectF to an integer Rect via AppDmUtil.rectFToRect. If
                // this throws PDFException, the error is printed and nothing is redrawn.
                pdfViewCtrl.refresh(annot.getPage().getIndex(), AppDmUtil.rectFToRect(AppUtil.toRectF(annot.getRect())));
            } catch (PDFException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public int getCurrentPage() {
        // Unlike getPageIndex, this does not wait for pdfDoc, so it answers as soon as the view
        // control holds a document.
        if (pdfViewCtrl != null && pdfViewCtrl.getDoc() != null) {
            return pdfViewCtrl.getCurrentPage();
        }
        return 0;
    }

    @Override
    public PDFPage getPage(int pageIndex) {
        // Any exception from getPage is printed and turned into null, the same result as having no
        // document.
        try {
            if (pdfViewCtrl != null && pdfViewCtrl.getDoc() != null) {
                return pdfViewCtrl.getDoc().getPage(pageIndex);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public Annot getCurrentAnnot() {
        // Needs both an opened document and the document manager, and returns null otherwise.
        if (pdfDoc != null && pdfViewCtrl != null && pdfViewCtrl.getDoc() != null && uiExtensionsManager != null && uiExtensionsManager.getDocumentManager() != null) {
            return uiExtensionsManager.getDocumentManager().getCurrentAnnot();
        }
        return null;
    }

    @Override
    public List<Annot> getPageAnnots(int pageIndex) {
        // There are three outcomes. No opened document gives an empty list. A page without
        // annotations, or a PDFException, gives null. Otherwise the result holds every annotation
        // in index order, so a page with 3 gives indices 0, 1 and 2.
        if (pdfDoc != null && pdfViewCtrl != null && pdfViewCtrl.getDoc() != null && pdfDoc != null) {
            try {
                PDFPage page = pdfDoc.getPage(pageIndex);
                if (page != null && page.getAnnotCount() > 0) {
                    List<Annot> annotList = new ArrayList<>();
                    for (int i = 0; i < page.getAnnotCount(); i++) {
                        annotList.add(page.getAnnot(i));
                    }
                    return annotList;
                }
            } catch (PDFException e) {
                e.printStackTrace();
            }
            return null;
        } else {
            return new ArrayList<>();
        }
    }

    @Override
    public synchronized void refreshVisiblePages() {
        if (pdfDoc != null && pdfViewCtrl != null && pdfViewCtrl.getDoc() != null) {
            Rect rect = new Rect();
            if (pdfViewCtrl.getGlobalVisibleRect(rect)) {
                pdfViewCtrl.refresh(pdfViewCtrl.getCurrentPage(), rect);
                // In layout mode 4, the page after the current one is also refreshed with the same
                // rectangle.
                if (pdfViewCtrl.getPageLayoutMode() == 4) {
                    pdfViewCtrl.refresh(pdfViewCtrl.getCurrentPage() + 1, rect);
                }
            }
        }
    }

    @Override
    public Annot getFirstAnnot() {
        // Scans forward from the current page for the first page with at least one annotation and
        // returns that page's annotation 0. For example, with current page 3, pages 3 and 4 empty
        // and page 5 holding two annotations, it returns page 5's first. A PDFException is printed
        // and gives null.
        if (pdfDoc != null && pdfViewCtrl != null && pdfViewCtrl.getDoc() != null && uiExtensionsManager != null) {
            try {
                if (pdfDoc == null) return null;
                int pageIndex = getPageIndex();
                int pageCount = pdfDoc.getPageCount();
                while (pageIndex < pageCount && pdfDoc.getPage(pageIndex).getAnnotCount() < 1) {
                    pageIndex += 1;
                }
                return pdfDoc.getPage(pageIndex) != null ? pdfDoc.getPage(pageIndex).getAnnot(0) : null;
            } catch (PDFException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    public View getRootView() {
        // Call this only between init and close, because it dereferences pdfViewCtrl without a
        // check.
        return pdfViewCtrl.getRootView();
    }

    /**
     * clear current handler and current annot
     */
    public void clearToolState() {
        // Deselects the active tool handler and the current annotation. Each guard returns early
        // when no document has been opened or the manager is gone, so on a fresh instance this
        // does nothing. openBook calls it to reset state left from the previous book, and
        // onDocOpened calls it before storing the new pdfDoc.
        try {
            if (pdfDoc == null) {
                return;
            }
            if (pdfViewCtrl == null) {
                return;
            }
            if (pdfViewCtrl.getDoc() == null) {
                return;
            }
            if (uiExtensionsManager == null) {
                return;
            }
            if (uiExtensionsManager.getDocumentManager() == null) {
                return;
            }
            if (uiExtensionsManager != null && uiExtensionsManager.getCurrentToolHandler() != null) {
                uiExtensionsManager.setCurrentToolHandler(null);
            }
            if (uiExtensionsManager != null && uiExtensionsManager.getDocumentManager()
                    != null && uiExtensionsManager.getDocumentManager().on(pdfViewCtrl)
                    .getCurrentAnnot() != null) {
                uiExtensionsManager.getDocumentManager().on(pdfViewCtrl).setCurrentAnnot(null);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 高亮、直线、墨迹注释变化时标记为已修改
     */
    AnnotEventListener annotListener = new AnnotEventListener() {

        @Override
        public void onAnnotWillDelete(PDFPage page, Annot annot) {
        }

        @Override
        public void onAnnotAdded(PDFPage page, Annot annot) {
            try {
                // getType can throw PDFException, which is printed and leaves the flag as it was.
                // Annotation types other than these three never set the flag.
                if (annot.getType() == Annot.e_Highlight || annot.getType() == Annot.e_Line || annot.getType() == Annot.e_Ink) {
                    annotModified = true;
                }
            } catch (PDFException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onAnnotModified(PDFPage page, Annot annot) {
            try {
                if (annot.getType() == Annot.e_Highlight || annot.getType() == Annot.e_Line || annot.getType() == Annot.e_Ink) {
                    annotModified = true;
                }
            } catch (PDFException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onAnnotChanged(Annot lastAnnot, Annot currentAnnot) {

        }


        @Override
        public void onAnnotDeleted(PDFPage page, Annot annot) {
            try {
                if (annot.getType() == Annot.e_Highlight || annot.getType() == Annot.e_Line || annot.getType() == Annot.e_Ink) {
                    annotModified = true;
                }
            } catch (PDFException e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Ties the view control's document lifecycle to pdfDoc, annotModified, loadListener and
     * closeCallback.
     */
    PDFViewCtrl.IDocEventListener docListener = new PDFViewCtrl.IDocEventListener() {
        @Override
        public void onDocWillOpen() {//执行顺序优先于 onDocOpened
            annotModified = false;
            Log.i("PepViewControl", "willopen");
        }

        @Override
        public void onDocWillSave(PDFDoc pdfDoc) {//保存前
        }

        @Override
        public void onDocOpened(PDFDoc pdfDoc, int errCode) {
            // Tool state is cleared before pdfDoc is replaced, so the checks inside clearToolState
            // still see the previous document.
            clearToolState();
            Log.i("PepViewControl", "onDocOpened");
            // pdfDoc is stored even when it is null, so a failed open leaves the getters at their
            // defaults.
            PepViewControl.this.pdfDoc = pdfDoc;
            if (pdfDoc == null) {
                if (loadListener != null) {
                    loadListener.onBookOpenFailed(pepBook, "load Fail doc is null ");
                }
                return;
            }
            // The page count is copied into the book. If reading it throws, the error is printed
            // and onBookOpened still fires.
            try {
                int pageCount = pdfDoc.getPageCount();
                if (pepBook != null) {
                    pepBook.setTotalPage(pageCount);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            if (null != loadListener) {
                loadListener.onBookOpened(pepBook);
            }
        }

        @Override
        public void onDocWillClose(PDFDoc pdfDoc) {

        }

        @Override
        public void onDocClosed(PDFDoc pdfDoc, int errCode) {
            // Both the load listener and closeCallback are told. This call is not covered by the
            // closeNotified guard that closeDocument uses.
            if (null != loadListener) {
                loadListener.onBookClosed(pepBook);
            }
            if (closeCallback != null) {
                closeCallback.onClosed();
            }
        }

        @Override
        public void onDocSaved(PDFDoc pdfDoc, int errCode) {

        }
    };
}
