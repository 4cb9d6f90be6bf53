package com.zalratec.bookreadpdf.bookreadslideview;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.text.method.ScrollingMovementMethod;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.pelviro.digitallibrary.data.dao.BookMarkDao;
import com.pelviro.digitallibrary.data.dao.BookNoteDao;
import com.pelviro.digitallibrary.data.dao.TxtSettingsDao;
import com.pelviro.digitallibrary.utils.MessageUtil;
import com.jalriria.BookReadHttpOperate;
import com.jalriria.DrawShareBmp;
import com.jalriria.Func;
import com.jalriria.readtimemonitor;
import com.zalratec.booknotes.BookNoteEdit;
import com.zalratec.booknotes.BookNoteType;
import com.zalratec.booknotes.OnDrawBookNotes;
import com.zalratec.booknotes.ParseNoteXml;
import com.zalratec.bookreadpdf.bookreadinfoview.PDFViewInfoActivity;
import com.zalratec.ycanbookreader.R;
import com.pelviro.OutlineItem;
import com.pelviro.PDFLib;
import com.pelviro.PDFText;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * Per-book reading state lives in instance fields, while note storage, the book id, search
 * highlights and day mode sit in static fields that belong to the class, so they are not tied to
 * one instance.
 */
public class PDFViewShowActivity extends Activity
{
    /**
     * Runs once when the class is initialized, so both native libraries are loaded before openPDF
     * makes its first PDFLib call.
     */
    static
    {
        // Loaded ahead of the PDF library in this block; keep this order when adding libraries.
        System.loadLibrary("stlport_shared");
        System.loadLibrary("com_pelviro_PDFLib");
    }

	/**
	 * Anchor view for every showAtLocation call; it is null until mDocView has been placed in the
	 * content view, so popups can only be shown after the PDF is open.
	 */
	private View mainview=null;
	private YcanPDFReaderView mDocView = null;

    /**
     * Screen width and height in pixels, read once in onCreate before the init methods run; the
     * popup placement code clamps page sizes against them and the chapter-title popup is sized
     * from them.
     */
    private int ScreenW=0;
    private int ScreenH=0;
    private Func m_Func=null;
    private boolean isPad = false;

    //页码显示
    private PopupWindow PDFShowCurpagePop=null;
    /**
     * Recreated every time the page label is tapped, so each go-to-page dialog starts with an
     * empty field.
     */
    private EditText goPageEdit = null;
    private AlertDialog.Builder buildergotopage = null;

    //搜索查询
	private PopupWindow SearchWordPop=null;
    private EditText SearchWordView=null;
    /**
     * Last searched term, written on the UI thread by SearchWordAction and read by the search
     * runnables on worker threads and by GetSearchRect.
     */
    private String strKeyWord="";
    private View SearchWordPopView=null;
    private PopupWindow SearchWordPN=null;
    private Button btnSearchCancel= null;

    //工具条
    private View layoutmenubottom=null;
	private PopupWindow popWindowBookReadBottomMenu=null;
	private View layoutChapterTitle=null;
	private PopupWindow popWindowBookReadChapterTitle=null;
	private View rlybookreadmenuchapter=null;
	private TextView ChapterTitleShow=null;
    private SeekBar seekbar=null;
    /**
     * Gate for onProgressChanged: chapter seeking reacts to progress changes only after a touch on
     * the seek bar or a press on the previous or next chapter button has set it.
     */
    private boolean startSeekBar=false;
    private ImageView menuat_night=null;
    /**
     * Becomes true once GetChapter has filled BookChapterDataItem; the chapter buttons and seek
     * bar show a loading toast until then.
     */
    private boolean bChapterData=false;

    private String StrViewType=null;
    private TextView Tvbookreadpageturningsimulation=null;

    /**
     * Top-level outline entries in outline order, each a map with "ChapterPage" (1-based page) and
     * "ChapterTitle"; seek bar progress is an index into this list.
     */
    private List<Map<String, Object>> BookChapterDataItem=null;

    //高级菜单
	private PopupWindow popWindowBookReadMore=null;
    private View llybookreadmenumore=null;
	private BookMarkDao bookMarkDao=null;
    private SimpleDateFormat BookMarkDateFormat=null;
	private ImageView ivbookreadmorebookmark=null;

    //画图
    private PopupWindow popWindowDrawing=null;
    private View llydrawing=null;
    private PopupWindow popWindowDrawingpencil=null;
    private View llydrawingpencil=null;

    //顶部菜单
    private View layoutmenutop=null;
    private PopupWindow popWindowBookReadBookReadTopMenu=null;

    //选择文字条
    private PopupWindow BookSelectTextPop=null;
    private View bookselecttextpoplayout=null;
    private LinearLayout llypopselectarrowsup=null;
    private LinearLayout llypopselectarrowsdown=null;
    /**
     * Decoded only so that SelectBmpH holds the height of the selection image, which the selection
     * bar placement adds to its own height.
     */
    private Bitmap SelectBmp=null;
    private int SelectBmpH=0;
    /**
     * Margin in pixels: the selection and note popups are this much narrower than the screen and
     * are shown at half of it from the left, which leaves 10 px on each side, and arrow paddings
     * are shifted by it.
     */
    private int SelcttRightLeftPos=20;

    //笔记工具条
    private PopupWindow BookNotepop=null;
    private View booknotepoplayout=null;
    private LinearLayout llypopbooknotearrowsup=null;
    private LinearLayout llypopbooknotearrowsdown=null;

    private ImageView ivpopbooknotecolorone=null;
    private ImageView ivpopbooknotecolortwo=null;
    private ImageView ivpopbooknotecolorthree=null;

    private RelativeLayout rlypopbooknotetext=null;
    private RelativeLayout rlypopbooknotecopy=null;
    private RelativeLayout rlypopbooknotecancel=null;

    private PopupWindow BookNotetipPop=null;
    private View booknotetippoplayout=null;
    private TextView tvbooknotetip=null;
    private LinearLayout llypopbooknotetipearrowsup=null;
    private LinearLayout llypopbooknotetiparrowsdown=null;
    /**
     * Measured width of the note-tip layout without text, added to the measured text width to get
     * the full tip width.
     */
    private int PopNoteTipW=0;

    //笔记记录
    private String mstrBookNotes=null;
    /**
     * Text or shape label of the note the note and tip popups currently refer to; set by
     * onCompleteNoteBar and onClickNoteTipBar, passed on to BookNoteEdit or the share image, and
     * cleared before the editor is started.
     */
    private String mstrSelText=null;
    /**
     * NoteID of the current note as written in its XML, used to find its server id when deleting
     * and to edit its colour.
     */
    private String mstrNoteId=null;
    /**
     * Local DAO row id of the current note, used for deletion and colour edits.
     */
    private String mstrBookDaoId=null;

    /**
     * Created once in onCreate and kept across instances because the static setBookNotesData
     * rewrites note XML through it.
     */
    private static ParseNoteXml m_ParseNoteXml=null;
    private static TextView ShowCurPageEt=null;
    /**
     * Zero-based index of the page whose search hits are highlighted, or -1 for none; set by
     * searchhandler and reset in onDestroy.
     */
    protected static int SearchWordPage=-1;
    /**
     * Highlight rectangles for the search hits on SearchWordPage, rebuilt by GetSearchRect each
     * time a page with a match is found.
     */
    protected static List<Rect> mCurPDFTextRect=null;
    public static boolean bDayMode=false;
    /**
     * Set to true right before resetupChildren after a bookmark change or a return from another
     * screen, so the reader view redraws with the changed state.
     */
    protected static boolean bAddBookMark=false;

    /**
     * Static so the server callbacks setBookNotesData and setBookNotesServerId can write notes
     * without an instance; created in the first onCreate.
     */
    private static BookNoteDao mBookNoteDao=null;

    private PDFLib mLib=null;
    /**
     * Native document handle, 0 until openPDF; every PDFLib call and the page adapter use it, and
     * onDestroy closes and frees it.
     */
    private long hPDF=0;
    private String strUsePath="";
    /**
     * Page count read from the document in openPDF; static so the static ShowCurPagePop can format
     * the page label.
     */
    private static int mMaxPage=2;
    /**
     * One-based page number; the reader view uses zero-based indexes, which is why code subtracts
     * 1 when setting the view and adds 1 when reading it.
     */
    private int mCurPage=1;
    private String filePath=null;
    /**
     * Static because setBookNotesData and the other static note methods need it without an
     * instance.
     */
    private static String bookId=null;
    private String bookName=null;
    private String strauthor=null;
    private String key=null;
    private String strUserName=null;

    private String strCoverPath=null;
    private String strPortraitPath=null;
    /**
     * Outline read on the getBookOutLineItemData thread; GetChapter turns its top-level entries
     * into chapters, and the catalog screen receives it whole.
     */
    private List<OutlineItem> OutLineItems=null;

    public static BookReadHttpOperate mbookreadhttpoperate=null;
    /**
     * 0 while the note sync started in onCreate is pending, 1 once setBookNotesData has stored the
     * result; the catalog button opens only when this and lOutLineState are both 1.
     */
    private static long lBookNoteState=0;
    /**
     * Set to 1 by the handler whatever the outline outcome, so an empty or failed outline still
     * lets the catalog open.
     */
    private long lOutLineState=0;

    /**
     * Single progress dialog shared by the init step and the three searches; while it shows, the
     * previous and next search buttons do nothing.
     */
    private ProgressDialog mDialog=null;

    //阅读时长
    private readtimemonitor m_readtimemonitor=null;
    /**
     * Start mark from readtimemonitor for the current reading stretch, captured by TimerContor.
     */
    private long CurDataTime=0;
    /**
     * Accumulated reading time: the elapsed span since CurDataTime is added when the inactivity
     * countdown runs out or when onPause stops the timer.
     */
    private long TotalvalidTime=0;
    private long TotalvalidTimetmp=0;
    private Timer BookReadtimer=null;
    /**
     * Ticks left before the reading timer stops; TimerContor resets it to readtimemonitor.STOPTIME
     * on every touch, key or resume.
     */
    private long validTime=0;
    private TimerTask m_TimerTask=null;
    /**
     * Start time of the current reading stretch in "yyyy-MM-dd-HH-mm-ss" form, set in openPDF and
     * onResume and sent with the reading time in onPause.
     */
    private String strstartReadData=null;

    /**
     * Screen mode handed to the page adapter in openPDF; set by SetLibHttpOperate.
     */
    public static long mscreenMode=0;

    private TxtSettingsDao mTxtSettingsDao=null;
    /**
     * Settings row "1" from TxtSettingsDao; the keys "mode" and "viewtype" are read and updated
     * here.
     */
    private Map<String, Object> textSetInfo=null;

    protected OnDrawBookNotes mDrawBookNote=null;
    private BookNoteType mBookNoteType=null;
    public boolean runnings=true;
    private DrawShareBmp mDrawShareBmp=null;

    /**
     * Stores the HTTP helper and screen mode in static fields, so it is called before the activity
     * is started; onCreate, openPDF and later actions read both values.
     */
    public static void SetLibHttpOperate(BookReadHttpOperate bookreadhttpoperate,long screenMode)
    {
        mbookreadhttpoperate=bookreadhttpoperate;
        mscreenMode=screenMode;
    }

    /**
     * Clears the static search highlight state, asks the server to sync this book's notes one
     * more time and closes the book's native handle before the activity goes away.
     */
    @Override
	protected void onDestroy()
	{
        // The highlight list is static and would otherwise still hold this book's rectangles when
        // the next book opens.
        if(mCurPDFTextRect!=null)
        {
            mCurPDFTextRect.clear();
        }

        SearchWordPage=-1;

        Map<String, Object> params = new HashMap<String, Object>();

        List<Map<String, Object>> maps=mBookNoteDao.findlatestTime(bookId);
        if(maps!=null)
        {
            maps.get(0).get("lastSyncTime").toString();
        }

        // Same bookId and type "1" pair that onCreate sends, asking the server for one more note
        // sync as the book closes.
        params.put("bookId",bookId);
        params.put("type","1");

        // SyncUserBookNote is only sent when an HTTP helper was set.
        if(mbookreadhttpoperate!=null)
        {
            mbookreadhttpoperate.SyncUserBookNote(params);
        }

        // The handle and its file exist once openPDF has run.
        if(mLib!=null)
        {
            mLib.closeFile(hPDF);
            mLib.freeHandle(hPDF);
        }

		super.onDestroy();
	}

    /**
     * Applies the server's note list to local storage and then uploads local-only notes. It
     * deletes the book's server-sourced rows, inserts the server notes with their fields renamed
     * to local columns, renumbers the surviving local notes after the highest stored index, sends
     * each of them through AddUserBookNote and finally sets lBookNoteState to 1. It relies on
     * onCreate having created mBookNoteDao and m_ParseNoteXml.
     */
    public static void setBookNotesData(List<Map<String, Object>> data)
    {
        // Clears rows that came from the server, so the incoming list replaces them instead of
        // being added twice.
        mBookNoteDao.DeleteByServerid(bookId);

        if(data!=null)
        {
            if(data.size()>0)
            {
                Map<String, Object> map=null;
                for(int i=0;i<data.size();i++)
                {
                    map = data.get(i);
                    String strServerId=map.get("id").toString();
                    // When a row with this server id is still found, rows holding the incoming
                    // annotationIndex are removed so the insert below does not leave two notes
                    // with one index.
                    List<Map<String, Object>> serverIdmap=mBookNoteDao.findListByServerid(bookId,strServerId);

                    if(serverIdmap!=null)
                    {
                        mBookNoteDao.deleteByNoteId(bookId,map.get("annotationIndex").toString());
                    }
                    // Server maps carry the XML in "annotation" and the server key in "id"; they
                    // are renamed to the local "context" and "serverId" columns, "addTime" is
                    // dropped and "lastSyncTime" is stamped before the map is stored.
                    String annotationTmp=map.get("annotation").toString();
                    map.put("context",annotationTmp);
                    map.remove("annotation");

                    map.put("serverId",map.get("id").toString());
                    map.put("lastSyncTime",(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")).format(new Date(System.currentTimeMillis())));
                    map.remove("id");
                    map.remove("addTime");

                    mBookNoteDao.add(map);
                }
            }
        }

        // Highest annotationIndex now stored for the book, taken from the first row
        // findBookNoteMaxId returns, or 0 when it returns null; local notes are numbered after it.
        int intLastMaxNoteId=0;

        List<Map<String, Object>> justupdate=mBookNoteDao.findBookNoteMaxId(bookId);
        if(justupdate!=null)
        {
            intLastMaxNoteId=Integer.valueOf(justupdate.get(0).get("annotationIndex").toString());
        }

        //根据内容判断是否有重复，重复就删除
        List<Map<String, Object>> localMaps=mBookNoteDao.findListNoServerid(bookId);
        if(localMaps!=null)
        {
            if(localMaps.size()>0)
            {
                for(int i=0;i<localMaps.size();i++)
                {
                    Map<String, Object> map=localMaps.get(i);
                    String strNoteIdTmp=map.get("annotationIndex").toString();
                    String strContent=map.get("context").toString();

                    // A true result means the note duplicated stored content and was deleted; only
                    // kept notes get a new index.
                    boolean bDelete=mBookNoteDao.deleteDuplicateNotes(bookId,strNoteIdTmp,strContent);
                    if(!bDelete)
                    {
                        intLastMaxNoteId++;
                        strContent=map.get("context").toString();
                        // The NoteID attribute inside the XML and the annotationIndex column are
                        // both set to the new number so they stay equal; for example, with 7 as
                        // the stored maximum, two kept local notes become 8 and 9.
                        m_ParseNoteXml.ParseNoteXmlData(strContent);
                        m_ParseNoteXml.SetAttributeValue("NoteID",String.valueOf(intLastMaxNoteId));
                        String strXmlContent= m_ParseNoteXml.getxml();
                        mBookNoteDao.updata(map.get("id").toString(),strXmlContent);
                        mBookNoteDao.updataannotationIndex(map.get("id").toString(),String.valueOf(intLastMaxNoteId));

                        // Upload request for the renumbered note; bookdaoId carries the local row
                        // id along with the note.
                        Map<String, Object> udpdate = new HashMap<String, Object>();
                        udpdate.put("bookId",bookId);
                        udpdate.put("pageNum",map.get("pageNum").toString());
                        udpdate.put("annotationIndex",String.valueOf(intLastMaxNoteId));
                        udpdate.put("addTime",m_ParseNoteXml.GetAttributeValue("Time"));
                        udpdate.put("annotation",strXmlContent);
                        udpdate.put("type","1");
                        udpdate.put("bookdaoId",map.get("id"));

                        mbookreadhttpoperate.AddUserBookNote(udpdate);
                    }
                }
            }
        }

        // Marks the sync as finished, which together with lOutLineState allows the catalog screen
        // to open.
        lBookNoteState=1;
    }

    /**
     * Stores the id the server assigned to a note; the node id is passed as the second argument to
     * updataServerId.
     */
    public static void setBookNotesServerId(String nodeId,String serverId)
    {
        mBookNoteDao.updataServerId(serverId,nodeId);
    }

    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // Full-screen window without limits; requestWindowFeature must come before any
        // setContentView, which happens later either here or in the handler.
        super.onCreate(savedInstanceState);

        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
        getWindow().setAttributes(lp);
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);

        // Func and the other helpers are created lazily; the static DAO and note parser below
        // survive from an earlier instance and are then reused.
        if(m_Func==null)
        {
            m_Func=new Func(this);
            m_Func.initBeepSound();
            isPad=m_Func.isTabletDevice(getApplication());
        }

        if(m_readtimemonitor==null)
        {
            m_readtimemonitor=new readtimemonitor(this);
        }

        if(bookMarkDao==null)
        {
            bookMarkDao=new BookMarkDao(this);
        }
        if(mBookNoteDao==null)
        {
            mBookNoteDao=new BookNoteDao(this);
        }
        if(mTxtSettingsDao==null)
        {
            mTxtSettingsDao=new TxtSettingsDao(this);
        }

        if(m_ParseNoteXml==null)
        {
            m_ParseNoteXml=new ParseNoteXml(this.getApplicationContext());
        }

        if(mDrawBookNote==null)
        {
            mDrawBookNote=new OnDrawBookNotes(this.getApplicationContext());
        }

        if(mBookNoteType==null)
        {
            mBookNoteType=new BookNoteType(this.getApplicationContext());
        }

        if(mDrawShareBmp==null)
        {
            mDrawShareBmp=new DrawShareBmp(this.getApplicationContext());
        }

        // Screen size must be known before the init methods, since InitToolBarLly sizes the
        // chapter-title popup from it.
        DisplayMetrics metrics = new DisplayMetrics();
        ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(metrics);
        ScreenW=metrics.widthPixels;
        ScreenH=metrics.heightPixels;

        // The popups are built before the PDF opens because openPDF writes the page label and the
        // mode code below uses menuat_night.
        initShowCurPage();
        initSearchWord();
        initSearchWordNP();
        initSelectText();
        initBookNote();
        initBookNoteTip();
        InitToolBarLly();
        InitTopBar();
        InitLayoutBookReadMore();
        InitLayoutDrawing();
        InitLayoutDrawingpencil();

        Intent iin= getIntent();
        strUserName=iin.getStringExtra("username");
        filePath=iin.getStringExtra("path");
        strCoverPath=iin.getStringExtra("coverpath");
        strPortraitPath=iin.getStringExtra("portraitpath");

        // "-1" or "0" mean no saved position and start at page 1; any other value is parsed, so
        // "12" gives mCurPage 12 and view index 11.
        String intpageNum=iin.getStringExtra("pageNum");

        if(intpageNum.equals("-1")||intpageNum.equals("0"))
        {
            mCurPage=1;
        }
        else
        {
            mCurPage=Integer.parseInt(intpageNum);
        }

        // bookId is set before the sync request and openPDF because both use it, and the static
        // note methods read it later.
        bookId=iin.getStringExtra("bookId");
        bookName=iin.getStringExtra("bookName");
        strauthor=iin.getStringExtra("author");
        key=iin.getStringExtra("key");

        // Note sync request for this book; the answer arrives through setBookNotesData, which sets
        // lBookNoteState to 1.
        Map<String, Object> params = new HashMap<String, Object>();

        mBookNoteDao.findlatestTime(bookId);

        params.put("bookId", bookId);
        params.put("type", "1");
        // The flag is static: the book opened before may have set it, so this book's catalog waits
        // for this book's sync.
        lBookNoteState=0;
        if(mbookreadhttpoperate!=null)
        {
            mbookreadhttpoperate.SyncUserBookNote(params);
        }

        // An empty string means the folder does not exist yet and it is created under the returned
        // path.
        strUsePath = m_Func.isUserDirExists();
        if (strUsePath.equals(""))
        {
            strUsePath = m_Func.CreateUserDir();
        }

        // The temporary folder is emptied of PDF temp files on every open.
        String strtmpFilePath=m_Func.isUserTmpDirExists();
        if(strtmpFilePath.equals(""))
        {
            strtmpFilePath=m_Func.CreateFilesTmpDir(strUsePath);
        }

        m_Func.delPDFTmpFile(strtmpFilePath);

        // Without the resource folder the file cannot be opened yet: a worker creates it under a
        // progress dialog and the handler calls openPDF on success; with the folder present the
        // book opens here.
        String strPDFRc = m_Func.isUserRcDirExists();
        if(strPDFRc.equals(""))
        {
            mDialog = ProgressDialog.show(PDFViewShowActivity.this, "", "initializing... The Application data is ready...", true);
            new Thread(setInitPDFOpenData).start();
        }
        else
        {
            openPDF();

            // The reader view is wrapped in a RelativeLayout and becomes mainview, the anchor for
            // all popups; the handler repeats the same three steps after the deferred open.
            RelativeLayout rl = new RelativeLayout(this);
            rl.addView(mDocView);
            setContentView(rl);
            mainview=mDocView;
        }

        // Settings row "1" is created with default values when missing and read again, so
        // textSetInfo is non-null below.
        textSetInfo=mTxtSettingsDao.getSettings("1");

        if(textSetInfo==null)
        {
            mTxtSettingsDao.add("","","","","","","1","1","");
            textSetInfo=mTxtSettingsDao.getSettings("1");
        }

        // Stored mode "2" turns bDayMode on and shows the daytime icon, "1" leaves the defaults,
        // and any other value, such as the "0" that setDayMode writes, shows the night icon.
        String strModeTmp=textSetInfo.get("mode").toString();

        if(strModeTmp.equals("2"))
        {
            bDayMode=true;
            menuat_night.setImageResource(R.drawable.daytimebottommenu);
            ShowCurPageEt.setTextColor(0x66FFFFFF);
        }
        else if(!strModeTmp.equals("1"))
        {
            // Reached for values other than "1" and "2".
            menuat_night.setImageResource(R.drawable.nightbottommenu);
        }
    }

    /**
     * Both the catalog screen and BookNoteEdit are started with request code 1 and come back here;
     * a "GoPageNum" other than -1 jumps to that 1-based page.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        Bundle bundle=data.getExtras();
        int gotopageNum=bundle.getInt("GoPageNum");

        if(gotopageNum != -1)
        {
            mCurPage=gotopageNum;
            mDocView.setDisplayedViewIndex(mCurPage - 1);
        }

        // The other screen may have changed bookmarks or notes, so the reader view is rebuilt with
        // the bookmark flag set.
        bAddBookMark=true;
        mDocView.resetupChildren();
    }

    /**
     * Opens the book and builds the reader view. It must run on the UI thread because it creates
     * views, and the step order matters: handle, resource path and open file come before the
     * outline thread and the page count that depend on them, and the adapter is set before the
     * first page is selected.
     */
    private void openPDF()
    {
        mLib = new PDFLib();
        // Native handle for this document; kept in hPDF and freed in onDestroy.
        hPDF=mLib.newHandle(0);

        mLib.setRCPath(hPDF, strUsePath, strUsePath, "");

        // filePath and key come from the intent extras read in onCreate.
        mLib.openFile(hPDF, filePath, key);

        // Start of the first reading stretch; onResume overwrites it on each later resume.
        this.strstartReadData = (new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss")).format(new Date());

        // The outline is read in parallel with building the view; the result reaches the UI thread
        // through the handler.
        new Thread(getBookOutLineItemData).start();

        // Page count for the label and the search bounds; for example, page 12 of 300 shows as "
        // 12/300 ".
        mMaxPage=(int) mLib.getMaxPage(hPDF);
        String s=" "+String.valueOf(mCurPage)+"/"+String.valueOf(mMaxPage)+" ";
        ShowCurPageEt.setText(s);

        // Anonymous subclass that routes the reader view's callbacks to this activity's popups,
        // note creation and reading timer.
        mDocView = new YcanPDFReaderView(this,bookId)
        {
        	@Override
        	protected void onTapMainDocArea(boolean bDayMode)
        	{
                // Menus toggle on a tap unless both search popups are showing, since both are
                // created in onCreate and the test passes when either one is hidden.
                if(((SearchWordPop!=null)&&(!SearchWordPop.isShowing()))
                        ||((SearchWordPN!=null)&&(!SearchWordPN.isShowing())))
                {
                    handleMenuState(bDayMode);
                }
        	}
        	
        	// Shows the note toolbar for a note just created or tapped, positioned against the
        	// note's two anchor points inside the visible page area.
        	@Override
        	protected void onCompleteNoteBar(String Type,String nodeId,String strNotes,String strContent,String bookdaoid,
                         String color, Vector<Float> vercetrspos,Vector<Float> vertorspos)
        	{
        		// Highlight (9) and underline (10) notes carry page text, so the bar offers copy;
        		// shape and pencil notes offer cancel instead.
        		if(Type.equalsIgnoreCase(String.valueOf(9)) || Type.equalsIgnoreCase(String.valueOf(10)))
        		{
        			rlypopbooknotecopy.setVisibility(View.VISIBLE);
        			rlypopbooknotecancel.setVisibility(View.GONE);
        		}
        		else
        		{
        			rlypopbooknotecopy.setVisibility(View.GONE);
        			rlypopbooknotecancel.setVisibility(View.VISIBLE);
        		}

				if(BookNotepop!=null)
				{
					// Marks the icon of the note's colour as selected; the three colour strings
					// are the same ones the colour buttons write.
					if(color.equalsIgnoreCase("130,145,44,238"))
                    {
                        ivpopbooknotecolorone.setImageResource(R.drawable.booknotecoloronesel);
                    }
					else if(color.equalsIgnoreCase("130,255,102,0"))
                    {
                        ivpopbooknotecolortwo.setImageResource(R.drawable.booknotecolortwosel);
                    }
					else if(color.equalsIgnoreCase("130,34,139,34"))
                    {
                        ivpopbooknotecolorthree.setImageResource(R.drawable.booknotecolorthreesel);
                    }
                    mstrBookNotes=strNotes;
                    mstrNoteId=nodeId;

                    // Empty content means a drawing, which gets a fixed shape label by type: 1, 2,
                    // 3, 4 and 13 match the line, arrow, ellipse, rectangle and pencil drawing
                    // modes. Any other type keeps the previous label, and a non-numeric type makes
                    // Integer.valueOf throw.
                    if(strContent.equals(""))
                    {
                        int type=Integer.valueOf(Type);
                        switch(type)
                        {
                            case 1:
                            {
                                mstrSelText="直线";
                            }
                                break;
                            case 2:
                            {
                                mstrSelText="箭头";
                            }
                                break;
                            case 3:
                            {
                                mstrSelText="椭圆";
                            }
                                break;
                            case 4:
                            {
                                mstrSelText="矩形";
                            }
                                break;
                            case 13:
                            {
                                mstrSelText="铅笔";
                            }
                                break;
                        }

                    }
                    else
                    {
                        mstrSelText=strContent;
                    }

                    mstrBookDaoId=bookdaoid;

                    tvbooknotetip.setText(strNotes);

                    // Page size on screen is the original size times the current zoom, clamped to
                    // the screen; for example, a 600-unit-wide page at zoom 1.5 is 900 px and
                    // becomes 720 on a 720 px screen.
                    int docHeight=(int) (mLib.getOriPageHeight(hPDF,mDocView.getDisplayedViewIndex()+1)*mLib.getZoom(hPDF));
                    int docWidth=(int) (mLib.getOriPageWidth(hPDF, mDocView.getDisplayedViewIndex()+1)*mLib.getZoom(hPDF));

                    int minShowDocHeight=Math.min(docHeight, ScreenH);
                    int minShowDocWidth=Math.min(docWidth, ScreenW);

                    // Valid before the first show because initBookNote measured the layout with an
                    // unspecified size.
                    int popHeight=BookNotepop.getContentView().getMeasuredHeight();
                    int popWidth=BookNotepop.getContentView().getMeasuredWidth();

                    // The first vector holds the upper anchor and the second the lower anchor of
                    // the note, each as x then y.
                    float clickposx=vercetrspos.get(0).floatValue();
        			float clickposy=vercetrspos.get(1).floatValue();
        			float clickpossx=vertorspos.get(0).floatValue();
        			float clickposey=vertorspos.get(1).floatValue();

        			// Placement picks one of three cases: above the upper anchor when there is
        			// room for the bar, vertically centred when neither above nor below fits,
        			// otherwise below the lower anchor.
        			if(clickposy>popHeight)
        			{
        				llypopbooknotearrowsup.setVisibility(View.INVISIBLE);
        				llypopbooknotearrowsdown.setVisibility(View.VISIBLE);
        				
        				// Near the right edge (x plus 40 reaching the visible width) the arrow
        				// sits 20 px left of x, and a padding wider than the bar falls back to the
        				// centre; for example, width 720 and x 700 give padding 680.
        				if((clickposx+(2*SelcttRightLeftPos))>=minShowDocWidth)
        				{
        					int pading=(int) clickposx-SelcttRightLeftPos;
        					if(pading>popWidth)
        					{
        						pading=(minShowDocWidth-SelcttRightLeftPos)/2;
        					}
        					llypopbooknotearrowsdown.setPadding(pading, 0 , 0, 0);
        				}
        				else
        				{
        					// Away from the edge the arrow sits 10 px right of x; a negative
        					// padding falls back to the centre.
        					int pading=(int) clickposx+SelcttRightLeftPos/2;
        					if(pading<0)
        					{
        						pading=(minShowDocWidth-SelcttRightLeftPos)/2;
        					}
        					llypopbooknotearrowsdown.setPadding(pading, 0 , 0, 0);
        				}

        				// x is half the margin so the bar, 20 px narrower than the screen, is
        				// centred; y puts the bar's bottom at the upper anchor.
        				BookNotepop.showAtLocation(mainview, Gravity.NO_GRAVITY, SelcttRightLeftPos/2, (int)clickposy-popHeight);
        			}
        			else if(minShowDocHeight-clickposey<=popHeight)
        			{
        				// Not enough room above and not enough room below, so the bar is centred
        				// vertically with a centred down arrow.
        				llypopbooknotearrowsup.setVisibility(View.INVISIBLE);
        				llypopbooknotearrowsdown.setVisibility(View.VISIBLE);
        				llypopbooknotearrowsdown.setPadding((minShowDocWidth-SelcttRightLeftPos)/2, 0, 0, 0);

        				BookNotepop.showAtLocation(mainview, Gravity.NO_GRAVITY, SelcttRightLeftPos/2, (minShowDocHeight-popHeight)/2);
        			}
        			else
        			{
        				// Room below: the bar hangs under the lower anchor with the arrow pointing
        				// up.
        				llypopbooknotearrowsup.setVisibility(View.VISIBLE);
        				llypopbooknotearrowsdown.setVisibility(View.INVISIBLE);
        				
        				if((clickposx+(2*SelcttRightLeftPos))>=minShowDocWidth)
        				{
        					int pading=(int) clickpossx-SelcttRightLeftPos;
        					if(pading>popWidth)
        					{
        						pading=(minShowDocWidth-SelcttRightLeftPos)/2;
        					}
        					llypopbooknotearrowsup.setPadding(pading, 0 , 0, 0);
        				}
        				else
        				{
        					int pading=(int) clickpossx+SelcttRightLeftPos/2;
        					if(pading<0)
        					{
        						pading=(minShowDocWidth-SelcttRightLeftPos)/2;
        					}
        					llypopbooknotearrowsup.setPadding(pading, 0 , 0, 0);
        				}

						// The top of the bar is placed at the lower anchor's y.
						BookNotepop.showAtLocation(mainview, Gravity.NO_GRAVITY, SelcttRightLeftPos / 2, (int) clickposey);
        			}
				}
        	}
        	
			// Shows or hides the selection bar; the same three-case placement as the note bar is
			// used, but the height includes the selection image, so the bar clears the handle
			// drawn at the selection's ends.
			@Override
        	protected void onSelectTextBar(Vector<Float> vercetrspos,Vector<Float> vertorspos,boolean bshow)
			{
				if(BookSelectTextPop!=null)
				{
					// With bshow false the bar is only dismissed.
					if(!bshow)
					{
						if(BookSelectTextPop.isShowing())
						{
							BookSelectTextPop.dismiss();
						}
					}
					else
					{
                        int docHeight=(int) (mLib.getOriPageHeight(hPDF,mDocView.getDisplayedViewIndex()+1)*mLib.getZoom(hPDF));
                        int docWidth=(int) (mLib.getOriPageWidth(hPDF, mDocView.getDisplayedViewIndex()+1)*mLib.getZoom(hPDF));

                        int minShowDocHeight=Math.min(docHeight, ScreenH);
                        int minShowDocWidth=Math.min(docWidth, ScreenW);

                        int popHeight=BookSelectTextPop.getContentView().getMeasuredHeight();
	        			// Space needed above the selection: bar height plus selection image
	        			// height; for example, 80 + 40 = 120, so an upper anchor at y 500 puts the
	        			// bar at y 380.
	        			int allHeight=SelectBmpH+popHeight;

	        			float clickposx=vercetrspos.get(0).floatValue();
	        			float clickposy=vercetrspos.get(1).floatValue();
	        			float clickpossx=vertorspos.get(0).floatValue();
	        			float clickposey=vertorspos.get(1).floatValue();

	        			if(clickposy>allHeight)
	        			{
	        				llypopselectarrowsup.setVisibility(View.INVISIBLE);
	        				llypopselectarrowsdown.setVisibility(View.VISIBLE);
	        				
	        				if((clickposx+(2*SelcttRightLeftPos))>=minShowDocWidth)
	        				{
	        					llypopselectarrowsdown.setPadding((int) clickposx-SelcttRightLeftPos, 0 , 0, 0);
	        				}
	        				else
	        				{
	        					llypopselectarrowsdown.setPadding((int) clickposx+SelcttRightLeftPos/2, 0 , 0, 0);
	        				}
	        				// The bar's top is allHeight above the upper anchor.
	        				BookSelectTextPop.showAtLocation(mainview, Gravity.NO_GRAVITY, SelcttRightLeftPos/2, (int)clickposy-allHeight);
	        			}
	        			else if(minShowDocHeight-clickposey<=allHeight)
	        			{
	        				llypopselectarrowsup.setVisibility(View.INVISIBLE);
	        				llypopselectarrowsdown.setVisibility(View.VISIBLE);
	        				llypopselectarrowsdown.setPadding((minShowDocWidth-SelcttRightLeftPos)/2, 0, 0, 0);

	        				// Centred case: the bar is placed by its own height only.
	        				BookSelectTextPop.showAtLocation(mainview, Gravity.NO_GRAVITY, SelcttRightLeftPos/2, (minShowDocHeight-popHeight)/2);
	        			}
	        			else
	        			{
	        				llypopselectarrowsup.setVisibility(View.VISIBLE);
	        				llypopselectarrowsdown.setVisibility(View.INVISIBLE);
	        				
	        				if((clickposx+(2*SelcttRightLeftPos))>=minShowDocWidth)
	        				{
	        					llypopselectarrowsup.setPadding((int) clickpossx-SelcttRightLeftPos, 0 , 0, 0);
	        				}
	        				else
	        				{
	        					llypopselectarrowsup.setPadding((int) clickpossx+SelcttRightLeftPos/2, 0 , 0, 0);
	        				}
	        				// Below the lower anchor plus the image height, so the handle stays
	        				// visible above the bar.
	        				BookSelectTextPop.showAtLocation(mainview, Gravity.NO_GRAVITY, SelcttRightLeftPos/2, (int)clickposey+SelectBmpH);
	        			}
					}
				}
			}
			
			// Forwards to Func.PalyShock.
			@Override
			protected void PalyShock()
			{
				m_Func.PalyShock();
			}

            // Any touch on the page restarts the inactivity countdown of the reading timer.
            @Override
            protected void onTouchTimeListen()
            {
                TimerContor();
            }

        	// A finished shape or pencil drawing is saved as a note with its draw type as the note
        	// type.
        	@Override
        	protected void onSaveDraw(long DrawType,PointF[][] arcs)
			{
				createNote(String.valueOf(DrawType),arcs);
			}

            // Shows the note-tip popup with a note's text near the tapped point; the popup width
            // follows the measured text, and the arrow is padded to point at the tap.
            @Override
            protected void onClickNoteTipBar(String type,String nodeId,String strContent,String strSerText,
                                             String bookDaoId,Vector<Float> VeceterRightLeft)
            {
                if(BookNotetipPop!=null)
                {
                    mstrBookNotes=strContent;
                    mstrNoteId=nodeId;

                    // Empty selected text means a drawing note, labelled by type as in
                    // onCompleteNoteBar.
                    if(strSerText.equals(""))
                    {
                        int typetmp=Integer.valueOf(type);
                        switch (typetmp)
                        {
                            case 1:
                            {
                                mstrSelText="直线";
                            }
                            break;
                            case 2:
                            {
                                mstrSelText="箭头";
                            }
                            break;
                            case 3:
                            {
                                mstrSelText="椭圆";
                            }
                            break;
                            case 4:
                            {
                                mstrSelText="矩形";
                            }
                            break;
                            case 13:
                            {
                                mstrSelText="铅笔";
                            }
                            break;
                        }
                    }
                    else
                    {
                        mstrSelText=strSerText;
                    }

                    mstrBookDaoId=bookDaoId;

                    tvbooknotetip.setText(strContent);

                    // Text width is the sum of the glyph widths from the TextView's paint; for
                    // example, three glyphs of 10 px with a 40 px layout width give 70.
                    int ntipcontentLen=strContent.length();
                    float strWidth=0.0f;
                    float[] widths=new float[ntipcontentLen];
                    tvbooknotetip.getPaint().getTextWidths(strContent, widths);
                    for(int i=0;i<ntipcontentLen;i++)
                    {
                        strWidth+=widths[i];
                    }

                    strWidth+=PopNoteTipW;

                    float showleft=0.0f;
                    boolean bsetpading=false;
                    // A tip within 20 px of the screen width is treated as full width and only the
                    // arrow moves; a narrower tip starts out centred on the screen.
                    if((strWidth+20)>=ScreenW)
                    {
                        bsetpading=true;
                    }
                    else
                    {
                        showleft=(ScreenW-strWidth)/2;
                    }

                    int paddingleft=0;
                    float layoutpadding=10;

                    float showxpos=VeceterRightLeft.get(0).floatValue();
                    float showypos=VeceterRightLeft.get(1).floatValue();
                    // Full width: the arrow points 20 px left of the tap when that still leaves at
                    // least 10 px, so x 100 gives 80 while x 25 stays 25.
                    if(bsetpading)
                    {
                        paddingleft=(int) showxpos;
                        if((paddingleft-20)>=10)
                        {
                            paddingleft-=20;
                        }
                    }
                    else
                    {
                        // Narrow tip: when half the tip plus 10 fits to the right of the tap, it
                        // starts at the tap if the tap is near the left edge and is otherwise
                        // centred on it.
                        float RishButtom=ScreenW-showxpos;
                        float stashCenter=strWidth/2;
                        if((stashCenter+10)<RishButtom)
                        {
                            if((showxpos+10)<stashCenter)
                            {
                                showleft=showxpos;
                            }
                            else
                            {
                                showleft=showxpos-stashCenter;
                            }
                        }
                        else
                        {
                            // Otherwise the centred position is kept unless it ends left of the
                            // tap, in which case the tip is right-aligned to the tap.
                            if((showleft+strWidth)<=showxpos)
                            {
                                showleft=showxpos-strWidth;
                            }
                        }
                        // The left offset is applied as layout padding of at least 10 px, and the
                        // arrow padding is measured from that offset; for example, width 720, tip
                        // 200 and tap x 400 give left 300 and arrow padding 100.
                        if(!(showleft<10))
                        {
                            layoutpadding=showleft;
                        }
                        paddingleft=(int) (showxpos-layoutpadding);
                        // An arrow padding past the tip width is pulled back by 40 px.
                        if(paddingleft>=strWidth)
                        {
                            paddingleft-=40;
                        }
                    }

                    // A tap in the lower half puts the tip above it, anchored from the screen
                    // bottom at ScreenH minus the tap y; a tap in the upper half puts it below the
                    // tap.
                    if(showypos>=(ScreenH/2))
                    {
                        llypopbooknotetipearrowsup.setVisibility(View.INVISIBLE);
                        llypopbooknotetiparrowsdown.setVisibility(View.VISIBLE);
                        llypopbooknotetiparrowsdown.setPadding(paddingleft, 0, 0, 0);
                        booknotetippoplayout.setPadding((int) layoutpadding, 0, 10, 0);
                        BookNotetipPop.showAtLocation(mainview, Gravity.LEFT|Gravity.BOTTOM, 0, (int)(ScreenH-showypos));
                    }
                    else
                    {
                        llypopbooknotetipearrowsup.setVisibility(View.VISIBLE);
                        llypopbooknotetiparrowsdown.setVisibility(View.INVISIBLE);
                        llypopbooknotetipearrowsup.setPadding(paddingleft, 0, 0, 0);
                        booknotetippoplayout.setPadding((int) layoutpadding, 0, 10, 0);
                        BookNotetipPop.showAtLocation(mainview, Gravity.NO_GRAVITY, 0, (int)showypos);
                    }
                }
            }
        };

        // The adapter renders pages from the same native handle and receives the screen mode set
        // through SetLibHttpOperate.
        mDocView.setAdapter(new YcanPDFPageAdapter(this,mLib,hPDF,bookId,mscreenMode));

        // Opens at the page requested by the intent, converted to a zero-based index.
        mDocView.setDisplayedViewIndex(mCurPage-1);
    }

    /**
     * Reports the reading position and reading time whenever the activity leaves the foreground;
     * the page sent is the displayed index plus 1.
     */
    @Override
    public void onPause()
    {
    	Map<String, Object> params = new HashMap<String, Object>();
		params.put("bookId", bookId);
		params.put("pageNum", mDocView.getDisplayedViewIndex()+1);
		params.put("maxPage", mMaxPage);
		params.put("type", "1");

        mbookreadhttpoperate.SynchReadSchedule(params);

        //阅读时间
        if(this.TotalvalidTime==0)
        {
            // With nothing accumulated yet the elapsed span is added unconditionally; otherwise it
            // is added only while the timer is still running, because an expired countdown has
            // already added its span in Timehandler.
            this.TotalvalidTime+=m_readtimemonitor.CurDataTime()-this.CurDataTime;
            if(BookReadtimer!=null&&m_TimerTask!=null)
            {
                BookReadtimer.cancel();
                BookReadtimer=null;

                m_TimerTask.cancel();
                m_TimerTask=null;
            }
        }
        else
        {
            if(BookReadtimer!=null||m_TimerTask!=null)
            {
                if(BookReadtimer!=null&&m_TimerTask!=null)
                {
                    BookReadtimer.cancel();
                    BookReadtimer=null;

                    m_TimerTask.cancel();
                    m_TimerTask=null;
                    this.TotalvalidTime+=m_readtimemonitor.CurDataTime()-this.CurDataTime;
                }
            }
        }

        // Sends the reading time together with the start stamp set in openPDF or onResume.
        mbookreadhttpoperate.AddUserReadBookTime(bookId,strstartReadData);

        super.onPause();
    }

    /**
     * Each resume starts a new reading stretch with a fresh stamp and restarts the timer; it also
     * runs after onCreate, so the first timer starts here.
     */
    @Override
    public void onResume()
    {
    	this.strstartReadData = (new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss")).format(new Date());
        TimerContor();

        super.onResume();
    }

    /**
     * Back closes the innermost open layer first: the selection bar, then the search popups, then
     * menus and drawing bars, and finishes the activity only when nothing is open; the menu key
     * toggles the reading menus.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        Log.d("PDFActivity", "onKeyDown");
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
            {
            	// Closing the selection bar also clears the selection drawn on the page.
            	if((BookSelectTextPop!=null)&&BookSelectTextPop.isShowing())
            	{
            		BookSelectTextPop.dismiss();
                    mDocView.invalidateSelectText();
            		return false;
            	}
                // Either search popup open closes both.
                if(((SearchWordPop!=null)&&SearchWordPop.isShowing())
                        ||((SearchWordPN!=null)&&SearchWordPN.isShowing()))
                {
                    SearchWordPop.dismiss();
                    SearchWordPN.dismiss();
                    return false;
                }

                // The reading menu counts as open only when both the top and bottom bars are
                // showing.
                if(popWindowBookReadBottomMenu!=null&&popWindowBookReadBottomMenu.isShowing()
                        &&popWindowBookReadBookReadTopMenu!=null&&popWindowBookReadBookReadTopMenu.isShowing())
                {
                	HideMenu();
                	return false;
                }
                else if(popWindowBookReadMore!=null&&popWindowBookReadMore.isShowing())
                {
            		HideMenu();
                	return false;
                }
                else if((popWindowDrawingpencil!=null)&&popWindowDrawingpencil.isShowing())
                {
                    HideMenu();
                    return false;
                }
                else if((popWindowDrawing!=null)&&popWindowDrawing.isShowing())
                {
                    HideMenu();
                    return false;
                }

                // No popup was open, so back leaves the reader; onPause and onDestroy then report
                // progress and close the document.
                finish();
                return false;
            }
            case KeyEvent.KEYCODE_MENU:
            {
            	// The menu key counts as activity and restarts the reading timer before anything
            	// else.
            	TimerContor();
                if((SearchWordPop!=null)&&SearchWordPop.isShowing())
                {
                    return false;
                }

                if((SearchWordPN!=null)&&SearchWordPN.isShowing())
                {
                    return false;
                }

                if((popWindowBookReadBottomMenu!=null)&&popWindowBookReadBottomMenu.isShowing()
                		&&popWindowBookReadBookReadTopMenu!=null&&popWindowBookReadBookReadTopMenu.isShowing())
                {
                    HideMenu();
                }
                else if(popWindowBookReadMore!=null&&popWindowBookReadMore.isShowing())
                {
                	HideMenu();
                }
                else
                {
                	ShowMenu();
                }
                return false;
            }
        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * Decides what a tap on the page does to the menus; the parameter comes from the reader view
     * and hides the static field of the same name. With it true a tap with no open menu shows the
     * menus, with it false taps only hide them; for example, the bottom bar showing alone shows
     * the menus in the first case and does nothing in the second.
     */
    private void handleMenuState(boolean bDayMode)
    {
        if (bDayMode)
        {
            if (popWindowBookReadBottomMenu != null && popWindowBookReadBottomMenu.isShowing())
            {
                if (popWindowBookReadBookReadTopMenu != null && popWindowBookReadBookReadTopMenu.isShowing())
                {
                    HideMenu();
                }
                else if (popWindowBookReadMore != null && popWindowBookReadMore.isShowing())
                {
                    HideMenu();
                }
                else if ((popWindowDrawing != null) && popWindowDrawing.isShowing())
                {
                    HideMenu();
                }
                else
                {
                    ShowMenu();
                }
            }
            else if (popWindowBookReadMore != null && popWindowBookReadMore.isShowing())
            {
                HideMenu();
            }
            else if ((popWindowDrawing != null) && popWindowDrawing.isShowing())
            {
                HideMenu();
            }
            else
            {
                ShowMenu();
            }
        }
        else
        {
            if (popWindowBookReadBottomMenu != null && popWindowBookReadBottomMenu.isShowing())
            {
                if (popWindowBookReadBookReadTopMenu != null && popWindowBookReadBookReadTopMenu.isShowing())
                {
                    HideMenu();
                }
                else if (popWindowBookReadMore != null && popWindowBookReadMore.isShowing())
                {
                    HideMenu();
                }
                else if ((popWindowDrawing != null) && popWindowDrawing.isShowing())
                {
                    HideMenu();
                }
            }
            else if (popWindowBookReadMore != null && popWindowBookReadMore.isShowing())
            {
                HideMenu();
            }
            else if ((popWindowDrawing != null) && popWindowDrawing.isShowing())
            {
                HideMenu();
            }
        }
    }
    
    /**
     * One listener serves every control created by the init methods, dispatching on the view id.
     */
    private View.OnClickListener listener=new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			switch(v.getId())
			{
				// Popups are dismissed before finishing so none stays attached to the closing
				// window.
				case R.id.Iv_bookreadback:
				{
					HideMenu();
					finish();
				}
				break;
				// Closes the menus and opens the search field with the keyboard.
				case R.id.Iv_bookreadwordseacrh:
				{
					HideMenu();
					SearchWordshow();
				}
				break;
				// Moves the chapter seek bar one step back; startSeekBar lets onProgressChanged
				// react, and since the change is not from the user it also turns to that chapter's
				// page.
				case R.id.Iv_bookreadmenuprevchapter:
				{
					if(bChapterData)
					{
						int nCurSch=seekbar.getProgress();
						if(nCurSch!=0)
						{
							startSeekBar=true;
							seekbar.setProgress(nCurSch-1);		
						}
						else
						{
							Toast.makeText(getApplicationContext(), "已经到第一章", 100).show();
						}
					}
					else
					{
						Toast.makeText(getApplicationContext(), "章节信息正在加载...", 100).show();
					}
				}
				break;
				// One step forward, stopping at the last index of BookChapterDataItem.
				case R.id.Iv_bookreadmenunextchapter:
				{
					if(bChapterData)
					{
						int nCurSch=seekbar.getProgress();
						if(nCurSch!=(BookChapterDataItem.size()-1))
						{
							startSeekBar=true;
							seekbar.setProgress(nCurSch+1);		
						}
						else
						{
							Toast.makeText(getApplicationContext(), "已经到最后一章", 100).show();
						}
					}
					else
					{
						Toast.makeText(getApplicationContext(), "章节信息正在加载...", 100).show();
					}
				}
				break;
				// Opens the catalog screen with the outline, the current page and the book id, but
				// only after both the outline and the note sync have finished; its result comes
				// back to onActivityResult with request code 1.
				case R.id.lly_bookreadmenucatalog:
				{
					HideMenu();
					if((lOutLineState==1)&&(lBookNoteState==1))
					{
						Intent intent = new Intent();
			            intent.setClass(PDFViewShowActivity.this, PDFViewInfoActivity.class);
			            Bundle mbundle=new Bundle();      
			            // The outline list is passed as a Serializable extra, so OutlineItem and
			            // the list it is held in must be serializable.
			            mbundle.putSerializable("outlineItems", (Serializable)OutLineItems); 
			            intent.putExtras(mbundle);
			            
			            intent.putExtra("currentPage", mCurPage);
			            intent.putExtra("bookId", bookId);
			            intent.putExtra("bookname", bookName);
						
			        	startActivityForResult(intent, 1);
					}
					else
					{
						Toast.makeText(getApplicationContext(), "文件数据正在加载，请稍后打开...", Toast.LENGTH_SHORT).show();
					}
				}
				break;
				// The rotate control is hidden in InitToolBarLly; this branch only shows a
				// progress toast.
				case R.id.lly_bookreadmenurotate:
				{
					Toast.makeText(getApplicationContext(), "正在处理中...", Toast.LENGTH_SHORT).show();
				}
				break;
				// Toggles day mode and stores it, then closes the menus.
				case R.id.lly_bookreadmenudaymode:
				{
					setDayMode();
					HideMenu();
				}
				break;
                // This control opens the drawing bar and closes the reading menus and the chapter
                // title.
                case R.id.lly_bookreadmenushare:
                {
                    popWindowDrawing.showAtLocation(mainview, Gravity.BOTTOM, 0, 0);

                    popWindowBookReadBottomMenu.dismiss();
                    popWindowBookReadBookReadTopMenu.dismiss();
                    popWindowBookReadChapterTitle.dismiss();
                }
                break;
				// Opens the more menu; the bookmark icon reflects whether the displayed page
				// already has a bookmark.
				case R.id.lly_bookreadmenumoremain:
				{
					popWindowBookReadMore.showAtLocation(mainview, Gravity.BOTTOM, 0, 0);
					
					int pagenum=mDocView.getDisplayedViewIndex()+1;
					Map<String, Object> result=bookMarkDao.findOne(bookId, String.valueOf(pagenum));
			        if (result!=null)
			        {
			        	ivbookreadmorebookmark.setImageResource(R.drawable.bookmarkadd);
			        }
			        else
			        {
			        	ivbookreadmorebookmark.setImageResource(R.drawable.bookmarkaddinit);
			        }
			        
					popWindowBookReadBottomMenu.dismiss();
			    	popWindowBookReadBookReadTopMenu.dismiss();
			    	popWindowBookReadChapterTitle.dismiss();
				}
				break;
				// Selects slide page turning and stores view type "1", but only when the settings
				// row already has a "viewtype" entry.
				case R.id.lly_bookreadmenumorepageturningslide:
				{
					Toast.makeText(getApplicationContext(), "滑动翻页", Toast.LENGTH_SHORT).show();
					StrViewType="1";
					Tvbookreadpageturningsimulation.setBackgroundResource(R.drawable.slidetvstyle);
			        if(textSetInfo!=null)
			        {
			        	if(textSetInfo.get("viewtype")!=null)
			            {
			            	Map<String, String> params = new HashMap<String, String>();
				    		params.put("viewtype", StrViewType);
				    		mTxtSettingsDao.update(params,"1");
			            }
			        }
				}
				break;
                // Returns from the result navigation to the search field.
                case R.id.iv_pdfviewsearback:
                {
                	HideMenu();
                    SearchWordshow();
                }
                break;
				// Ignored while a search dialog is showing, and started only when
				// YcanPDFPageView.GetLoadcomplete() is 0.
				case R.id.iv_pdfviewsearprev:
				{
                    if (mDialog != null && mDialog.isShowing())
                    {
                        return;
                    }
					if(YcanPDFPageView.GetLoadcomplete()==0)
					{
						mDialog = ProgressDialog.show(PDFViewShowActivity.this,"", "正在查询上一个...", true);
						new Thread(LoadSearchWordPrev).start();
					}
                }
                break;
                case R.id.iv_pdfviewsearnext:
				{
                    if (mDialog != null && mDialog.isShowing())
                    {
                        return;
                    }
					if(YcanPDFPageView.GetLoadcomplete()==0)
					{
						mDialog = ProgressDialog.show(PDFViewShowActivity.this,"", "正在查询下一个...", true);
						new Thread(LoadSearchWordNext).start();
					}
                }
                break;
				// Tapping the search field hides the result navigation and makes the popup
				// focusable again, since SearchWordAction turned focus off to drop the keyboard.
				case R.id.editPdfviewSearWord:
				{
					SearchWordPN.dismiss();
					SearchWordPop.setFocusable(true);
			    	SearchWordPop.update();
				}
				break;
                // Cancel closes both search popups.
                case R.id.BtnPdfviewSearCancel:
                {
                	SearchWordPop.dismiss();
                    SearchWordPN.dismiss();
                }
                break;
                // Go-to-page dialog: the button labelled confirm is registered as the negative
                // button and does the jump, the one labelled cancel is the positive button with no
                // action.
                case R.id.ShowCurpage:
                {
                    goPageEdit = new EditText(PDFViewShowActivity.this);
                    String str="输入跳转页码  (1-"+String.valueOf(mMaxPage)+")";
                    goPageEdit.setHint(str);

                    goPageEdit.setSingleLine(true);
                    goPageEdit.setTextSize(16);
                    goPageEdit.setRawInputType(InputType.TYPE_CLASS_NUMBER);

                    buildergotopage = new AlertDialog.Builder(PDFViewShowActivity.this);
                    buildergotopage.setTitle("转到页面");
                    buildergotopage.setView(goPageEdit);
                    buildergotopage.setPositiveButton("取消", null);
                    buildergotopage.setNegativeButton("确定", new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface arg0, int arg1)
                        {
                            String strPageNum=String.valueOf(goPageEdit.getText());
                            if(strPageNum.length()==0)
                            {
                                // 跳转输入框为空
                                Toast.makeText(getApplicationContext(), "请输入要跳转的页面页数",Toast.LENGTH_LONG).show();
                            }
                            else
                            {
                                // A failed parse leaves -1, so non-numeric input reaches the
                                // number-required message.
                                int nGoPageNum=-1;
                                try
                                {
                                    nGoPageNum=Integer.parseInt(strPageNum);
                                }
                                catch(Exception e)
                                {
                                    e.printStackTrace();
                                }

                                if(nGoPageNum==-1)
                                {
                                    // 转到页面输入的是非数字
                                    Toast.makeText(getApplicationContext(), "跳转页面页数请输入数字",Toast.LENGTH_LONG).show();
                                }
                                else
                                {
                                    // 0 and values above mMaxPage are rejected with a toast; an
                                    // accepted page is shown at index page minus 1.
                                    if(nGoPageNum==0)
                                    {
                                        // 跳转页码不能为0
                                        Toast.makeText(getApplicationContext(), "跳转页面页数不能为0",Toast.LENGTH_LONG).show();
                                    }

                                    else if(nGoPageNum>mMaxPage)
                                    {
                                        //跳转页码数值不能大于总页数
                                        Toast.makeText(getApplicationContext(), "跳转页面页数不能大于页面总页数",
                                                Toast.LENGTH_LONG).show();
                                    }
                                    else
                                    {
                                        mDocView.setDisplayedViewIndex(nGoPageNum - 1);
                                    }
                                }
                            }
                        }
                    });

                    AlertDialog builder_al=buildergotopage.create();
                    builder_al.show();
                }
                break;
                // Adds a bookmark on the displayed page or removes the existing one.
                case R.id.rlybookreadmorebookmark:
                {
                	AddBookMark();
                }
                break;
                case R.id.rlybookreadmoreset:
                {
                	Toast.makeText(getApplicationContext(), "设置", Toast.LENGTH_LONG).show();
                }
                break;
				// Underline is note type 10 and highlight type 9, both built from the current text
				// selection.
				case R.id.rly_popselectunderline:
				{
					createNote("10",null);
				}
				break;
				case R.id.rly_popselecthighlight:
				{
					createNote("9",null);
				}
				break;
				case R.id.rly_popselectcopy:
				{
					// Type "-1" only extracts the selected text and closes the selection bar,
					// without storing a note.
					String strContent=createNote("-1", null);

                    ClipboardManager cmb = (ClipboardManager) PDFViewShowActivity.this.getSystemService(Context.CLIPBOARD_SERVICE);
                    cmb.setText(strContent);
                    mDocView.invalidateSelectText();

                    Toast.makeText(getApplicationContext(), "文字复制成功", Toast.LENGTH_LONG).show();
				}
				break;
				case R.id.rly_popselectcancel:
				{
					mDocView.invalidateSelectText();
				}
				break;
				// Opens the note editor for the current note; the fields are copied into the
				// intent and then cleared so a later action cannot reuse them, and the return goes
				// through onActivityResult to redraw the page.
				case R.id.rly_popbooknotetext:
				{
					Intent intent=new Intent();
					intent.setClass(PDFViewShowActivity.this, BookNoteEdit.class);
					intent.putExtra("seltext", mstrSelText);
					intent.putExtra("noteid", mstrNoteId);
					intent.putExtra("booknotes", mstrBookNotes);
					intent.putExtra("bookId", bookId);
					intent.putExtra("bookdaoid", mstrBookDaoId);
					intent.putExtra("filetype", "0");
					intent.putExtra("pageNum", String.valueOf(mDocView.getDisplayedViewIndex()+1));
					
					mstrSelText="";
					mstrNoteId="";
					mstrBookNotes="";
					mstrBookDaoId="";

					startActivityForResult(intent, 1);
					
					BookNotepop.dismiss();
				}
				break;
				// Builds a share image from the note, its text and the book's cover, title, author
				// and user portrait; an empty path signals that the image could not be made.
				case R.id.rly_popbooknoteshare:
				{
				    String imagePath=mDrawShareBmp.CreateShareBmp(ScreenW,ScreenH,strUserName,
                            mstrBookNotes,mstrSelText,
                            strCoverPath,bookName,strauthor,strPortraitPath,R.drawable.pdfdefault);

					if(imagePath.length()>0)
                    {
                        mbookreadhttpoperate.ShareNote(imagePath);
                    }
					else
                    {
                        Toast.makeText(getApplicationContext(), "分享数据出错", Toast.LENGTH_SHORT).show();
                    }

				    BookNotepop.dismiss();
				}
				break;
				// Deletes the current note: the server id is found by matching NoteID in the XML
				// of the page's notes, the delete is sent to the server, and the local row is
				// removed by its DAO id.
				case R.id.rly_popbooknotedelete:
				{
					Map<String, Object> params = new HashMap<String, Object>();
					String strdeleteId="";
					// When no note on the page matches, strdeleteId stays empty and that empty id
					// is sent.
					List<Map<String, Object>> Notes=mBookNoteDao.findPageNumList(bookId, String.valueOf(mDocView.getDisplayedViewIndex()+1));

					Map<String, Object> map = new HashMap<String, Object>();
					for (int i=0;i<Notes.size();i++)
                    {
                        map = Notes.get(i);
                        String strNotesTmp=map.get("context").toString();
                        m_ParseNoteXml.ParseNoteXmlData(strNotesTmp);
                        String strPopNoteID=m_ParseNoteXml.GetAttributeValue("NoteID");
                        if(mstrNoteId.equalsIgnoreCase(strPopNoteID))
                        {
                            strdeleteId=map.get("serverId").toString();
                            break;
                        }
                    }

					params.put("noteId", strdeleteId);
					params.put("bookId", bookId);

                    mbookreadhttpoperate.DeleteUserBookNote(params);

					mBookNoteDao.delete(mstrBookDaoId);
                    mDocView.invalidateSelectText();

                    BookNotepop.dismiss();
				}
				break;
                // Copies the note's selected text, the text of a highlight or underline note.
                case R.id.rly_popbooknotecopy:
                {
                    ClipboardManager cmb = (ClipboardManager)  PDFViewShowActivity.this.getSystemService(Context.CLIPBOARD_SERVICE);
                    cmb.setText(mstrSelText);
                    mDocView.invalidateSelectText();

                    BookNotepop.dismiss();

                    Toast.makeText(getApplicationContext(), "文字复制成功", Toast.LENGTH_LONG).show();
                }
                break;
				case R.id.rly_popbooknotecancel:
				{
					BookNotepop.dismiss();
				}
				break;
				// Each colour button marks its own icon, resets the other two, writes its colour
				// string into the note through EditBookNotes and redraws the page.
				case R.id.iv_popbooknotecolorone:
				{
					ivpopbooknotecolorone.setImageResource(R.drawable.booknotecoloronesel);
		            ivpopbooknotecolortwo.setImageResource(R.drawable.booknotecolortwo);
		            ivpopbooknotecolorthree.setImageResource(R.drawable.booknotecolorthree);
		            
		            m_ParseNoteXml.EditBookNotes(bookId, mstrNoteId, mstrBookDaoId, String.valueOf(mDocView.getDisplayedViewIndex()+1),"130,145,44,238", 1,0);
		            mDocView.invalidateSelectText();
		            
		            BookNotepop.dismiss();
				}
				break;
				case R.id.iv_popbooknotecolortwo:
				{
					ivpopbooknotecolorone.setImageResource(R.drawable.booknotecolorone);
		            ivpopbooknotecolortwo.setImageResource(R.drawable.booknotecolortwosel);
		            ivpopbooknotecolorthree.setImageResource(R.drawable.booknotecolorthree);
		            
		            m_ParseNoteXml.EditBookNotes(bookId, mstrNoteId, mstrBookDaoId, String.valueOf(mDocView.getDisplayedViewIndex()+1),"130,255,102,0", 1,0);
					mDocView.invalidateSelectText();
					
					BookNotepop.dismiss();
				}
				break;
				case R.id.iv_popbooknotecolorthree:
				{
					ivpopbooknotecolorone.setImageResource(R.drawable.booknotecolorone);
		            ivpopbooknotecolortwo.setImageResource(R.drawable.booknotecolortwo);
		            ivpopbooknotecolorthree.setImageResource(R.drawable.booknotecolorthreesel);
		            
		            m_ParseNoteXml.EditBookNotes(bookId, mstrNoteId, mstrBookDaoId, String.valueOf(mDocView.getDisplayedViewIndex()+1),"130,34,139,34", 1,0);
		            mDocView.invalidateSelectText();
		            
		            BookNotepop.dismiss();
				}
				break;
				// Tapping the tip text opens the note editor exactly as the note bar's text button
				// does.
				case R.id.tv_booknotetip:
				{
					Intent intent=new Intent();
					intent.setClass(PDFViewShowActivity.this, BookNoteEdit.class);
					intent.putExtra("seltext", mstrSelText);
					intent.putExtra("noteid", mstrNoteId);
					intent.putExtra("booknotes", mstrBookNotes);
					intent.putExtra("bookId", bookId);
					intent.putExtra("bookdaoid", mstrBookDaoId);
					intent.putExtra("filetype", "0");
					intent.putExtra("pageNum", String.valueOf(mDocView.getDisplayedViewIndex()+1));
					
					mstrSelText="";
					mstrNoteId="";
					mstrBookNotes="";
					mstrBookDaoId="";

					startActivityForResult(intent, 1);
					
					BookNotetipPop.dismiss();
				}
				break;
			case R.id.lly_drawingline:
			{
				mDocView.setMode(YcanPDFReaderView.Mode.Drawing);
				mDocView.setdrawMode(1);
				popWindowDrawing.dismiss();
			}
			break;
			case R.id.lly_drawingarrow:
			{
				mDocView.setMode(YcanPDFReaderView.Mode.Drawing);
				mDocView.setdrawMode(2);
				popWindowDrawing.dismiss();
			}
			break;
			case R.id.lly_drawingellipse:
			{
				mDocView.setMode(YcanPDFReaderView.Mode.Drawing);
				mDocView.setdrawMode(3);
				popWindowDrawing.dismiss();
			}
			break;
			case R.id.lly_drawingrectangle:
			{
				mDocView.setMode(YcanPDFReaderView.Mode.Drawing);
				mDocView.setdrawMode(4);
				popWindowDrawing.dismiss();
			}
			break;
			case R.id.lly_drawingpencil:
			{
				mDocView.setMode(YcanPDFReaderView.Mode.Drawing);
				mDocView.setdrawMode(13);
				popWindowDrawing.dismiss();

                // Pencil drawing also shows a confirm or cancel bar for the stroke.
                popWindowDrawingpencil.showAtLocation(mainview, Gravity.BOTTOM|Gravity.CENTER_HORIZONTAL, 0, 0);
			}
			break;
            // pencildone(true) confirms the pencil drawing, pencildone(false) discards it.
            case R.id.Tv_pencilok:
            {
                popWindowDrawingpencil.dismiss();
                mDocView.pencildone(true);
            }
            break;
            case R.id.Tv_pencilcancel:
            {
                popWindowDrawingpencil.dismiss();
                mDocView.pencildone(false);
            }
            break;
            }
        }
    };

    /**
     * Runs on the getBookOutLineItemData thread; reads the outline from the native handle and
     * reports the outcome to the handler, which updates state on the UI thread.
     */
    public void getBookOutLineData()
    {
        OutLineItems=new ArrayList<OutlineItem>();

        // An exception leaves the empty list created above, which is reported as having no
        // outline.
        try
        {
            mLib.SetupOutline(hPDF);
            OutLineItems=mLib.getOutlineItemlist(hPDF);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        // A non-empty outline is the case in which the handler builds chapters.
        if(OutLineItems.size()>0)
        {
            MessageUtil.sendMsg(handler,"result", "文件目录获取成功");
        }
        else if(OutLineItems.size()==0)
        {
            MessageUtil.sendMsg(handler, "result", "文件无目录");
        }
        else
        {
            MessageUtil.sendMsg(handler,"result", "文件目录获取失败");
        }
    }

    /**
     * Static so code without an instance can update the page label; takes a zero-based page, so 4
     * with 300 pages shows " 5/300 ".
     */
    public static void ShowCurPagePop(int npage)
    {
        String s=" "+String.valueOf(npage+1)+"/"+String.valueOf(mMaxPage)+" ";
        ShowCurPageEt.setText(s);
    }

    private final static  String MODE_KEY = "mode";

    /**
     * Toggles between stored modes "2" (bDayMode true) and "0", updating the page label colour,
     * the reader view's screen mode and the menu icon; the setting is written only when the row
     * has a "mode" entry.
     */
    private void setDayMode()
    {
        if(!bDayMode)
        {
            bDayMode=true;
            ShowCurPageEt.setTextColor(0x66FFFFFF);

            mDocView.setCsreenMode(2);
            menuat_night.setImageResource(R.drawable.daytimebottommenu);

            if(textSetInfo!=null&&textSetInfo.get(MODE_KEY)!=null)
            {
                Map<String, String> params = new HashMap<String, String>();
                params.put(MODE_KEY, "2");
                mTxtSettingsDao.update(params,"1");
            }
        }
        else
        {
            bDayMode=false;

            ShowCurPageEt.setTextColor(Color.WHITE);

            mDocView.setCsreenMode(0);
            menuat_night.setImageResource(R.drawable.nightbottommenu);

            if(textSetInfo!=null&&textSetInfo.get(MODE_KEY)!=null)
            {
                Map<String, String> params = new HashMap<String, String>();
                params.put(MODE_KEY, "0");
                mTxtSettingsDao.update(params,"1");
            }
        }
    }

    /**
     * The top and bottom bars and the page label together form the reading menu that onKeyDown and
     * handleMenuState test for.
     */
    private void ShowMenu()
    {
        popWindowBookReadBookReadTopMenu.showAtLocation(mainview, Gravity.TOP, 0, 0);
        popWindowBookReadBottomMenu.showAtLocation(mainview, Gravity.BOTTOM, 0, 0);
        PDFShowCurpagePop.showAtLocation(mainview, Gravity.LEFT, 5, 0);
    }
    
    /**
     * Dismisses every menu and drawing popup; they are all created in onCreate, so none is null
     * here.
     */
    private void HideMenu()
    {
    	popWindowBookReadBookReadTopMenu.dismiss();
        popWindowBookReadBottomMenu.dismiss();
        popWindowBookReadChapterTitle.dismiss();
        
        popWindowBookReadMore.dismiss();

        PDFShowCurpagePop.dismiss();

        popWindowDrawing.dismiss();
        popWindowDrawingpencil.dismiss();

        // Leaving the menus also ends any pencil drawing without keeping it.
        mDocView.pencildone(false);
    }

    /**
     * Creates the resource folder off the UI thread; a non-empty returned path counts as success,
     * and an exception leaves the empty string and reports failure.
     */
    private Runnable setInitPDFOpenData=new Runnable()
    {
        @Override
        public void run()
        {
            String strRet="";
            try
            {
                strRet=m_Func.CreateFilesRcDir(strUsePath);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }

            if(!strRet.equals(""))
            {
                MessageUtil.sendMsg(handler,"result", "PDF打开初始化数据加载完成");
            }
            else
            {
                MessageUtil.sendMsg(handler,"result", "PDF打开初始化数据加载失败");
            }
        }
    };

    /**
     * Worker body started by openPDF to read the outline.
     */
    private Runnable getBookOutLineItemData=new Runnable()
    {
        @Override
        public void run()
        {
            getBookOutLineData();
        }
    };

    /**
     * Runs on the UI thread and dispatches on the result string: the three outline outcomes all
     * set lOutLineState to 1, but only the success outcome builds chapters, and the init success
     * outcome opens the PDF.
     */
    private Handler handler = new Handler()
    {
        @Override
        public void handleMessage(android.os.Message msg)
        {
            String strRet=msg.getData().getString("result");
            if(strRet.equals("文件目录获取成功"))
            {
                lOutLineState=1;
                GetChapter();
            }
            else if(strRet.equals("文件无目录"))
            {
                lOutLineState=1;
            }
            else if(strRet.equals("文件目录获取失败"))
            {
                lOutLineState=1;
            }
            else if(strRet.equals("PDF打开初始化数据加载完成"))
        	{
                // Deferred open after the resource folder exists, mirroring the direct path in
                // onCreate.
                mDialog.dismiss();

                openPDF();

                RelativeLayout rl = new RelativeLayout(getApplicationContext());
                rl.addView(mDocView);
                setContentView(rl);
                mainview=mDocView;
        	}
        	else if(strRet.equals("PDF打开初始化数据加载失败"))
        	{
                // The init failure is reported with a toast.
                Toast.makeText(getApplicationContext(), "PDF打开初始化数据加载失败", Toast.LENGTH_SHORT).show();
        	}
        }
    };

    /**
     * Builds the chapter list from the outline entries without a parent and sets up the seek bar;
     * for example, five top-level entries give progress values 0 to 4.
     */
    private void GetChapter()
    {
        if(BookChapterDataItem==null)
        {
        	BookChapterDataItem=new ArrayList<Map<String, Object>>();
        }
        
        // The handler sets lOutLineState before calling here, so this branch runs on that path.
        if(lOutLineState==1)
        {
        	OutlineItem item=null;
        	for(int i=0;i<OutLineItems.size();i++)
        	{
        		item=OutLineItems.get(i);
        		int parentlevel=item.hasParent();
        		// Entries where hasParent() returns 0 become chapters, in outline order.
        		if(parentlevel==0)
    			{
    				Map<String, Object> map = new HashMap<String, Object>();
                    map.put("ChapterPage", item.getPageNum());
                    map.put("ChapterTitle", item.getTitle());
                    BookChapterDataItem.add(map);
    			}
        	}
        	
        	bChapterData=true;

        	seekbar.setEnabled(true);
            // Seek bar progress maps one to one onto list indexes, so the maximum is the count
            // minus 1.
            int maxChapterCount=BookChapterDataItem.size();
            seekbar.setMax(maxChapterCount-1);
        }
    }

    /**
     * Restarts the reading timer with a full inactivity countdown. The start mark CurDataTime is
     * taken only when no timer was running or none was ever taken, so restarting a running timer
     * keeps the current stretch's start.
     */
    private void TimerContor()
    {
        if((this.BookReadtimer!=null)&&(this.m_TimerTask!=null))
        {
            this.BookReadtimer.cancel();//关闭
            this.BookReadtimer=null;

            this.m_TimerTask.cancel();
            this.m_TimerTask = null;
        }
        else if(((BookReadtimer==null)&&(m_TimerTask==null))||(this.CurDataTime==0))
        {
            this.CurDataTime=m_readtimemonitor.CurDataTime();
        }

        //开始
        validTime=readtimemonitor.STOPTIME;
        // A daemon timer, so it does not keep the process alive.
        BookReadtimer=new Timer(true);
        m_TimerTask = new TimerTask()
        {

            @Override
            public void run() {
                // The task runs on the timer's thread and only posts a message, so the countdown
                // fields change on the thread of Timehandler.
                Message message = new Message();
                message.what = 1;
                Timehandler.sendMessage(message);
            }
        };

        // First tick after one second, then one tick per second.
        BookReadtimer.schedule(m_TimerTask,(long) (1*1000),(long) (1*1000));
    }

    /**
     * Counts down one tick per second; when the countdown reaches 0 with no activity in between,
     * the timer stops and the span since CurDataTime is added to TotalvalidTime.
     */
    Handler Timehandler =new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            if(msg.what==1)
            {
                validTime--;
                TotalvalidTimetmp++;

                // Expiry stops the timer, so a later touch, key or resume starts a new stretch
                // through TimerContor.
                if(validTime==0)
                {
                    if(BookReadtimer!=null)
                    {
                        BookReadtimer.cancel();
                        BookReadtimer=null;
                    }
                    if(m_TimerTask!=null)
                    {
                        m_TimerTask.cancel();
                        m_TimerTask = null;
                    }

                    TotalvalidTime+=m_readtimemonitor.CurDataTime()-CurDataTime;
                }
            }
            super.handleMessage(msg);
        }
    };

    /**
     * Page label popup; tapping the label opens the go-to-page dialog through the shared listener.
     */
    private void initShowCurPage()
    {
        LayoutInflater mInflater = getLayoutInflater();
        View mView = mInflater.inflate(R.layout.showcurpagepop, null, false);

        ShowCurPageEt=(TextView) mView.findViewById(R.id.ShowCurpage);
        ShowCurPageEt.setOnClickListener(listener);

    	PDFShowCurpagePop=new PopupWindow(mView, LayoutParams.WRAP_CONTENT ,LayoutParams.WRAP_CONTENT);
    }

    /**
     * Search field popup across the top; the keyboard action starts a search through
     * SearchWordAction.
     */
    private void initSearchWord()
    {
    	SearchWordPopView=this.getLayoutInflater().inflate(R.layout.pdfviewsearchmenutop, null,false);

    	SearchWordView = (EditText) SearchWordPopView.findViewById(R.id.editPdfviewSearWord);
    	SearchWordView.setOnClickListener(listener);
    	// Every editor action is passed on, and returning true keeps the default action handling
    	// from running.
    	SearchWordView.setOnEditorActionListener(new TextView.OnEditorActionListener()
        {
    		@Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
    		{
    			SearchWordAction(actionId);
    			return true;
            }
        });

    	btnSearchCancel = (Button) SearchWordPopView.findViewById(R.id.BtnPdfviewSearCancel);
    	btnSearchCancel.setOnClickListener(listener);

    	SearchWordPop=new PopupWindow(SearchWordPopView, LayoutParams.FILL_PARENT ,LayoutParams.WRAP_CONTENT);
    }

    /**
     * Result navigation bar with previous, back and next controls.
     */
    private void initSearchWordNP()
    {
        View view= getLayoutInflater().inflate(R.layout.pdfviewsearcwordpn, null);

        ImageView iv_pdfviewsearprev = (ImageView) view.findViewById(R.id.iv_pdfviewsearprev);
        ImageView iv_pdfviewsearback = (ImageView) view.findViewById(R.id.iv_pdfviewsearback);
        ImageView iv_pdfviewsearnext = (ImageView) view.findViewById(R.id.iv_pdfviewsearnext);

        iv_pdfviewsearprev.setOnClickListener(listener);
        iv_pdfviewsearback.setOnClickListener(listener);
        iv_pdfviewsearnext.setOnClickListener(listener);

        //初始化PopupWindow
        SearchWordPN = new PopupWindow(view, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        // 点击窗体外部时关闭
        SearchWordPN.setBackgroundDrawable(new BitmapDrawable());
        // Outside touches arrive as ACTION_OUTSIDE and are consumed by the interceptor, which
        // closes the bar.
        SearchWordPN.setOutsideTouchable(true);
        SearchWordPN.setTouchInterceptor(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                if (event.getAction() == MotionEvent.ACTION_OUTSIDE)
                {
                    SearchWordPN.dismiss();
                    return true;
                }
                return false;
            }
        });
    }

    /**
     * Accepts the search action and the unspecified action; an empty term shows a toast and starts
     * nothing.
     */
    private void SearchWordAction(int actionId)
	{
        if(actionId==EditorInfo.IME_ACTION_UNSPECIFIED || actionId==EditorInfo.IME_ACTION_SEARCH)
        {
        	strKeyWord = SearchWordView.getText().toString();
    		if(strKeyWord.length()==0)
    		{
    			Toast.makeText(getApplicationContext(), "请输入所要查询关键字", Toast.LENGTH_LONG).show();
    			return;
    		}

            // The page view's load state is reset before the search thread starts.
            YcanPDFPageView.SetLoadcomplete();
        	mDialog = ProgressDialog.show(PDFViewShowActivity.this,"", "正在查询...", true);
            new Thread(LoadSearchWord).start();

        	// Focus is turned off and the popup closed, which drops the keyboard while the search
        	// runs.
        	SearchWordPop.setFocusable(false);
        	SearchWordPop.update();
        	SearchWordPop.dismiss();
        }
	}

    /**
     * Searches from the displayed page forward to the last page on a worker thread; each page's
     * glyph texts are joined into one string and tested with contains, and the first matching page
     * gets highlight rectangles and is posted as a 1-based number, or -1 when none matches.
     */
    private Runnable LoadSearchWord=new Runnable()
    {
        public void run()
        {
        	List<PDFText> textinfoList=new ArrayList<PDFText>();
        	boolean bfindSearchWordoncepage=false;
        	int nCurPage=-1;
        	try
        	{
        		// GetCharArr takes a 1-based page number, so the displayed index is increased by
        		// 1; index 4 searches pages 5, 6 and on.
        		nCurPage=mDocView.getDisplayedViewIndex()+1;
        		textinfoList=mLib.GetCharArr(hPDF, nCurPage);

        		String s="";
            	if(textinfoList!=null)
		    	{
		    		for(int i=0;i<textinfoList.size();i++)
	    			{
	    				PDFText textinfo=textinfoList.get(i);
	    				s+=textinfo.GetStrText();
	    			}
		    		
		    		// GetSearchRect maps string positions to list positions, which holds when each
		    		// PDFText supplies one character.
		    		bfindSearchWordoncepage=s.contains(strKeyWord);
		    		
		    		if(bfindSearchWordoncepage)
		    		{
		    			GetSearchRect(s,textinfoList);
		    		}
		    	}
        		
            	// The loop stops at the first matching page or after the last page.
            	while((!bfindSearchWordoncepage)&&(nCurPage<mMaxPage))
            	{
            		nCurPage++;
            		textinfoList=mLib.GetCharArr(hPDF, nCurPage);

            		s="";
                	if(textinfoList!=null)
    		    	{
    		    		for(int i=0;i<textinfoList.size();i++)
        			    {
        				    PDFText textinfo=textinfoList.get(i);
        				    s+=textinfo.GetStrText();
        			    }
        		    	
        		    	bfindSearchWordoncepage=s.contains(strKeyWord);
        		    	
        		    	if(bfindSearchWordoncepage)
        		    	{
        		    		GetSearchRect(s,textinfoList);
        		    	}
    		    	}
            	}
        	}
        	catch (Exception e1)
        	{
				e1.printStackTrace();
        	}

			if(bfindSearchWordoncepage)
	    	{
        		MessageUtil.sendMsg(searchhandler,"result", String.valueOf(nCurPage));
	    	}
        	else
        	{
        		MessageUtil.sendMsg(searchhandler,"result", "-1");
        	}
        }
    };
    
    /**
     * Searches backward starting from the page before the displayed one; the displayed index is
     * that page's 1-based number, so on the first page (index 0) nothing is searched and -1 is
     * posted.
     */
    private Runnable LoadSearchWordPrev=new Runnable()
    {
        public void run()
        {
        	List<PDFText> textinfoList=new ArrayList<PDFText>();
        	boolean bfindSearchWordoncepage=false;
        	int nCurPage=-1;
        	try
        	{
            	nCurPage=mDocView.getDisplayedViewIndex();
            	if(nCurPage>0)
            	{
            		textinfoList=mLib.GetCharArr(hPDF, nCurPage);
            		String s="";
                	if(textinfoList!=null)
            		{
            			for(int i=0;i<textinfoList.size();i++)
        		    	{
        		    		PDFText textinfo=textinfoList.get(i);
        		    		s+=textinfo.GetStrText();
        		    	}
            			
            			bfindSearchWordoncepage=s.contains(strKeyWord);
            			
            			if(bfindSearchWordoncepage)
        		    	{
        					GetSearchRect(s,textinfoList);
        		    	}
            		}

                	// Continues down to page 1 until a page matches.
                	while((!bfindSearchWordoncepage)&&(nCurPage>1))
                	{
                		nCurPage--;
                		textinfoList=mLib.GetCharArr(hPDF, nCurPage);

                		s="";
        		    	if(textinfoList!=null)
        		    	{
        		    		for(int i=0;i<textinfoList.size();i++)
            			    {
            				    PDFText textinfo=textinfoList.get(i);
            				    s+=textinfo.GetStrText();
            			    }
            		    	bfindSearchWordoncepage=s.contains(strKeyWord);
            		    	if(bfindSearchWordoncepage)
            		    	{
            		    		GetSearchRect(s,textinfoList);
            		    	}
        		    	}
                	}
            	}
        	}
        	catch (Exception e1)
        	{
				e1.printStackTrace();
        	}

			if(bfindSearchWordoncepage)
	    	{
        		MessageUtil.sendMsg(searchhandler,"result", String.valueOf(nCurPage));
	    	}
        	else
        	{
        		MessageUtil.sendMsg(searchhandler,"result", "-1");
        	}
        }
    };
    
    /**
     * Searches forward starting from the page after the displayed one: index plus 2 is its 1-based
     * number, and on the last page nothing is searched and -1 is posted.
     */
    private Runnable LoadSearchWordNext=new Runnable()
    {
        public void run()
        {
        	List<PDFText> textinfoList=new ArrayList<PDFText>();
        	boolean bfindSearchWordoncepage=false;
        	int nCurPage=-1;
        	try
        	{
        		nCurPage=mDocView.getDisplayedViewIndex()+2;
        		if(nCurPage<=mMaxPage)
        		{
        			textinfoList=mLib.GetCharArr(hPDF, nCurPage);
        			String s="";
        			if(textinfoList!=null)
		    		{
		    			for(int i=0;i<textinfoList.size();i++)
	    				{
	    					PDFText textinfo=textinfoList.get(i);
	    					s+=textinfo.GetStrText();
	    				}
		    			
		    			bfindSearchWordoncepage=s.contains(strKeyWord);
		    			
		    			if(bfindSearchWordoncepage)
		    			{
		    				GetSearchRect(s,textinfoList);
		    			}
		    		}
        			
    				// Continues up to mMaxPage until a page matches.
    				while((!bfindSearchWordoncepage)&&(nCurPage<mMaxPage))
                	{
                		nCurPage++;
                		textinfoList=mLib.GetCharArr(hPDF, nCurPage);
                		s="";
                		if(textinfoList!=null)
            		    {
            			    for(int i=0;i<textinfoList.size();i++)
                		    {
                			    PDFText textinfo=textinfoList.get(i);
                			    s+=textinfo.GetStrText();
                		    }
                    	    bfindSearchWordoncepage=s.contains(strKeyWord);
                    	    if(bfindSearchWordoncepage)
        		    	    {
        		    		    GetSearchRect(s,textinfoList);
        		    	    }
            		    }
                	}
        		}
        	}
        	catch(Exception e1)
        	{
        		e1.printStackTrace();
        	}

			if(bfindSearchWordoncepage)
	    	{
        		MessageUtil.sendMsg(searchhandler,"result", String.valueOf(nCurPage));
	    	}
        	else
        	{
        		MessageUtil.sendMsg(searchhandler,"result", "-1");
        	}
        }
    };
    
    /**
     * Runs on the UI thread with the search result: a page number of 1 or more jumps there,
     * records it as the highlighted page, redraws and shows the result navigation; -1 closes the
     * dialog with a no-match toast.
     */
    private Handler searchhandler = new Handler()
    {
        @Override
        public void handleMessage(android.os.Message msg)
        {
        	String strRet=msg.getData().getString("result");
            // Jumps first so the recorded SearchWordPage is the index actually displayed.
            if(Integer.parseInt(strRet)>=1)
            {
            	mDocView.setDisplayedViewIndex(Integer.parseInt(strRet)-1);
            	
            	SearchWordPage=mDocView.getDisplayedViewIndex();
            	mDocView.resetupChildren();
                SearchWordPNshow();
                mDialog.dismiss();
            }
            else if(Integer.parseInt(strRet)==-1)
            {
            	// The dialog is closed in both outcomes.
            	mDialog.dismiss();
            	Toast.makeText(getApplicationContext(), "查询结束,未查询到匹配关键字", 300).show();
            }
        }
    };

    
    /**
     * Turns each occurrence of the search term in the page text into highlight rectangles, one per
     * text line the occurrence spans, in page coordinates from the PDFText glyph boxes; it
     * replaces the static list.
     */
    private void GetSearchRect(String allTextStr,List<PDFText> textinfoList)
    {
    	mCurPDFTextRect=new ArrayList<Rect>();
    	// Positions in the joined string are used as indexes into textinfoList, one entry per
    	// character.
    	int index = allTextStr.indexOf(strKeyWord);

        List<Rect> Revise = new ArrayList<Rect>();

        while (index != -1)
        {
            // For example, a three-character term at position 10 covers glyphs 10 to 12; on one
            // baseline they become one rectangle from glyph 10's left and top to glyph 12's right.
            int lastindex = index+strKeyWord.length()-1;
            // The first glyph's bottom is the reference baseline and its right edge starts the
            // previous-glyph right used below.
            long lfistY=(long) (textinfoList.get(index).GetTextBottom()+0.5);
            long lfistX=(long) (textinfoList.get(index).GetTextRight()+0.5);
            boolean bNewLine=false;
            for (; index <= lastindex; index++) {
                PDFText textinfo = textinfoList.get(index);
                // Each glyph box is widened by half a unit before truncation.
                long left = (int) (textinfo.GetTextLeft() - 0.5);
                long top = (int) (textinfo.GetTextTop() + 0.5);
                long right = (int) (textinfo.GetTextRight() + 0.5);
                long bottom = (int) (textinfo.GetTextBottom() + 0.5);

                //判断是否换行了，如果换行了，那么设置 boolean 由false 改为true
                if(Math.abs(bottom-lfistY)>4)
                {
                    // A bottom more than 4 units away from the reference counts as a new line and
                    // becomes the new reference; if glyph 12 above sits on the next line, glyphs
                    // 10 and 11 form one rectangle and glyph 12 starts another.
                    lfistY=bottom;
                    bNewLine=true;
                }

                //由于字体上下坐标的误差，加入判断，当left大于上一个字的right时候，让left等于上一个字的right
                if((left-lfistX)>0)
                {
                	left=lfistX;
                }
                
                // On a line change the boxes collected for the previous line are merged: first
                // box's left, top and bottom, last box's right.
                if (bNewLine && Revise.size() > 0)
                {
                    //换行时把上一行的字框合并成一个矩形
                    Rect rect = Revise.get(0);
                    Rect rect2 = Revise.get(Revise.size() - 1);

                    Rect currect = new Rect(rect.left, rect.top, rect2.right, rect.bottom);

                    mCurPDFTextRect.add(currect);

                    Revise.clear();
                    bNewLine=false;
                }

                // The current glyph starts or extends the collection for the current line.
                Rect currect = new Rect((int) left, (int) top, (int) right, (int) bottom);
                Revise.add(currect);
                
                lfistX=right;
            }
            // Flushes the last line of the occurrence into the result list.
            if (Revise.size() > 0)
            {
                Rect rect = Revise.get(0);
                Rect rect2 = Revise.get(Revise.size() - 1);

                Rect currect = new Rect(rect.left, rect.top, rect2.right, rect.bottom);

                mCurPDFTextRect.add(currect);

                Revise.clear();
            }

            //索引后移
            index = allTextStr.indexOf(strKeyWord, index+1);
        }
    }

    /**
     * Shown 30 px above the bottom centre, and only when not already showing.
     */
    private void SearchWordPNshow()
    {
		if(!SearchWordPN.isShowing())
		{
		    SearchWordPN.showAtLocation(mainview, Gravity.BOTTOM|Gravity.CENTER_HORIZONTAL, 0, 30);
		}
    }

    /**
     * Opens the search field; focusable lets the field take keyboard input, and the keyboard
     * request waits 100 ms so it comes after showAtLocation has put the field on screen.
     */
    private void SearchWordshow()
    {
    	SearchWordPop.setBackgroundDrawable(new BitmapDrawable());
        //设置软键盘可见性
    	SearchWordPop.setFocusable(true);

        // The keyboard shows a search action, which SearchWordAction accepts.
        SearchWordView.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        (new Timer()).schedule(new TimerTask()
        {
    	@Override
    	public void run() 
    	{
    		// Runs on the timer's thread 100 ms after scheduling.
    		InputMethodManager inputMethodManager = (InputMethodManager)SearchWordView.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
    		inputMethodManager.showSoftInput(SearchWordView, 0);
    	}
        }, 100);

        SearchWordPop.showAtLocation(mainview, Gravity.TOP|Gravity.CENTER_HORIZONTAL, 0, 0);
    }

    //BookSelectTextPop
    private void initSelectText()
    {
        // Measured once with an unspecified size so onSelectTextBar can read the bar's height
        // before the first show; the bar is 20 px narrower than the screen.
        bookselecttextpoplayout = ((LayoutInflater) this.getSystemService(Activity.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.bookselecttextpop,null);
        bookselecttextpoplayout.measure(View.MeasureSpec.UNSPECIFIED,View.MeasureSpec.UNSPECIFIED);

        RelativeLayout rly_popselectunderline = (RelativeLayout) bookselecttextpoplayout.findViewById(R.id.rly_popselectunderline);
        rly_popselectunderline.setOnClickListener(listener);

        RelativeLayout rly_popselecthighlight = (RelativeLayout) bookselecttextpoplayout.findViewById(R.id.rly_popselecthighlight);
        rly_popselecthighlight.setOnClickListener(listener);

        RelativeLayout rly_popselectcopy = (RelativeLayout) bookselecttextpoplayout.findViewById(R.id.rly_popselectcopy);
        rly_popselectcopy.setOnClickListener(listener);

        RelativeLayout rly_popselectcancel = (RelativeLayout) bookselecttextpoplayout.findViewById(R.id.rly_popselectcancel);
        rly_popselectcancel.setOnClickListener(listener);

        llypopselectarrowsup = (LinearLayout) bookselecttextpoplayout.findViewById(R.id.rly_popselectarrowsup);
        llypopselectarrowsup.measure(View.MeasureSpec.UNSPECIFIED,View.MeasureSpec.UNSPECIFIED);
        llypopselectarrowsdown = (LinearLayout) bookselecttextpoplayout.findViewById(R.id.rly_popselectarrowsdown);

        DisplayMetrics metrics = new DisplayMetrics();
        ((WindowManager) this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(metrics);
        //初始化PopupWindow
        BookSelectTextPop = new PopupWindow(bookselecttextpoplayout, metrics.widthPixels-SelcttRightLeftPos, LayoutParams.WRAP_CONTENT);

        //初始化图片
        if(SelectBmp==null)
        {
        	SelectBmp=BitmapFactory.decodeResource(getResources(), R.drawable.selecttextup);
        	SelectBmpH=SelectBmp.getHeight();
        }
    }

    //BookNotepop
    private void initBookNote() 
    {
        // Note toolbar; it is measured up front for placement, and background, focus and outside
        // touch together let a tap outside close it.
        booknotepoplayout = ((LayoutInflater) this.getSystemService(Activity.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.booknotepop,null);
        booknotepoplayout.measure(View.MeasureSpec.UNSPECIFIED,View.MeasureSpec.UNSPECIFIED);

        rlypopbooknotetext = (RelativeLayout)booknotepoplayout.findViewById(R.id.rly_popbooknotetext);
        rlypopbooknotetext.setOnClickListener(listener);

        RelativeLayout rly_popbooknoteshare = (RelativeLayout) booknotepoplayout.findViewById(R.id.rly_popbooknoteshare);
        rly_popbooknoteshare.setOnClickListener(listener);

        RelativeLayout rly_popbooknotedelete = (RelativeLayout) booknotepoplayout.findViewById(R.id.rly_popbooknotedelete);
        rly_popbooknotedelete.setOnClickListener(listener);

        rlypopbooknotecopy = (RelativeLayout) booknotepoplayout.findViewById(R.id.rly_popbooknotecopy);
        rlypopbooknotecopy.setOnClickListener(listener);

        rlypopbooknotecancel = (RelativeLayout) booknotepoplayout.findViewById(R.id.rly_popbooknotecancel);
        rlypopbooknotecancel.setOnClickListener(listener);

        ivpopbooknotecolorone = (ImageView) booknotepoplayout.findViewById(R.id.iv_popbooknotecolorone);
        ivpopbooknotecolorone.setOnClickListener(listener);

        ivpopbooknotecolortwo = (ImageView) booknotepoplayout.findViewById(R.id.iv_popbooknotecolortwo);
        ivpopbooknotecolortwo.setOnClickListener(listener);

        ivpopbooknotecolorthree = (ImageView) booknotepoplayout.findViewById(R.id.iv_popbooknotecolorthree);
        ivpopbooknotecolorthree.setOnClickListener(listener);

        llypopbooknotearrowsup = (LinearLayout) booknotepoplayout.findViewById(R.id.rly_popbooknotearrowsup);
        llypopbooknotearrowsdown = (LinearLayout) booknotepoplayout.findViewById(R.id.rly_popbooknotearrowsdown);

        DisplayMetrics metrics = new DisplayMetrics();
        ((WindowManager) this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(metrics);
        //初始化PopupWindow
        BookNotepop = new PopupWindow(booknotepoplayout, metrics.widthPixels-SelcttRightLeftPos, LayoutParams.WRAP_CONTENT);
        BookNotepop.setBackgroundDrawable(new BitmapDrawable());
        BookNotepop.setFocusable(true);
        BookNotepop.setOutsideTouchable(true);
    }

    /**
     * Tip popup across the screen width whose text scrolls; its measured width without text
     * becomes PopNoteTipW.
     */
    private void initBookNoteTip()
    {
    	booknotetippoplayout = ((LayoutInflater) this.getSystemService(Activity.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.booknotetip,null);
    	booknotetippoplayout.measure(View.MeasureSpec.UNSPECIFIED,View.MeasureSpec.UNSPECIFIED);
    	
    	tvbooknotetip = (TextView) booknotetippoplayout.findViewById(R.id.tv_booknotetip);
    	tvbooknotetip.setOnClickListener(listener);
    	tvbooknotetip.setMovementMethod(ScrollingMovementMethod.getInstance());
    	tvbooknotetip.measure(View.MeasureSpec.UNSPECIFIED,View.MeasureSpec.UNSPECIFIED);

    	llypopbooknotetipearrowsup = (LinearLayout) booknotetippoplayout.findViewById(R.id.rly_popbooknotetiparrowsup);
        llypopbooknotetiparrowsdown = (LinearLayout) booknotetippoplayout.findViewById(R.id.rly_popbooknotetiparrowsdown);
        
        DisplayMetrics metrics = new DisplayMetrics();
        ((WindowManager) this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(metrics);
        //初始化PopupWindow
        BookNotetipPop = new PopupWindow(booknotetippoplayout, LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
        BookNotetipPop.setBackgroundDrawable(new BitmapDrawable());
        BookNotetipPop.setTouchable(true);
        BookNotetipPop.setFocusable(true);
        BookNotetipPop.setOutsideTouchable(true);
        
        // The content view is the layout measured above, so this is the empty tip's width.
        PopNoteTipW=BookNotetipPop.getContentView().getMeasuredWidth();
    }
    
    /**
     * Builds the bottom reading bar, its chapter seek controls and the chapter-title popup; the
     * title popup is ScreenW/1.3 by ScreenH/12, so a 720 by 1280 screen gives 553 by 106.
     */
    private void InitToolBarLly()
    {
        LayoutInflater mInflater=getLayoutInflater();

        layoutChapterTitle=mInflater.inflate(R.layout.showchaptertitle, null);
        ChapterTitleShow=(TextView) layoutChapterTitle.findViewById(R.id.Tv_ChapterTitleShow);

        layoutmenubottom= mInflater.inflate(R.layout.bookreadbottombar, null);

        TextView Iv_bookreadmenuprevchapter=(TextView) layoutmenubottom.findViewById(R.id.Iv_bookreadmenuprevchapter);
        Iv_bookreadmenuprevchapter.setOnClickListener(listener);

        seekbar=(SeekBar) layoutmenubottom.findViewById(R.id.seekBar_chapter);
        seekbar.setOnSeekBarChangeListener(new OnSeekBarChangeListenerImp());
        // bChapterData is false on a new instance, since GetChapter sets it later.
        if(bChapterData)
        {
        	seekbar.setEnabled(false);
        }
        
        TextView Iv_bookreadmenunextchapter=(TextView) layoutmenubottom.findViewById(R.id.Iv_bookreadmenunextchapter);
        Iv_bookreadmenunextchapter.setOnClickListener(listener);

        View lly_bookreadmenucatalog=layoutmenubottom.findViewById(R.id.lly_bookreadmenucatalog);
        TextView tv_bookreadmenucatalog=(TextView)layoutmenubottom.findViewById(R.id.tv_bookreadmenucatalog);
        lly_bookreadmenucatalog.setOnClickListener(listener);

        View lly_bookreadmenurotate=layoutmenubottom.findViewById(R.id.lly_bookreadmenurotate);
        
        ImageView Iv_bookreadmenurotate=(ImageView)layoutmenubottom.findViewById(R.id.Iv_bookreadmenurotate);
        Iv_bookreadmenurotate.setImageResource(R.drawable.screenrotatebottommenu);
        
        TextView tv_bookreadmenurotate=(TextView)layoutmenubottom.findViewById(R.id.tv_bookreadmenurotate);
        lly_bookreadmenurotate.setOnClickListener(listener);
        // The rotate entry stays in the layout but is hidden.
        lly_bookreadmenurotate.setVisibility(View.GONE);

        View lly_bookreadmenudaymode=layoutmenubottom.findViewById(R.id.lly_bookreadmenudaymode);
        menuat_night=(ImageView)layoutmenubottom.findViewById(R.id.Iv_bookreadmenudaymode);
        TextView tv_bookreadmenudaymode=(TextView)layoutmenubottom.findViewById(R.id.tv_bookreadmenudaymode);
        lly_bookreadmenudaymode.setOnClickListener(listener);
        
        View lly_bookreadmenushare=layoutmenubottom.findViewById(R.id.lly_bookreadmenushare);
        TextView tv_bookreadmenushare=(TextView)layoutmenubottom.findViewById(R.id.tv_bookreadmenushare);
        lly_bookreadmenushare.setOnClickListener(listener);

        View lly_bookreadmenumoremain=layoutmenubottom.findViewById(R.id.lly_bookreadmenumoremain);
        TextView tv_bookreadmenumainmore=(TextView)layoutmenubottom.findViewById(R.id.tv_bookreadmenumainmore);
        lly_bookreadmenumoremain.setOnClickListener(listener);
        
        // Tablets get 20 sp labels on the bottom bar.
        if(isPad)
        {
            tv_bookreadmenucatalog.setTextSize(20);
            tv_bookreadmenurotate.setTextSize(20);
            tv_bookreadmenudaymode.setTextSize(20);
            tv_bookreadmenushare.setTextSize(20);
            tv_bookreadmenumainmore.setTextSize(20);
        }
        
        popWindowBookReadBottomMenu=new PopupWindow(layoutmenubottom,LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);

        rlybookreadmenuchapter=layoutmenubottom.findViewById(R.id.rly_bookreadmenuchapter);
        popWindowBookReadChapterTitle=new PopupWindow(layoutChapterTitle,(int)((float)ScreenW/1.3),ScreenH/12);
    }

    /**
     * Top bar with back and search.
     */
    private void InitTopBar()
    {
    	LayoutInflater mInflater=getLayoutInflater();

    	layoutmenutop=mInflater.inflate(R.layout.bookreadtopbar, null);
        popWindowBookReadBookReadTopMenu=new PopupWindow(layoutmenutop,LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
    	
        ImageView Iv_bookreadback=(ImageView) layoutmenutop.findViewById(R.id.Iv_bookreadback);
        Iv_bookreadback.setOnClickListener(listener);
        
        ImageView Iv_bookreadwordseacrh=(ImageView)layoutmenutop.findViewById(R.id.Iv_bookreadwordseacrh);
        Iv_bookreadwordseacrh.setOnClickListener(listener);
    }
    
    /**
     * Toggles the bookmark of the displayed page: an existing one is deleted by its id, otherwise
     * a new one is stored with the page's leading text. Both paths set bAddBookMark and rebuild
     * the view so the bookmark mark updates.
     */
    private void AddBookMark()
    {
    	int pageNum=mDocView.getDisplayedViewIndex()+1;

    	Map<String, Object> result=bookMarkDao.findOne(bookId, String.valueOf(pageNum));
    	if (result!=null)
        {
            String id=result.get("id").toString();//返回id
            bookMarkDao.delete(id);//删除
            bAddBookMark=true;
            mDocView.resetupChildren();
        }
        else
        {
        	List<PDFText> CharArry=new ArrayList<PDFText>();
        	// Text comes from the page view's cached glyph list for this 1-based page; null leaves
        	// the content empty.
        	CharArry=YcanPDFPageView.GetCurPageTextArry(pageNum);

            String strbookMarkContent="";
            if(CharArry!=null)
            {
            	int nTextSize=CharArry.size();
                // At most the first 50 glyph texts are joined, so a page with 30 glyphs uses all
                // of them and one with 200 uses 50.
                if(nTextSize>=50)
                {
                	nTextSize=50;
                }
                PDFText charInfo=null;
                for(int nTextinfo=0;nTextinfo<nTextSize;nTextinfo++)
                {
                	charInfo=CharArry.get(nTextinfo);
                	strbookMarkContent+=charInfo.GetStrText();
                }
            }

            Map<String, Object> params = new HashMap<String, Object>();

            params.put("bookId", bookId);
            if(BookMarkDateFormat==null)
            {
                BookMarkDateFormat=new SimpleDateFormat("yyyy-MM-dd hh:mm:ss");
            }
            params.put("createTime", BookMarkDateFormat.format(new Date()));
            params.put("pageNum", String.valueOf(pageNum));
            params.put("content", strbookMarkContent);
            bookMarkDao.add(params);

            // The change is shown at once by rebuilding the view with the bookmark flag set.
            bAddBookMark=true;
            mDocView.resetupChildren();
        }
        HideMenu();
    }
    
    /**
     * More menu with the bookmark and settings entries; tablets get a larger bookmark label.
     */
    private void InitLayoutBookReadMore()
    {
    	llybookreadmenumore=this.getLayoutInflater().inflate(R.layout.bookreadmore,null);
    	RelativeLayout rlybookreadmorebookmark=(RelativeLayout) llybookreadmenumore.findViewById(R.id.rlybookreadmorebookmark);
    	rlybookreadmorebookmark.setOnClickListener(listener);
    	
    	ivbookreadmorebookmark=(ImageView) llybookreadmenumore.findViewById(R.id.iv_bookreadmorebookmark);
    	TextView tv_bookreadmorebookmark=(TextView) llybookreadmenumore.findViewById(R.id.tv_bookreadmorebookmark);
    	
    	RelativeLayout rlybookreadmoreset=(RelativeLayout) llybookreadmenumore.findViewById(R.id.rlybookreadmoreset);
    	rlybookreadmoreset.setOnClickListener(listener);
    	
    	if(isPad)
        {
    		tv_bookreadmorebookmark.setTextSize(20);
       }
    	
        popWindowBookReadMore=new PopupWindow(llybookreadmenumore,LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
    }

    /**
     * Drawing bar with one control per shape type plus pencil.
     */
    private void InitLayoutDrawing()
    {
        llydrawing=this.getLayoutInflater().inflate(R.layout.drawingbottombar,null);

        View lly_drawingline=llydrawing.findViewById(R.id.lly_drawingline);
        lly_drawingline.setOnClickListener(listener);

        View lly_drawingarrow=llydrawing.findViewById(R.id.lly_drawingarrow);
        lly_drawingarrow.setOnClickListener(listener);

        View lly_drawingellipse=llydrawing.findViewById(R.id.lly_drawingellipse);
        lly_drawingellipse.setOnClickListener(listener);

        View lly_drawingrectangle=llydrawing.findViewById(R.id.lly_drawingrectangle);
        lly_drawingrectangle.setOnClickListener(listener);

        View lly_drawingpencil=llydrawing.findViewById(R.id.lly_drawingpencil);
        lly_drawingpencil.setOnClickListener(listener);

        popWindowDrawing=new PopupWindow(llydrawing,LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
    }

    /**
     * Confirm and cancel bar shown while drawing with the pencil.
     */
    private void InitLayoutDrawingpencil()
    {
        llydrawingpencil=this.getLayoutInflater().inflate(R.layout.drawingpencilbar,null);

        TextView Tv_pencilok=(TextView) llydrawingpencil.findViewById(R.id.Tv_pencilok);
        Tv_pencilok.setOnClickListener(listener);

        TextView Tv_pencilcancel=(TextView) llydrawingpencil.findViewById(R.id.Tv_pencilcancel);
        Tv_pencilcancel.setOnClickListener(listener);

        popWindowDrawingpencil=new PopupWindow(llydrawingpencil,LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    }

    //笔记类型: 9 高亮, 10 下划线, -1 只取选中文字, 其他为画图
    private String createNote(String Type,PointF[][] arcs)
    {
        // Types other than 9, 10 and "-1" are drawings and are saved straight from the given arcs;
        // an empty string is returned for them.
        if(!Type.equalsIgnoreCase(String.valueOf(9)))
        {
            if(!Type.equalsIgnoreCase(String.valueOf(10)) && !Type.equalsIgnoreCase("-1"))
            {
                saveDrawNote(Type, "", arcs, null);
                return "";
            }
        }

        // A usable selection has exactly two points (four floats) and two glyph indexes; anything
        // else shows a note data error and saves nothing.
        Vector<Float> selPoints=mDocView.GetSelectTextPoint();
        Vector<Integer> selIndex=mDocView.GetSelectTextIndex();
        if(selPoints.size()==4 && selIndex.size()==2)
        {
            // The selected text is read before the copy case returns, so copy and notes use the
            // same extraction.
            String strSelText=getNoteSelText(selIndex, Type);
            if(Type == "-1")
            {
                BookSelectTextPop.dismiss();
                mDocView.invalidateSelectText();
                return strSelText;
            }

            // Highlight and underline notes are stored as one arc holding the selection's start
            // and end points.
            PointF[][] selArcs=new PointF[1][];
            PointF startPoint=new PointF(selPoints.get(0).floatValue(), selPoints.get(1).floatValue());
            PointF endPoint=new PointF(selPoints.get(2).floatValue(), selPoints.get(3).floatValue());
            List<PointF> points=new ArrayList<PointF>();
            points.add(startPoint);
            points.add(endPoint);
            selArcs[0]=points.toArray(new PointF[points.size()]);
            saveDrawNote(Type, strSelText, selArcs, selIndex);
        }
        else
        {
            Toast.makeText(getApplicationContext(), "笔记数据错误", Toast.LENGTH_LONG).show();
        }
        return "";
    }

    /**
     * Builds one note as XML, stores it in the note DAO for the displayed page and shows the note
     * toolbar for it. The structure is Comments/Comment with attributes for page, type, colour,
     * line style, selection indexes, user, time and a NoteID one above the current maximum; the
     * points go into CDATA.
     */
    private void saveDrawNote(String Type,String strSelText,PointF[][] arcs,Vector<Integer> selIndex)
    {
        // Highlight and underline points are divided by this zoom so they are stored in page
        // units; for example, at zoom 2 a point at (300, 400) is written as X 150, Y 200.
        float zoom=mLib.getZoom(hPDF);
        Document document=DocumentHelper.createDocument();
        Element comments=document.addElement("Comments");
        document.setParent(comments);
        Element comment=comments.addElement("Comment");
        comment.addAttribute("PageNum", String.valueOf(mDocView.getDisplayedViewIndex()+1));
        comment.addAttribute("Type", Type);
        comment.addAttribute("Color", "130,145,44,238");
        comment.addAttribute("LineWidth", String.valueOf(5.0F));
        comment.addAttribute("LineStyle", "0");
        // Selection indexes are written as "start,end"; drawings without a selection get "0,0".
        comment.addAttribute("SelTextPos",
                selIndex!=null ? String.valueOf(selIndex.get(0))+","+String.valueOf(selIndex.get(1)) : "0,0");
        comment.addAttribute("User", strUserName);
        comment.addAttribute("Time",
                (new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")).format(new Date(System.currentTimeMillis())));
        // Numbering follows the NoteIDs already stored, so a book whose notes carry 3, 7 and 5
        // gets 8.
        String strNoteId=String.valueOf(getMaxNoteId()+1);
        comment.addAttribute("NoteID", strNoteId);
        comment.addAttribute("NoteRotate", "0");
        String strPoints="";
        comment.addAttribute("Lable", "");
        comment.addAttribute("SelText", strSelText);
        comment.addAttribute("RegionNote", "Note");

        Vector<Float> notePoints=new Vector<Float>();
        // Point list by type: highlight and underline keep every point scaled by the zoom, pencil
        // keeps every point unscaled, other shapes keep the first and last point only.
        if(Type.equalsIgnoreCase(String.valueOf(9)) || Type.equalsIgnoreCase(String.valueOf(10)))
        {
            //高亮和下划线的坐标按缩放比例还原
            for(int i=0;i<arcs.length;i++)
            {
                for(PointF point : arcs[i])
                {
                    notePoints.add(Float.valueOf(point.x));
                    notePoints.add(Float.valueOf(point.y));
                    strPoints=strPoints+"<Point><X>"+point.x/zoom+"</X><Y>"+point.y/zoom+"</Y></Point>";
                }
            }
        }
        else if(Type.equalsIgnoreCase(String.valueOf(13)))
        {
            // Pencil strokes keep every point of every arc.
            for(int i=0;i<arcs.length;i++)
            {
                for(PointF point : arcs[i])
                {
                    notePoints.add(Float.valueOf(point.x));
                    notePoints.add(Float.valueOf(point.y));
                    strPoints=strPoints+"<Point><X>"+point.x+"</X><Y>"+point.y+"</Y></Point>";
                }
            }
        }
        else
        {
            //其他图形只保存起点和终点
            PointF[] arc=arcs[0];
            // Shapes are defined by the first and last point of the first arc.
            PointF startPoint=arc[0];
            PointF endPoint=arc[arc.length-1];
            notePoints.add(Float.valueOf(startPoint.x));
            notePoints.add(Float.valueOf(startPoint.y));
            notePoints.add(Float.valueOf(endPoint.x));
            notePoints.add(Float.valueOf(endPoint.y));
            strPoints="<Point><X>"+startPoint.x+"</X><Y>"+startPoint.y+"</Y></Point><Point><X>"+endPoint.x+"</X><Y>"+endPoint.y
                    +"</Y></Point>";
        }
        // The points go in as character data inside the Comment element.
        comment.addCDATA(strPoints);

        // The stored string is the serialized Comments element.
        String strXml=document.getRootElement().asXML();
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("context", strXml);
        params.put("bookId", bookId);
        params.put("pageNum", String.valueOf(mDocView.getDisplayedViewIndex()+1));
        // New notes are stored with server id "-1" and the new NoteID as annotationIndex.
        params.put("serverId", "-1");
        params.put("annotationIndex", strNoteId);
        mBookNoteDao.add(params);
        mDocView.invalidateSelectText();

        // The DAO id and colour of the note just saved are read back by matching its NoteID, so
        // the toolbar can act on the stored row.
        List<Map<String, Object>> Notes=mBookNoteDao.findPageNumList(bookId, String.valueOf(mDocView.getDisplayedViewIndex()+1));
        String strBookDaoId=null;
        String strColor=null;
        for(int i=0;i<Notes.size();i++)
        {
            Map<String, Object> map=Notes.get(i);
            String strNotesTmp=map.get("context").toString();
            m_ParseNoteXml.ParseNoteXmlData(strNotesTmp);
            if(strNoteId.equalsIgnoreCase(m_ParseNoteXml.GetAttributeValue("NoteID")))
            {
                strBookDaoId=map.get("id").toString();
                strColor=m_ParseNoteXml.GetAttributeValue("Color");
                break;
            }
        }

        // The toolbar is anchored on the first two points, that is the first four coordinates of
        // the note.
        mDocView.ShowCompleteNoteBar(Type, strNoteId, "", strSelText, strBookDaoId, strColor, notePoints.get(0), notePoints.get(1),
                notePoints.get(2), notePoints.get(3));
    }

    /**
     * Highest NoteID among the book's stored notes, parsed from each note's XML, or 0 when there
     * are none, so the first note gets 1.
     */
    private int getMaxNoteId()
    {
        List<Map<String, Object>> Notes=mBookNoteDao.findist(bookId);
        if(Notes!=null && Notes.size()!=0)
        {
            int nMaxNoteId=0;
            for(int i=0;i<Notes.size();i++)
            {
                String strNotesTmp=Notes.get(i).get("context").toString();
                m_ParseNoteXml.ParseNoteXmlData(strNotesTmp);
                // A note whose NoteID is not a number makes parseInt throw.
                nMaxNoteId=Math.max(nMaxNoteId, Integer.parseInt(m_ParseNoteXml.GetAttributeValue("NoteID")));
            }
            return nMaxNoteId;
        }
        return 0;
    }

    /**
     * Reads the selected text from the page's cached glyphs between the two selection indexes
     * inclusive, inserting "\r" where the baseline changes; negative indexes give an empty string.
     */
    private String getNoteSelText(Vector<Integer> selIndex,String Type)
    {
        List<PDFText> textinfoList=YcanPDFPageView.GetCurPageTextArry(mDocView.getDisplayedViewIndex()+1);
        long lstart=selIndex.get(0).intValue();
        long lend=selIndex.get(1).intValue();
        if(lstart>=0 && lend>=0)
        {
            // The selection may run backwards, so indexes 20 and 12 are swapped and glyphs 12 to
            // 20 are read.
            if(lstart>lend)
            {
                long ltmp=lstart;
                lstart=lend;
                lend=ltmp;
            }

            // Pieces are collected in a list and joined after the loop.
            List<String> textList=new ArrayList<String>(10240);
            int index=(int) lstart;
            // The first glyph's bottom is the reference baseline for line-change detection.
            long lfistY=(long) (textinfoList.get(index).GetTextBottom()+0.5);
            while(index<=lend)
            {
                PDFText textinfo=textinfoList.get(index);
                long bottom=(int) (textinfo.GetTextBottom()+0.5);
                //换行时插入换行符
                if(Math.abs(bottom-lfistY)>4)
                {
                    textList.add("\r");
                    // The reference baseline advances for types 9, 10 and -1. For any other type,
                    // every glyph after the first line change keeps differing from the first line,
                    // so it gets a "\r" of its own.
                    if(Integer.parseInt(Type)==9 || Integer.parseInt(Type)==10 || Integer.parseInt(Type)==-1)
                    {
                        lfistY=bottom;
                    }
                }
                textList.add(textinfo.GetStrText());
                index++;
            }

            // Joins the collected pieces in selection order.
            String strText="";
            for(int i=0;i<textList.size();i++)
            {
                strText=strText+textList.get(i);
            }
            return strText;
        }
        return "";
    }

    /**
     * Connects the chapter seek bar to BookChapterDataItem, where the progress value is a chapter
     * index.
     */
    private class OnSeekBarChangeListenerImp implements SeekBar.OnSeekBarChangeListener
    {
		/**
		 * While seeking, shows the chapter-title popup with the chapter's title and page; only
		 * programmatic changes from the chapter buttons turn the page here, while a drag turns it
		 * once in onStopTrackingTouch.
		 */
		@Override
		public void onProgressChanged(SeekBar bar, int progress, boolean fromUser)
		{
			if(bChapterData)
        	{
            	if(startSeekBar)
            	{
            		if((popWindowBookReadChapterTitle!=null)&&!popWindowBookReadChapterTitle.isShowing())
            		{
            			popWindowBookReadChapterTitle.showAtLocation(mainview, Gravity.CENTER, 0, ScreenH/5);
            		}

            		Map<String, Object> map =BookChapterDataItem.get(progress);
                	if(map!=null)
                	{
                		Object pageindex=map.get("ChapterPage");
                		if(pageindex!=null)
                    	{
            				int selectPage=Integer.parseInt(pageindex.toString());
            				ShowCurPagePop(selectPage-1);

                    		// fromUser is false for the chapter buttons' setProgress, so those
                    		// presses jump immediately.
                    		if(!fromUser)
                    		{
                    			mDocView.setDisplayedViewIndex(selectPage-1);
                    		}
                    	}

                		Object ChapterPageTitle=map.get("ChapterTitle");
                		if(ChapterPageTitle!=null)
                    	{
            				String strCurTitleShow=ChapterPageTitle.toString();
            				ChapterTitleShow.setText(strCurTitleShow);
                    	}
                	}
            	}
        	}
		}

		/**
		 * A touch on the bar arms onProgressChanged.
		 */
		@Override
		public void onStartTrackingTouch(SeekBar seekBar)
		{
			startSeekBar=true;
		}

		/**
		 * When the drag ends, turns to the first page of the chosen chapter, or shows a loading
		 * toast before the chapter list exists.
		 */
		@Override
		public void onStopTrackingTouch(SeekBar seekBar)
		{
			if(bChapterData)
        	{
        		int progress=seekBar.getProgress();
        		Map<String, Object> map =BookChapterDataItem.get(progress);
	        	if(map!=null)
	            {
            		Object nSelectPage=map.get("ChapterPage");
            		if(nSelectPage!=null)
                	{
                		int selectPage=Integer.parseInt(nSelectPage.toString());

                		mDocView.setDisplayedViewIndex(selectPage-1);
                	}
	            }
        	}
        	else
        	{
        		Toast.makeText(getApplicationContext(), "章节信息正在获取，请稍后...", 100).show();
        	}
		}
    }
}
