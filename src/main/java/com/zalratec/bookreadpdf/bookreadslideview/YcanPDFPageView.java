/*
 * Renders one PDF page through the PDF core and overlays reader data stored per book: note
 * highlights from the note DAO and a bookmark icon from the bookmark DAO. Per-page character data
 * lives in a static map shared by all instances and keyed by the page number as a string. The
 * render task fills this map before drawing, and drawAnnotations and getText read it afterwards.
 * The bookmark icon, note handles and magnifier are drawn by Func helpers. Clicks, selection and
 * annotation calls are answered with Hit.Nothing, false or no action.
 */
package com.zalratec.bookreadpdf.bookreadslideview;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.RectF;
import android.os.AsyncTask;
import android.os.Build;
import android.text.Annotation;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;

import com.pelviro.digitallibrary.data.dao.BookMarkDao;
import com.pelviro.digitallibrary.data.dao.BookNoteDao;
import com.jalriria.Func;
import com.zalratec.booknotes.OnDrawBookNotes;
import com.pelviro.PDFLib;
import com.pelviro.PDFText;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

/**
 * Supplies the render tasks and overlay drawing hooks declared by the overridden PageView methods.
 */
public class YcanPDFPageView extends PageView implements YcanPDFView {
    //Text data of each page, keyed by page number
    private static Map<String, List<PDFText>> mPDFTextDataList;
    //Core of PDF 
    private PDFLib mCore = null;
    //Handle of PDF document
    private long mPDFHandle = 0;
    //The index of selected annotations
    private int mSelectedAnnotationIndex = -1;
    private AsyncTask<Void, Void, List<PDFText>> mLoadAnnotations;
    private AsyncTask<Void, Void, RectF[]> mLoadWidgetAreas;
    private AsyncTask<Void, Void, PassClickResult> mPassClick;
    private Annotation[] mAnnotations;
    private AsyncTask<PointF[][], Void, Void> mAddInk;
    private AsyncTask<Integer, Void, Void> mDeleteAnnotation;
    private AsyncTask<PointF[], Void, Void> mAddStrikeOut;
    private RectF[] mWidgetAreas;
    private EditText mEditText;
    private AlertDialog.Builder mTextEntryBuilder;
    private AlertDialog.Builder mChoiceEntryBuilder;
    private EditText mPasswordText;
    private AlertDialog.Builder mPasswordEntryBuilder;
    private AlertDialog mPasswordEntry;
    private AlertDialog mTextEntry;
    private AlertDialog.Builder mSigningDialogBuilder;
    private AlertDialog.Builder mSignatureReportBuilder;
    private AsyncTask<Void, Void, String> mCheckSignature;
    private AsyncTask<Void, Void, Boolean> mSign;
    private Runnable changeReporter;
    private AsyncTask<String, Void, Boolean> mSetWidgetText;
    private AsyncTask<String, Void, Void> mSetWidgetChoice;

    //Database of bookmarks
    private BookMarkDao mBookMarkDB = null;
    //Database of notes
    private BookNoteDao mBookNoteDaoDB = null;
    //The id of book
    private String mStrBookId = null;
    /**
     * Drawing helper for the bookmark icon, the note edit handles and the magnifier.
     */
    private Func m_Func = null;
    //The function of drawing notes
    protected OnDrawBookNotes mDrawBookNote = null;
    //The screen width
    private int ScreenW = 0;
    //The screen height
    private int ScreenH = 0;
    //Screen display mode
    private long mScreenMode = 0;

    public YcanPDFPageView(Context context, long hPDF, PDFLib core, Point parentSize, Bitmap sharedHqBm, String strBookId,
     long screenMode) {
        super(context, parentSize, sharedHqBm);
        mCore = core; //PDF核心
        mPDFHandle = hPDF;
        mScreenMode = screenMode; //屏幕显示模式
        //文字高量
        if (mDrawBookNote == null) {
            // The note drawer is bound to the same core and document handle that rendering uses.
            mDrawBookNote = new OnDrawBookNotes(context, mCore, mPDFHandle);
        }

        //书签数据库
        if (mBookMarkDB == null) {
            //书本ID
            mStrBookId = strBookId;

            //书签
            mBookMarkDB = new BookMarkDao(context);
        }

        //笔记数据库
        if (mBookNoteDaoDB == null) {
            mBookNoteDaoDB = new BookNoteDao(context);
        }

        //其他功能
        if (m_Func == null) {
            m_Func = new Func(context);
        }

        //文字数据
        if (mPDFTextDataList == null) {
            // The map is static, so only the first view creates it. Each later construction clears
            // it, which drops cached text for every page and makes the next draw of each page
            // reload its text.
            mPDFTextDataList = Collections.synchronizedMap(new HashMap<String, List<PDFText>>());
        } else {
            //清楚文字数据
            mPDFTextDataList.clear();
        }

        // Screen size is read once from the default display and later passed to the magnifier
        // helper.
        if (ScreenW == 0 || ScreenH == 0) {
            DisplayMetrics dm = new DisplayMetrics();
            ((WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(dm);
            ScreenW = dm.widthPixels;
            ScreenH = dm.heightPixels;
        }
    }

    @Override
    public void setChangeReporter(Runnable reporter) {
        changeReporter = reporter;
    }

    //保存高量
    @Override
    public PointF[][] saveDraw() {
        return getDraw();
    }

    //画笔记
    @Override
    protected void drawAnnotations(Canvas canvas, float zoom) {
        // Notes are fetched for this book and page. Each record whose pageNum equals the current
        // page is drawn from its stored context string.
        List<Map<String, Object>> date = mBookNoteDaoDB.findPageNumList(mStrBookId, String.valueOf(mPageNumber));

        if (null != date) {
            int iz = date.size();
            if (iz > 0) {
                // Notes are drawn against the page's cached text, so until the render task has
                // stored that text, no notes appear on this pass.
                if (GetCurPageTextArry(mPageNumber) != null) {
                    for (int ic = 0; ic < iz; ic++) {
                        if (mPageNumber == Integer.parseInt(date.get(ic).get("pageNum").toString())) {
                            String strPageNumContext = date.get(ic).get("context").toString();
                            mDrawBookNote.ShowPDFBookNote(canvas, zoom, strPageNumContext, mPageNumber, GetCurPageTextArry(mPageNumber));
                        }
                    }
                }
            }
        }
    }

    //画书签
    @Override
    protected void drawBookMark(Canvas canvas) {
        // When a bookmark record exists for this book and page (the page number passed as a
        // string), the icon is drawn at the top right: x is the view width and y is 0.
        if (mBookMarkDB.findOne(mStrBookId, Integer.toString(mPageNumber)) != null) {
            //在右上角加书签图片
            m_Func.AddBookMarkStyle(canvas, getWidth(), 0);
        }
    }

    @Override
    protected void drawBookNoteSelectPic(Canvas drawCanvas, Vector<Float> x,
                                         Vector<Float> y) {
        //在当前笔记的下面画上更改笔图片
        m_Func.AddBookNoteSelectPic(drawCanvas, x, y);
    }

    //GetBigglassBmp -- 取放大镜图片
    @Override
    protected Bitmap GetBigglassBmp(View view, long ix, long iy) {
        return m_Func.GetBigglassBmp(view, ix, iy);
    }

    //放大镜
    @Override
    protected void AddBookNoteSelectBigglass(Canvas drawCanvas, Bitmap drawBmp,
                                             float ix, float iy, float Ix, float Iy) {
        // The magnifier also receives the screen width and height captured in the constructor.
        m_Func.AddBookNoteSelectBigglass(drawCanvas, drawBmp, ix, iy, ScreenW, ScreenH, Ix, Iy);
    }

    //判断是否点击事件在笔记更改点
    @Override
    protected int ClickSelectPic(Vector<Float> x, Vector<Float> y, float px,
                                 float py) {
        return m_Func.onClickSelectPic(x, y, px, py);
    }

    //当前页的文字
    @Override
    protected List<PDFText> getText() {
        //获得文字数据
        return mPDFTextDataList.get(String.valueOf(mPageNumber));
    }

    //获得这个页的文字数据
    public static List<PDFText> GetCurPageTextArry(int iPageNum) {
        // Returns null before any view has created the map, and for pages whose text has not been
        // extracted yet.
        if (mPDFTextDataList != null) {
            return mPDFTextDataList.get(String.valueOf(iPageNum));
        } else {
            return null;
        }
    }

    public static int GetLoadcomplete() {
        return loadpagecomplete;
    }

    public static void SetLoadcomplete() {
        loadpagecomplete = 0;
    }

    //渲染PDF显示
    @Override
    protected CancellableTaskDefinition<Void, Void> getDrawPageTask(final Bitmap bm, final int sizeX, final int sizeY, final int patchX, final int patchY, final int patchWidth, final int patchHeight) {
        // Render task: caches the page's character data if it is missing, then draws the requested
        // patch. Both steps run in doInBackground.
        return new CancellableTaskDefinition<Void, Void>() {
            // On API levels 11 to 13 the target bitmap is cleared to transparent first. On other
            // levels the core draws over whatever the shared bitmap already holds.
            @Override
            public Void doInBackground(Void... params) {
                //清空背景
                if (Build.VERSION.SDK_INT >= 11
                 && Build.VERSION.SDK_INT < 14)
                    bm.eraseColor(0);

                //如果为空,申请内存空间，存放文字数据
                if (mPDFTextDataList == null) {
                    // Same lazy creation as in the constructor, so the task still has a map to
                    // write into.
                    mPDFTextDataList = Collections.synchronizedMap(new HashMap<String, List<PDFText>>());
                }
                //如果当前页的文字数据不存在
                if (mPDFTextDataList.get(String.valueOf(mPageNumber)) == null) {
                    //文字数据列表
                    List<PDFText> pdfTexts = new ArrayList<PDFText>();
                    // If the core returns null, the null stored under the key still reads as
                    // missing, so extraction is retried on the next draw of this page.
                    pdfTexts = mCore.GetCharArr(mPDFHandle, mPageNumber);
                    //保存文字数据
                    mPDFTextDataList.put(String.valueOf(mPageNumber), pdfTexts);
                }

                //画PDF
                mCore.displayPatch(mPDFHandle, mScreenMode, bm, mPageNumber, sizeX, sizeY, patchX, patchY, patchWidth, patchHeight);

                return null;
            }

            // Neither cleanup nor cancel does any work, so once displayPatch has started it runs
            // to the end.
            @Override
            public void doCleanup() {
            }

            @Override
            public void doCancel() {
            }
        };
    }

    //更新PDF显示
    @Override
    protected CancellableTaskDefinition<Void, Void> getUpdatePageTask(final Bitmap bm, final int sizeX, final int sizeY, final int patchX, final int patchY, final int patchWidth, final int patchHeight) {
        // Refresh task: redraws the patch the same way as the render task, but neither reads nor
        // fills the text cache.
        return new CancellableTaskDefinition<Void, Void>() {
            @Override
            public Void doInBackground(Void... params) {
                //判断android系统版本
                if (Build.VERSION.SDK_INT >= 11
                 && Build.VERSION.SDK_INT < 14)
                    bm.eraseColor(0);

                //更新页面
                mCore.displayPatch(mPDFHandle, mScreenMode, bm, mPageNumber, sizeX, sizeY, patchX, patchY, patchWidth, patchHeight);

                return null;
            }

            @Override
            public void doCleanup() {
            }

            @Override
            public void doCancel() {
            }
        };
    }

    //点击不触发任何操作
    @Override
    public Hit passClickEvent(float docRelX, float docRelY) {
        // Every tap reports Hit.Nothing, whatever its position.
        return Hit.Nothing;
    }

    //释放资源
    @Override
    public void releaseResources() {
        // Each task field that is set is cancelled with interruption and cleared, and only then
        // does the base class release its own resources.
        if (mPassClick != null) {
            mPassClick.cancel(true);
            mPassClick = null;
        }
        if (mLoadWidgetAreas != null) {
            mLoadWidgetAreas.cancel(true);
            mLoadWidgetAreas = null;
        }
        if (mLoadAnnotations != null) {
            mLoadAnnotations.cancel(true);
            mLoadAnnotations = null;
        }
        if (mSetWidgetText != null) {
            mSetWidgetText.cancel(true);
            mSetWidgetText = null;
        }
        if (mSetWidgetChoice != null) {
            mSetWidgetChoice.cancel(true);
            mSetWidgetChoice = null;
        }

        if (mAddStrikeOut != null) {
            mAddStrikeOut.cancel(true);
            mAddStrikeOut = null;
        }
        if (mDeleteAnnotation != null) {
            mDeleteAnnotation.cancel(true);
            mDeleteAnnotation = null;
        }


        super.releaseResources();
    }

	//复制选项
	@Override

	public boolean copySelection() {

		// Reports that nothing was copied.
		return false;

	}

	//删除注释
	@Override

	public void deleteSelectedAnnotation() {

	}

	//取消注释
	@Override

	public void deselectAnnotation() {

	}

	//设置链接高量
	@Override

	public void setLinkHighlighting(boolean f) {

	}
	
	/**
	 * Scale changes are ignored by this view.
	 */
	@Override
	public void setScale(float scale)
	{
		
	}

}
