/*
 * Hosts a full-screen portrait reader for a text book: ScanView draws pages from the
 * ScanViewAdapter's text cache, and this activity layers popup windows over it for the top and
 * bottom menus, text settings, chapter seeking, keyword search, text selection and note bubbles.
 * Nearly every control goes through one shared click listener, which changes the cache's position,
 * colors or layout and then asks the view to redraw. Keyword searches run on worker threads and
 * return their outcome through a main-thread Handler. A one-second Timer posts ticks to another
 * Handler to measure active reading time. Bookmarks and notes are stored through DAOs; notes are
 * dom4j-built XML strings whose NoteID, SelTextPos and Type attributes drive numbering, server
 * sync through a static HTTP helper, and hit-testing of taps on the page.
 */
package com.zalratec.bookreadtxt.bookslidview;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.RectF;
import android.graphics.Region;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.method.ScrollingMovementMethod;
import android.util.DisplayMetrics;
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
import com.zalratec.booknotes.OnDrawBookNotes;
import com.zalratec.booknotes.ParseNoteXml;
import com.zalratec.bookreadtxt.TextViewContent;
import com.zalratec.bookreadtxt.bookreadinfoview.BookReadinfoShow;
import com.zalratec.ycanbookreader.R;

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

public class BookReadViewShow extends Activity {

	/**
	 * The page view found in onCreate; most actions end by calling its refreshPage or
	 * invalidateSelectText so it redraws from the adapter's cache.
	 */
	private ScanView scanview;
	/**
	 * Built in onCreate. Its mTextReadCache holds the reading position, paging, search, colors and
	 * chapter list, and nearly every method here reads or changes it.
	 */
	private ScanViewAdapter adapter;
	private BookMarkDao bookMarkDao;
	/**
	 * A second inflation of the activity's layout, separate from the content view, used only as
	 * the anchor passed to PopupWindow.showAtLocation.
	 */
	private View mainView = null;
	
	
	public Func m_Func = null;
	/**
	 * Set once from Func.isTabletDevice; when true the menu labels are enlarged to text size 20.
	 */
	private boolean isPad = false;

	
	private View BookReadBottomMenuView = null;//初始菜单视图
	private PopupWindow popWindowBookReadBottomMenu = null;//初始菜单弹出框
	private PopupWindow popWindowBookReadChapterTitle = null;//章节标题窗口
	private PopupWindow popWindowBookReadTextSet = null;//文本设置菜单弹出框
	private PopupWindow popWindowBookReadMore = null;//更多菜单弹出框
	private View llybookreadmenumore = null;
	private View rlybookreadmenuchapter = null;
	private View layoutChapterTitle = null;
	private View BookReadTextSetView = null;
	protected SeekBar seekbar = null;
	/**
	 * Gate for OnSeekBarChangeListenerImp: progress changes are ignored until a drag starts or a
	 * chapter button sets this true, so progress set while it is false does not move the reading
	 * position.
	 */
	public boolean startSeekBar = false;
	private TextView ChapterTitleShow = null;
	private ImageView menuat_night = null;
	/**
	 * Toggled by setScreenDayMode and restored when the stored "mode" value is "2"; while true the
	 * cache uses the alternate color pair set in setScreenDayMode.
	 */
	private boolean bDayMode = false;
	private TextView tvnightmode = null;
	private TextView tveyescreen = null;
	private boolean bEyescreen = false;
	/**
	 * Selectable background colors. Index i lines up with backcolorDraw[i], backcolorDrawSelect[i]
	 * and Ivbackground[i], so all four arrays must keep the same five-entry order. onCreate
	 * matches the stored "background" setting against these values.
	 */
	private int backcolor[] = {
			-921103,-4659504,
			-2629938,-1388119,
			-994865
			};
	/**
	 * Unselected swatch images, in the same order as backcolor.
	 */
	int backcolorDraw[] = {
			R.drawable.textbackcloronebottommenu,
			R.drawable.textbackclortwobottommenu,
			R.drawable.textbackclorthreebottommenu,
			R.drawable.textbackclorfourbottommenu,
			R.drawable.textbackclorfivebottommenu
			};
	
	/**
	 * Selected swatch images, in the same order as backcolor.
	 */
	int backcolorDrawSelect[] = {
			R.drawable.textbackcloronebottommenucheck,
			R.drawable.textbackclortwobottommenucheck,
			R.drawable.textbackclorthreebottommenucheck,
			R.drawable.textbackclorfourbottommenucheck,
			R.drawable.textbackclorfivebottommenucheck
			};

	/**
	 * Swatch views filled by InitLayouTextSetwidget; index i must be the swatch for backcolor[i].
	 */
	private ImageView [] Ivbackground = new ImageView[5];
	private TxtSettingsDao mTxtSettingsDao = null;
	/**
	 * Row "0" of the text settings, read in onCreate. Its "mode", "background" and "viewtype" keys
	 * set the initial icons, and later changes are written back only when the matching key is
	 * present in this map.
	 */
	private Map<String, Object> textSetInfo = null;
	//顶部菜单
	private View layoutmenutop =null;
	private PopupWindow popWindowBookReadBookReadTopMenu= null;//顶部菜单弹出框
	//书签笔记弹出框
	private  PopupWindow BookNotepop = null;
	private View booknotepoplayout = null;
	private LinearLayout llypopbooknotearrowsup = null;
	private LinearLayout llypopbooknotearrowsdown = null;
	private ImageView ivpopbooknotecolorone = null;
	private ImageView ivpopbooknotecolortwo= null;
	private ImageView ivpopbooknotecolorthree = null;
	//文字选择弹出框
	private  PopupWindow BookSelectTextPop = null;
	private View bookselecttextpoplayout = null;
	private LinearLayout llypopselectarrowsup = null;
	private LinearLayout llypopselectarrowsdown = null;
	/**
	 * Horizontal margin in pixels for the selection and note popups. They are made this much
	 * narrower than the screen and shown at x = half of it, leaving 10 px on each side with the
	 * value 20. It also offsets the arrow padding.
	 */
	private int SelcttRightLeftPos = 20;
	
	/**
	 * Selection handle bitmap, decoded once. Only its height is kept, in SelectBmpH, and it is
	 * added to the selection popup's offsets so the popup clears the handle.
	 */
	private Bitmap SelectBmp = null;
	private int SelectBmpH = 0;
	
	/**
	 * State of the note the note popups act on. It is set in onCompleteNoteBar and
	 * onClickNoteTipBar; the edit branches pass it to BookNoteEdit and then clear it to empty
	 * strings.
	 */
	private String mstrBookNotes = null;
	private String mstrSelText = null;
	private String mstrNoteId = null;
	private String mstrBookDaoId = null;
	protected OnDrawBookNotes mDrawBookNote = null;
	
	//弹出笔记提示窗
	private PopupWindow BookNotetipPop = null;
	private View booknotetippoplayout = null;
	private TextView tvbooknotetip = null;
	private LinearLayout llypopbooknotetipearrowsup = null;
	private LinearLayout llypopbooknotetiparrowsdown = null;
	/**
	 * Measured width of the tip popup's content before any text is set. onClickNoteTipBar adds it
	 * to the text width as the bubble's fixed padding.
	 */
	private int PopNoteTipW = 0;
	//弹出查询弹出框
	private PopupWindow SearchWordPop= null;
	private EditText SearchWordView = null;
	private View SearchWordPopView = null;
	//查询N、P弹出框
	private PopupWindow SearchWordPN = null;
	/**
	 * Keyword last submitted by SearchWordAction; the previous and next runnables reuse it.
	 */
	private String strKeyWord = "";
	private ProgressDialog mDialog = null;
	/**
	 * Buffer position written by the search worker threads and read by searchhandler on the main
	 * thread after the result message, to move the page to the match.
	 */
	private  int SearchBufBiginTmp = 0;
	//屏幕分辩率
	private DisplayMetrics dm =null;
	/**
	 * Pixel size from onCreate's display metrics, used for popup sizes and placement and passed to
	 * the adapter.
	 */
	private int Screenwidth = 0;
	private int Screenheight = 0;
	private String filePath = null;
	private String currentPage = null;
	private String bookName = null;
	private String strauthor = null;
	private String key ="";
	private String strUserName = null;
	private String strCoverPath = null;
	private String strPortraitPath = null;
	private SimpleDateFormat BookMarkDateFormat = null;
	
	private ImageView ivbookreadmorebookmark = null;
	
	/**
	 * Set to 1 by SetBookOutLineData; together with lBookNoteState it gates opening the catalog
	 * activity.
	 */
	private long lOutLineState = 0;
	private List<Map<String, Object>> mTextOutLineDataItem = null;
	/**
	 * Page-turning type stored under "viewtype" as "0", "1" or "2", matched to the three text
	 * views in onCreate.
	 */
	private String StrViewType = null;
	TextView Tvbookreadpageturningsimulation = null;
	TextView Tvbookreadpageturningslide = null;
	TextView Tvbookreadpageturningnone = null;
	/**
	 * Reading-time state. CurDataTime is the monitor time when the current active stretch began,
	 * TotalvalidTime sums finished stretches, validTime counts down idle seconds, and
	 * BookReadtimer with m_TimerTask drives the ticks; TimerContor and Timehandler update them.
	 */
	private readtimemonitor m_readtimemonitor = null;
	private long CurDataTime = 0;
	private long TotalvalidTime = 0;
	private long TotalvalidTimetmp = 0;
	private Timer BookReadtimer = null; 
	//时间计数单位秒
	private long validTime = 0; 
	private	TimerTask m_TimerTask = null;
	/**
	 * Formatted start stamp sent with the reading time in onPause; every onResume resets it.
	 */
	private String strstartReadData = null;
	private DrawShareBmp mDrawShareBmp = null;
	
	
	/**
	 * Forward search from the first word of the current page, run on a worker thread. SearchWord
	 * is called repeatedly from the returned position until IsSearchOk reports a hit or the
	 * position reaches GetBufLen. The outcome string then goes to searchhandler under the key
	 * "result"; if an exception is thrown, it is printed and the last bRet value decides the
	 * message.
	 */
	private Runnable LoadSearchWord=new Runnable() {
		
		@Override
		public void run() {
			boolean bRet = false;
			try {
				
				SearchBufBiginTmp = adapter.mTextReadCache.GetCurPageFirstWordPos();
				SearchBufBiginTmp = adapter.mTextReadCache.SearchWord(strKeyWord,SearchBufBiginTmp);
				bRet = adapter.mTextReadCache.IsSearchOk();
				while (!bRet && SearchBufBiginTmp<adapter.mTextReadCache.GetBufLen()) { 
					SearchBufBiginTmp = adapter.mTextReadCache.SearchWord(strKeyWord,SearchBufBiginTmp);
					bRet = adapter.mTextReadCache.IsSearchOk();
				}
				
			} catch (Exception e) {
				e.printStackTrace();
			}
			if (bRet) {
				MessageUtil.sendMsg(searchhandler, "result", "查询成功");
			}
			else {
				MessageUtil.sendMsg(searchhandler, "result", "查询结束");
			}
		}
	};
	
	/**
	 * Backward search. Starting from the current page's first word, it steps back with
	 * SearchPrevPos, searches forward from there, and on a miss steps back again, repeating until
	 * a hit or position 0. When the page already starts at 0 no search runs and the no-match
	 * result is sent.
	 */
	private Runnable LoadSearchWordPrev=new Runnable() {
		
		@Override
		public void run() {
			boolean bRet = false;
			try {
				//向前寻找首字符位置
				SearchBufBiginTmp = adapter.mTextReadCache.GetCurPageFirstWordPos();
				if (SearchBufBiginTmp != 0) {
					SearchBufBiginTmp = adapter.mTextReadCache.SearchPrevPos(SearchBufBiginTmp);
					SearchBufBiginTmp = adapter.mTextReadCache.SearchWord(strKeyWord,SearchBufBiginTmp);
					bRet = adapter.mTextReadCache.IsSearchOk();
					if (!bRet) {
						// On a miss, an extra step back happens before the loop so the next window
						// starts earlier than the one just searched.
						SearchBufBiginTmp = adapter.mTextReadCache.SearchPrevPos(SearchBufBiginTmp);
					}
					while ((!bRet && SearchBufBiginTmp != 0)){
						
						SearchBufBiginTmp = adapter.mTextReadCache.SearchPrevPos(SearchBufBiginTmp);
						SearchBufBiginTmp = adapter.mTextReadCache.SearchWord(strKeyWord,SearchBufBiginTmp);
						bRet = adapter.mTextReadCache.IsSearchOk();
						if (!bRet) {
							SearchBufBiginTmp = adapter.mTextReadCache.SearchPrevPos(SearchBufBiginTmp);
						}
						
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			if (bRet) {
				MessageUtil.sendMsg(searchhandler, "result", "查询成功");
			}
			else {
				MessageUtil.sendMsg(searchhandler, "result", "查询结束");
			}
		}
	};
	
	/**
	 * Same loop as LoadSearchWord but started from the current page's last word, so hits before
	 * that position on the current page are passed over.
	 */
	private Runnable LoadSearchWordNext =new Runnable() {
		
		@Override
		public void run() {
			boolean bRet = false;
			try {
				SearchBufBiginTmp =adapter.mTextReadCache.GetCurPageLastWordPos();
				SearchBufBiginTmp = adapter.mTextReadCache.SearchWord(strKeyWord,SearchBufBiginTmp);
				bRet = adapter.mTextReadCache.IsSearchOk();
				while ((!bRet && SearchBufBiginTmp<adapter.mTextReadCache.GetBufLen())) {
					SearchBufBiginTmp = adapter.mTextReadCache.SearchWord(strKeyWord,SearchBufBiginTmp);
					bRet = adapter.mTextReadCache.IsSearchOk();
				}
				
			} catch (Exception e) {
				e.printStackTrace();
			}
			if (bRet) {
				MessageUtil.sendMsg(searchhandler, "result", "查询成功");
			}
			else {
				MessageUtil.sendMsg(searchhandler, "result", "查询结束");
			}
		}
	};
	
	/**
	 * Created with the activity, so it runs on the main thread. On "查询成功" it moves the cache to
	 * SearchBufBiginTmp, redraws, shows the previous/next bar and closes the progress dialog. On
	 * "查询结束" it closes the dialog and shows a no-match toast.
	 */
	private Handler searchhandler = new Handler(){

		public void handleMessage(Message msg) {
            Bundle bundle = msg.getData();
            String result = (String)bundle.get("result");
            
            if (result.equals("查询成功")) {
            	adapter.mTextReadCache.setCurStartPos(String.valueOf(SearchBufBiginTmp));
				scanview.refreshPage();
				SearchWordPNshow();
				mDialog.dismiss();
			}
            else if( result.equals("查询结束")){
            	mDialog.dismiss();
                Toast.makeText(getApplicationContext(), "查询结束,未查询到匹配关键字", Toast.LENGTH_SHORT).show();
			}
          }
		
	};
	
    /* 点击事件监听器 */
	private View.OnClickListener OnClickListener = new View.OnClickListener(){
		@Override
		public void onClick(View v) {
			// Single dispatcher for every button in the menus and popups, keyed by view id. Most
			// branches change the text cache or popup visibility and then redraw through scanview.
			int id = v.getId();
			if (id == R.id.Iv_bookreadback) {
				finish();
			}
			else if (id == R.id.Iv_bookreadmenuprevchapter) {//上一章
				// bChapterData is false while the chapter list is still loading. The seek bar's
				// progress is the chapter index.
				if (!adapter.mTextReadCache.bChapterData) {
					Toast.makeText(getApplicationContext(),"章节信息正在加载...", Toast.LENGTH_SHORT).show();
				} else {
					int nChapter = seekbar.getProgress();
					if (nChapter == 0) {
						Toast.makeText(getApplicationContext(),"已经到第一章", Toast.LENGTH_SHORT).show();
					}
					else {
						// Setting startSeekBar first lets onProgressChanged act. Because
						// setProgress is not a user change, fromUser is false and the listener
						// jumps straight to the chapter's "index" position; for example, progress
						// 4 becomes 3 and the cache moves to chapter 3's start.
						startSeekBar = true;
						seekbar.setProgress(nChapter-1);
					}
				}
			}
			else if (id == R.id.Iv_bookreadmenunextchapter) {//下一章
				if (!adapter.mTextReadCache.bChapterData) {
					Toast.makeText(getApplicationContext(), "章节信息正在加载...", Toast.LENGTH_SHORT).show();
				}
				else 
				{
					int nChapter = seekbar.getProgress();
					// The last chapter index is size minus one; with 12 chapters, progress 11 is
					// the end.
					if (nChapter == adapter.mTextReadCache.mTextChapterDatalist.size()-1) {
						Toast.makeText(getApplicationContext(),"已经到最后一章", Toast.LENGTH_SHORT).show();
					}
					else {
						startSeekBar = true;
						seekbar.setProgress(nChapter+1);
					}
				}
			}
			else if (id == R.id.Iv_bookreadmenumorelineSpacingbig) {//行距变大
				setSpaceDistance(true);
			}
			else if (id == R.id.Iv_bookreadmenumorelineSpacingsmall) {//行距变小
				setSpaceDistance(false);
			}
			else if (id == R.id.Iv_bookreadmenumorefontsizebig) {//字要变大
				SetTextSize(true);
			}
			else if (id == R.id.Iv_bookreadmenumorefontsizesmall) {//字要变小
				SetTextSize(false);
			}
			else if (id == R.id.Iv_bookreadmenumorebkcolorfir) {//背景色1
				// Each swatch branch applies its color and then marks only its own image as
				// selected.
				SetBackGroundColor(backcolor[0]);
				Ivbackground[0].setImageResource(backcolorDrawSelect[0]);
				Ivbackground[1].setImageResource(backcolorDraw[1]);
				Ivbackground[2].setImageResource(backcolorDraw[2]);
				Ivbackground[3].setImageResource(backcolorDraw[3]);
				Ivbackground[4].setImageResource(backcolorDraw[4]);
			}
			else if (id == R.id.Iv_bookreadmenumorebkcolorsec) {//背景色2
				SetBackGroundColor(backcolor[1]);
				Ivbackground[0].setImageResource(backcolorDraw[0]);
				Ivbackground[1].setImageResource(backcolorDrawSelect[1]);
				Ivbackground[2].setImageResource(backcolorDraw[2]);
				Ivbackground[3].setImageResource(backcolorDraw[3]);
				Ivbackground[4].setImageResource(backcolorDraw[4]);
			}
			else if (id == R.id.Iv_bookreadmenumorebkcolorthir) {//背景色3
				SetBackGroundColor(backcolor[2]);
				Ivbackground[0].setImageResource(backcolorDraw[0]);
				Ivbackground[1].setImageResource(backcolorDraw[1]);
				Ivbackground[2].setImageResource(backcolorDrawSelect[2]);
				Ivbackground[3].setImageResource(backcolorDraw[3]);
				Ivbackground[4].setImageResource(backcolorDraw[4]);
			}
			else if (id == R.id.Iv_bookreadmenumorebkcolorfour) {//背景色4
				SetBackGroundColor(backcolor[3]);
				Ivbackground[0].setImageResource(backcolorDraw[0]);
				Ivbackground[1].setImageResource(backcolorDraw[1]);
				Ivbackground[2].setImageResource(backcolorDraw[2]);
				Ivbackground[3].setImageResource(backcolorDrawSelect[3]);
				Ivbackground[4].setImageResource(backcolorDraw[4]);
			}
			else if (id == R.id.Iv_bookreadmenumorebkcolorfive) {//背景色5
				SetBackGroundColor(backcolor[4]);
				Ivbackground[0].setImageResource(backcolorDraw[0]);
				Ivbackground[1].setImageResource(backcolorDraw[1]);
				Ivbackground[2].setImageResource(backcolorDraw[2]);
				Ivbackground[3].setImageResource(backcolorDraw[3]);
				Ivbackground[4].setImageResource(backcolorDrawSelect[4]);
			}
			else if (id == R.id.lly_bookreadmenumorepageturningslide) {
				Toast.makeText(getApplicationContext(),"滑动翻页", Toast.LENGTH_SHORT).show();
				// The choice is written back only when the settings row already has a "viewtype"
				// key.
				StrViewType = "1";
				Tvbookreadpageturningsimulation.setBackgroundResource(R.drawable.slidetvstyle);
				Tvbookreadpageturningslide.setBackgroundResource(R.drawable.slidetvstyleselect);
				Tvbookreadpageturningnone.setBackgroundResource(R.drawable.slidetvstyle);
				if (textSetInfo!=null) {
					if (textSetInfo.get("viewtype") != null) {
						Map<String, String> map = new HashMap<String, String>();
						map.put("viewtype", StrViewType);
						mTxtSettingsDao.update(map, "0");
					}
				}
			}
			else if (id == R.id.lly_bookreadmenucatalog) {//目录章节
				HideMenu();
				// Both the outline data and the note sync must have finished. The catalog activity
				// gets the outline list, current position and book identity, and returns a target
				// through onActivityResult with request code 1.
				if (lOutLineState == 1&&lBookNoteState == 1) 
				{
					Intent intent = new Intent();
					intent.setClass(BookReadViewShow.this,BookReadinfoShow.class);
					Bundle mybundle = new Bundle();
					mybundle.putSerializable("outlineItems", (Serializable) mTextOutLineDataItem);
					intent.putExtras(mybundle);
					intent.putExtra("currentPage", currentPage);
					intent.putExtra("bookId", bookId);
					intent.putExtra("bookname", bookName);
					BookReadViewShow.this.startActivityForResult(intent, 1);
				}else {
					Toast.makeText(BookReadViewShow.this.getApplicationContext(), "文件数据正在加载，请稍后打开...", Toast.LENGTH_SHORT).show();
				}
			}
			else if (id == R.id.lly_bookreadmenurotate) {//文本设置
				// Opening the text-settings panel closes the two main menu bars.
				popWindowBookReadTextSet.showAtLocation(mainView, Gravity.BOTTOM, 0, 0);
				
				popWindowBookReadBottomMenu.dismiss();
				popWindowBookReadBookReadTopMenu.dismiss();
			}
			else if (id == R.id.lly_bookreadmenudaymode) {//设置日夜间模式
				// Passing 1 toggles between the two color modes.
				setScreenDayMode(1);
				popWindowBookReadBottomMenu.dismiss();
				popWindowBookReadBookReadTopMenu.dismiss();
				popWindowBookReadChapterTitle.dismiss();
			}
			else if (id == R.id.lly_bookreadmenushare) {//分享
				Toast.makeText(getApplicationContext(),"分享", Toast.LENGTH_SHORT).show();
			}
			else if (id == R.id.lly_bookreadmenumoremain) {//更多
				popWindowBookReadMore.showAtLocation(mainView, Gravity.BOTTOM, 0, 0);
				// A non-empty result means the current page already holds a bookmark, so the
				// filled bookmark icon is shown; AddBookMark uses the same test to delete instead
				// of add.
				if (ShowBookMark(0).length()>0) {
					ivbookreadmorebookmark.setImageResource(R.drawable.bookmarkadd);
				}else {
					ivbookreadmorebookmark.setImageResource(R.drawable.bookmarkaddinit);
				}
				popWindowBookReadBottomMenu.dismiss();
				popWindowBookReadBookReadTopMenu.dismiss();
			}
			else if (id == R.id.iv_pdfviewsearback) {//查询退出
				HideMenu();
				SearchWordshow();
			}
			else if (id == R.id.iv_pdfviewsearprev) {//查询前一个
				// Taps are ignored while a search dialog is showing, so only one search thread is
				// started at a time from these buttons.
				if (mDialog != null && mDialog.isShowing()) {
					return;
				}
				mDialog = ProgressDialog.show(BookReadViewShow.this, "", "正在查询上一个...", true);
				new Thread(LoadSearchWordPrev).start();
			}
			else if (id == R.id.iv_pdfviewsearnext) {//查询后一个
				if (mDialog != null && mDialog.isShowing()) {
					return;
				}
				mDialog = ProgressDialog.show(BookReadViewShow.this, "", "正在查询下一个...", true);
				new Thread(LoadSearchWordNext).start();	
			}
			else if (id == R.id.editPdfviewSearWord) {
				// Tapping the keyword box hides the previous/next bar and makes the search popup
				// focusable again so the keyboard can type into it.
				SearchWordPN.dismiss();
				SearchWordPop.setFocusable(true);
				SearchWordPop.update();
			}
			else if (id == R.id.BtnPdfviewSearCancel) {
				InputMethodManager mInputMethodManager = (InputMethodManager)  getSystemService(Context.INPUT_METHOD_SERVICE);
				mInputMethodManager.hideSoftInputFromWindow(SearchWordView.getWindowToken(), 0);
				SearchWordPop.dismiss();
				SearchWordPN.dismiss();
				// After the keyboard and both search popups are hidden, the cache is told to
				// cancel the search.
				adapter.mTextReadCache.SetSearchCancel();
			}
			else if (id == R.id.rlybookreadmorebookmark) {
				AddBookMark();
			}
			else if (id == R.id.rlybookreadmoreset) {
				Toast.makeText(getApplicationContext(), "设置", Toast.LENGTH_LONG).show();
			}
			else if (id == R.id.Iv_bookreadwordseacrh) {//搜索
				HideMenu();
				SearchWordshow();
			}
			else if (id == R.id.rly_popselectunderline) {//设置下划线
				// Type "10" is stored as underline and "9" as highlight; GetCommentByPoint tells
				// the two apart by these values.
				createNote("10");
			}
			else if (id == R.id.rly_popselecthighlight) {//设置高亮
				createNote("9");
			}
			else if (id == R.id.rly_popselectcopy) {//复制
				// With "-1", createNote only returns the selected text and clears the selection;
				// no note is stored.
				String strSelect = createNote("-1");
				ClipboardManager cmb = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE); 
				cmb.setText(strSelect); 
				scanview.invalidateSelectText();
				Toast.makeText(getApplicationContext(), "文字复制成功", Toast.LENGTH_LONG).show();
			}
			else if (id == R.id.rly_popselectcancel) {//取消
				scanview.invalidateSelectText();
			}
			else if (id == R.id.rly_popbooknotetext) {//笔记记录
				// Opens the note editor for the note held in the mstr fields, then clears those
				// fields. The editor returns through onActivityResult, as the catalog does.
				Intent intent = new Intent();
				intent.setClass(BookReadViewShow.this,BookNoteEdit.class);
				intent.putExtra("seltext", mstrSelText);
				intent.putExtra("noteid", mstrNoteId);
				intent.putExtra("booknotes", mstrBookNotes);
				intent.putExtra("bookId", bookId);
				intent.putExtra("bookdaoid", mstrBookDaoId);
				intent.putExtra("filetype", "1");
				intent.putExtra("pageNum", "");
				mstrSelText = "";
				mstrNoteId = "";
				mstrBookNotes = "";
				mstrBookDaoId = "";
				BookReadViewShow.this.startActivityForResult(intent, 1);
				BookNotepop.dismiss();
			}
			else if (id == R.id.rly_popbooknoteshare) {//分享书签
				// Renders a share image at screen size from the note text, selection, cover and
				// user details. An empty path means rendering failed, and nothing is sent.
				String strbmpImagePath = mDrawShareBmp.CreateShareBmp(Screenwidth,Screenheight, strUserName, mstrBookNotes, mstrSelText, strCoverPath, bookName, strauthor, strPortraitPath, R.drawable.txtdefault);
				if (strbmpImagePath.length() > 0 ) {
					mbookreadhttpoperate.ShareNote(strbmpImagePath);
				}
				else {
					Toast.makeText(getApplicationContext(), "分享数据出错", Toast.LENGTH_SHORT).show();
				}
				BookNotepop.dismiss();
			}
			else if (id == R.id.rly_popbooknotedelete) {//删除笔记
				// Finds the server id of the selected note by parsing each stored note's XML and
				// matching NoteID. If none matches, an empty noteId goes with the delete request.
				// The local row is then deleted by its DAO id.
				List<Map<String, Object>> vecs = mBookNoteDao.findist(bookId);
				Map<String, Object> resultmap = new HashMap<String, Object>();
				String strnotid = "";
				for (int i = 0; i < vecs.size(); i++) {
					resultmap = vecs.get(i);
					String xml = resultmap.get("context").toString();
					m_ParseNoteXml.ParseNoteXmlData(xml);
					String strnId =m_ParseNoteXml.GetAttributeValue("NoteID");
					if (mstrNoteId.equalsIgnoreCase(strnId)) {
						strnotid = resultmap.get("serverId").toString();
						break;
					}
				}
				Map<String, Object> infomap = new HashMap<String, Object>();
				infomap.put("noteId", strnotid);
				infomap.put("bookId", bookId);
				mbookreadhttpoperate.DeleteUserBookNote(infomap);
				mBookNoteDao.delete(mstrBookDaoId);
				scanview.invalidateSelectText();
				BookNotepop.dismiss();
			}
			else if (id == R.id.rly_popbooknotecopy) {//笔记复制
				ClipboardManager cmb1 = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE); 
				cmb1.setText(mstrSelText); 
				scanview.invalidateSelectText();
				BookNotepop.dismiss();
				Toast.makeText(getApplicationContext(), "文字复制成功", Toast.LENGTH_LONG).show();
			}
			else if (id == R.id.iv_popbooknotecolorone) {//高亮一
				// Each color branch marks its own swatch, passes its color string to EditBookNotes
				// for the current note and closes the popup. onCompleteNoteBar recognises the same
				// three strings.
				ivpopbooknotecolorone.setImageResource(R.drawable.booknotecoloronesel);
				ivpopbooknotecolortwo.setImageResource(R.drawable.booknotecolortwo);
				ivpopbooknotecolorthree.setImageResource(R.drawable.booknotecolorthree);
				m_ParseNoteXml.EditBookNotes(bookId, mstrNoteId, mstrBookDaoId,"", "130,145,44,238", 1, 1);
				scanview.invalidateSelectText();
				BookNotepop.dismiss();
			}
			else if (id == R.id.iv_popbooknotecolortwo) {//高亮二
				ivpopbooknotecolorone.setImageResource(R.drawable.booknotecolorone);
				ivpopbooknotecolortwo.setImageResource(R.drawable.booknotecolortwosel);
				ivpopbooknotecolorthree.setImageResource(R.drawable.booknotecolorthree);
				m_ParseNoteXml.EditBookNotes(bookId, mstrNoteId, mstrBookDaoId,"", "130,255,102,0", 1, 1);
				scanview.invalidateSelectText();
				BookNotepop.dismiss();
			}
			else if (id == R.id.iv_popbooknotecolorthree) {//高亮三
				ivpopbooknotecolorone.setImageResource(R.drawable.booknotecolorone);
				ivpopbooknotecolortwo.setImageResource(R.drawable.booknotecolortwo);
				ivpopbooknotecolorthree.setImageResource(R.drawable.booknotecolorthreesel);
				m_ParseNoteXml.EditBookNotes(bookId, mstrNoteId, mstrBookDaoId,"", "130,34,139,34", 1, 1);
				scanview.invalidateSelectText();
				BookNotepop.dismiss();
			}
			else if (id == R.id.tv_booknotetip) {//笔记编辑
				// Hands off to the editor in the same way as the note popup's text button, but
				// from the tip bubble.
				Intent intents = new Intent();
				intents.setClass(BookReadViewShow.this,BookNoteEdit.class);
				intents.putExtra("seltext", mstrSelText);
				intents.putExtra("noteid", mstrNoteId);
				intents.putExtra("booknotes", mstrBookNotes);
				intents.putExtra("bookId", bookId);
				intents.putExtra("bookdaoid", mstrBookDaoId);
				intents.putExtra("filetype", "1");
				intents.putExtra("pageNum", "");
				mstrSelText = "";
				mstrNoteId = "";
				mstrBookNotes = "";
				mstrBookDaoId = "";
				BookReadViewShow.this.startActivityForResult(intents, 1);
				BookNotetipPop.dismiss();
			}
		}
	};
	/**
	 * Shared HTTP helper installed through SetLibHttpOperate. onPause and the note share, delete
	 * and upload paths call it without a null check, so it has to be set before this activity is
	 * used.
	 */
	public static BookReadHttpOperate mbookreadhttpoperate = null;
	
	public static void SetLibHttpOperate(BookReadHttpOperate hteHttpOperate)
	{
		mbookreadhttpoperate = hteHttpOperate;
	}
	
	@Override
	protected void onDestroy() {
		//同步书签笔记

		Map<String, Object> maps = new HashMap<String, Object>();
		// Reads the latest sync record, then asks the HTTP helper to sync notes for this book with
		// type "2", as onCreate does on open. The request is skipped when no helper is set.
		List<Map<String, Object>> lotslList = mBookNoteDao.findlatestTime(bookId);
		String strLatestTime = "";
		if (lotslList != null) {
			Map<String, Object> results = lotslList.get(0);
			strLatestTime = results.get("lastSyncTime").toString();
		}
		maps.put("bookId", bookId);
		maps.put("type", "2");
		if (mbookreadhttpoperate != null) {
			mbookreadhttpoperate.SyncUserBookNote(maps);
		}
		
		super.onDestroy();
	}
	
	/**
	 * Static so that the static callbacks setBookNotesData and setBookNotesServerId can reach
	 * them. onCreate creates the DAO and the parser and sets bookId, so those callbacks depend on
	 * an activity having been created.
	 */
	private static  BookNoteDao mBookNoteDao = null;
	private static String bookId;
	/**
	 * Becomes 1 when setBookNotesData finishes; it gates the catalog button.
	 */
	private  static long lBookNoteState = 0;
	private static ParseNoteXml m_ParseNoteXml = null;
	/**
	 * Merges server notes into the local table and uploads local-only ones. Server rows are
	 * renamed to local columns ("annotation" to "context", "id" to "serverId") and stamped with a
	 * sync time. Local notes without a server id are renumbered above the highest stored index,
	 * their XML NoteID is rewritten, and each is sent with AddUserBookNote. Example: with a
	 * highest index of 7, two unsynced notes become 8 and 9.
	 */
	public static void setBookNotesData(List<Map<String, Object>> mBookNotesData)
	{
		mBookNoteDao.DeleteByServerid(bookId);
		
		if ( (mBookNotesData != null) && ( mBookNotesData.size()>0 )) 
		{	
			for (int i = 0; i < mBookNotesData.size(); i++) 
			{
				
				Map<String, Object>resultmap = mBookNotesData.get(i);
				
				String addId = resultmap.get("id").toString();
				
				// When a row with this server id already exists locally, the local note with the
				// server's annotationIndex is removed, so the add below does not leave two copies.
				List<Map<String, Object>> maps = mBookNoteDao.findListByServerid(bookId, addId);
				if (maps != null) 
				{
					String strId = resultmap.get("annotationIndex").toString();
					mBookNoteDao.deleteByNoteId(bookId, strId);
				}
				
					
				resultmap.put("context", resultmap.get("annotation").toString());
				resultmap.remove("annotation");
				resultmap.put("serverId", resultmap.get("id").toString());
				SimpleDateFormat mSimpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				String CreateBookMarkTime =mSimpleDateFormat.format(new Date(System.currentTimeMillis()));
				resultmap.put("lastSyncTime",CreateBookMarkTime); 
				resultmap.remove("id");
				resultmap.remove("addTime");
				mBookNoteDao.add(resultmap);
				
			}	
			
		}
		
		
		// Highest annotationIndex for the book, or 0 when the DAO returns null.
		List<Map<String, Object>> maps = mBookNoteDao.findBookNoteMaxId(bookId);
		int nnoteId = 0;
		if (maps != null) 
		{
			nnoteId = Integer.valueOf(maps.get(0).get("annotationIndex").toString());
		}
		
		List<Map<String, Object>> findId = mBookNoteDao.findListNoServerid(bookId);
		if ((findId != null) && (findId.size()>0)) 
		{
			
			for (int i = 0; i < findId.size(); i++) 
			{
				Map<String, Object> results = findId.get(i);
				
				// Rows that the DAO reports as duplicates of an existing note are skipped and do
				// not use up an index.
				if (mBookNoteDao.deleteDuplicateNotes(bookId, results.get("annotationIndex").toString(), results.get("context").toString())) {
					continue;
				}
				
				nnoteId++;
				
				String strNotesData = results.get("context").toString();
				
				m_ParseNoteXml.ParseNoteXmlData(strNotesData);
				m_ParseNoteXml.SetAttributeValue("NoteID",String.valueOf(nnoteId));
				strNotesData = m_ParseNoteXml.getxml();
				mBookNoteDao.updata(results.get("id").toString(), strNotesData);
				// Both the XML NoteID and the annotationIndex column are updated, so lookups by
				// either one match. The server id arrives later through setBookNotesServerId.
				mBookNoteDao.updataannotationIndex(results.get("id").toString(), String.valueOf(nnoteId));
			
				 Map<String, Object> map = new HashMap<String, Object>();

				 map.put("bookId", bookId);
				 map.put("pageNum", results.get("pageNum").toString());
				 map.put("annotationIndex", String.valueOf(nnoteId));
				 map.put("addTime", m_ParseNoteXml.GetAttributeValue("Time"));
				 map.put("annotation", strNotesData);
				 map.put("type", "2");
				 map.put("bookdaoId", results.get("id"));
				 mbookreadhttpoperate.AddUserBookNote(map);
				
				
			}
		}
		lBookNoteState = 1;
	}
	
	/**
	 * Stores the server id for a local note once the server has accepted it.
	 */
	public static void setBookNotesServerId(String serverId,String NoteId)
	{
		mBookNoteDao.updataServerId(NoteId, serverId);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);//竖屏显示
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);//设置全屏
		setContentView(R.layout.bookreadmainactivity);
		
		// Helpers are created only when null, so the static DAO and parser carry over between
		// activity instances.
		if (bookMarkDao == null) {
			bookMarkDao = new BookMarkDao(this);
		}
		
		if (mBookNoteDao == null) {
			mBookNoteDao = new BookNoteDao(getApplicationContext());
		}
		
		if (m_Func == null) {
			m_Func = new Func(getApplicationContext());
			isPad = m_Func.isTabletDevice(getApplicationContext());
		}
		if (m_readtimemonitor == null) {
			m_readtimemonitor = new readtimemonitor(this);
		}
		if (m_ParseNoteXml == null) {
			m_ParseNoteXml = new ParseNoteXml(getApplicationContext()); 
		}
		
		if (mDrawBookNote == null) {
			mDrawBookNote = new OnDrawBookNotes(getApplicationContext());
		}
		
		if (mDrawShareBmp == null) {
			mDrawShareBmp = new DrawShareBmp(getApplicationContext());
		}
		
		Intent intent = getIntent();
		strUserName = intent.getStringExtra("username");
		strauthor = intent.getStringExtra("author");
		filePath = intent.getStringExtra("path");
		strCoverPath = intent.getStringExtra("coverpath");
		strPortraitPath = intent.getStringExtra("portraitpath");
		currentPage = intent.getStringExtra("pageNum");
		// "-1" from the caller means no saved position, so reading starts at buffer position 0.
		// pageNum holds a buffer position rather than a page number, as setBufBegin below shows.
		if (currentPage.equals("-1")) {
			currentPage = "0";
		}
		bookId = intent.getStringExtra("bookId");
		bookName = intent.getStringExtra("bookName");
		key = intent.getStringExtra("key");
		
        Map<String, Object> maps = new HashMap<String, Object>();
		List<Map<String, Object>> lotslList = mBookNoteDao.findlatestTime(bookId);
		String strLatestTime = "";
		if (lotslList != null) {
			Map<String, Object> results = lotslList.get(0);
			strLatestTime = results.get("lastSyncTime").toString();
		}
		maps.put("bookId", bookId);
		maps.put("type", "2");
		if (mbookreadhttpoperate != null) {
			mbookreadhttpoperate.SyncUserBookNote(maps);
		}
		
		dm = new DisplayMetrics();  
		getWindowManager().getDefaultDisplay().getMetrics(dm); 
		Screenwidth = dm.widthPixels;
		Screenheight = dm.heightPixels;
		
		// The popups are built before the settings are read, because the settings code sets icons
		// on menuat_night, Ivbackground and the page-turn text views that these init methods
		// create.
		mainView = LayoutInflater.from(this).inflate(R.layout.bookreadmainactivity, null);
		InitTopBar();
		InitLayoutBottomMenu();//底部菜单
		InitLayoutBookReadTextSet();//文本设置
		InitLayoutBookReadMore();//更多菜单
		initSelectText();//文字选择
		initBookNote();//笔记
		initBookNoteTip();//笔记提示
		initSearchWord();//搜索
		initSearchWordNP();//搜索N、P
		
		m_Func.initBeepSound();
		
		mTxtSettingsDao = new TxtSettingsDao(this);
		// When no row "0" exists, a default row is added and read back, so textSetInfo is non-null
		// below.
		textSetInfo = mTxtSettingsDao.getSettings("0");
		if (textSetInfo == null) {
			mTxtSettingsDao.add("", "", "", "", "", "", "1", "0", "");
			textSetInfo = mTxtSettingsDao.getSettings("0");
		}
		// "1" marks eye-protection mode, "2" the alternate color mode from setScreenDayMode, and
		// any other value shows the normal icon.
		String de = textSetInfo.get("mode").toString();
		if (de.equals("1")) {
			bEyescreen = true;
		} else if(de.equals("2")){
			bDayMode = true;
			menuat_night.setImageResource(R.drawable.daytimebottommenu);
		}else {
			menuat_night.setImageResource(R.drawable.nightbottommenu);
		}
		
		// The stored background is an int color. The swatch whose backcolor value equals it is
		// marked, and none is marked if it matches no entry; an empty value marks the first
		// swatch.
		de = textSetInfo.get("background").toString();
		if (!de.equals("")) {
			int nitype = Integer.parseInt(de);
			for (int i = 0; i < backcolor.length; i++) {
				if (nitype == backcolor[i]) {
					
					Ivbackground[i].setImageResource(backcolorDrawSelect[i]);
					break;
				}
			}
		}else {
			Ivbackground[0].setImageResource(backcolorDrawSelect[0]);
		}
		StrViewType = textSetInfo.get("viewtype").toString();
		if (StrViewType.equals("0")) {
			Tvbookreadpageturningsimulation.setBackgroundResource(R.drawable.slidetvstyleselect);
		}
		else if (StrViewType.equals("1")) {
			Tvbookreadpageturningslide.setBackgroundResource(R.drawable.slidetvstyleselect);
		}
		else if (StrViewType.equals("2")) {
			Tvbookreadpageturningnone.setBackgroundResource(R.drawable.slidetvstyleselect);
		}
		
		scanview = (ScanView) BookReadViewShow.this.findViewById(R.id.scanview);  
		// The adapter must exist before initChapterShow, which reads its chapter-data flag, and
		// before the starting position is set on its cache.
		adapter = new ScanViewAdapter(this, filePath, key, bookName, Screenwidth, Screenheight, bookMarkDao,null,this);
		adapter.mTextReadCache.setBufBegin(Integer.parseInt(currentPage));
		adapter.mTextReadCache.setPrevStartPoss(currentPage);
		initChapterShow();
		// Makes sure the user directory and the temp directory exist, creating each when its
		// lookup returns an empty string, then clears temp files from it.
		String strTmpDir = m_Func.isUserDirExists();
		if (strTmpDir.equals("")) {
			strTmpDir = m_Func.CreateUserDir();
		}
		String strFilesTmpDir = m_Func.isUserTmpDirExists();
		if (strFilesTmpDir.equals("")) {
			strFilesTmpDir = m_Func.CreateFilesTmpDir(strTmpDir);
		}
		m_Func.delPDFTmpFile(strFilesTmpDir);
		scanview.setAdapter(adapter);
		SimpleDateFormat mSimpleDateFormat = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss");
		// Start stamp with dashes only; onResume overwrites it.
		strstartReadData = mSimpleDateFormat.format(new Date());
		
	}
	
	/**
	 * Called with the book outline once it is ready. Storing it sets lOutLineState so the catalog
	 * button can open.
	 */
	protected void SetBookOutLineData(List<Map<String, Object>> vecs)
	{
		if (mTextOutLineDataItem == null) {
			mTextOutLineDataItem = new ArrayList<Map<String,Object>>();
		}
		mTextOutLineDataItem = vecs;
		lOutLineState = 1;
	}
	
	/* 初始化顶部菜单 */
	private void InitTopBar() {
		// Top bar with the back and search buttons, shown at the top-left by
		// ShowpopWindowBookReadBottomMenu.
		layoutmenutop = this.getLayoutInflater().inflate(R.layout.bookreadtopbar,
				null);
		popWindowBookReadBookReadTopMenu = new PopupWindow(layoutmenutop, LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		
		ImageView Ivback = (ImageView) layoutmenutop.findViewById(R.id.Iv_bookreadback);
		Ivback.setOnClickListener(OnClickListener);
		
		
		ImageView [] Ivsearch = new ImageView[1];
		Ivsearch[0] =(ImageView) layoutmenutop.findViewById(R.id.Iv_bookreadwordseacrh);
		for (int i = 0; i < Ivsearch.length; i++) {
			Ivsearch[i].setOnClickListener(OnClickListener);
		}
	}
	
	/* 初始化底部菜单 */
	private void InitLayoutBottomMenu()
	{
		// Full-width bottom menu popup. Its widgets and the chapter controls in initChapterShow
		// are looked up inside this view, so it must be inflated first.
		BookReadBottomMenuView = this.getLayoutInflater().inflate(R.layout.bookreadbottombar,null);
		popWindowBookReadBottomMenu = new PopupWindow(BookReadBottomMenuView, LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		InitLayoutBottomMenuwidget();
	}
	
	/* 初始化菜单中控件 */
	private void InitLayoutBottomMenuwidget()
	{
		// Wires the five bottom-menu buttons to the shared listener and keeps menuat_night for the
		// mode icon; on tablets the labels are set to size 20.
		View catalog = BookReadBottomMenuView.findViewById(R.id.lly_bookreadmenucatalog);
		TextView tvcatalog = (TextView)BookReadBottomMenuView.findViewById(R.id.tv_bookreadmenucatalog);
		catalog.setOnClickListener(OnClickListener);
		
		View ivrotate = BookReadBottomMenuView.findViewById(R.id.lly_bookreadmenurotate);
		ImageView ivrotateset = (ImageView)BookReadBottomMenuView.findViewById(R.id.Iv_bookreadmenurotate);
		ivrotateset.setImageResource(R.drawable.textset);
		TextView tvrotate = (TextView)BookReadBottomMenuView.findViewById(R.id.tv_bookreadmenurotate);
		ivrotate.setOnClickListener(OnClickListener);
		
		View ivdaytimemode = BookReadBottomMenuView.findViewById(R.id.lly_bookreadmenudaymode);
		menuat_night = (ImageView)BookReadBottomMenuView.findViewById(R.id.Iv_bookreadmenudaymode);
		TextView tvdaytimemode = (TextView)BookReadBottomMenuView.findViewById(R.id.tv_bookreadmenudaymode);
		ivdaytimemode.setOnClickListener(OnClickListener);
		
		
		View ivshare = BookReadBottomMenuView.findViewById(R.id.lly_bookreadmenushare);
		TextView tvshare = (TextView)BookReadBottomMenuView.findViewById(R.id.tv_bookreadmenushare);
		ivshare.setOnClickListener(OnClickListener);
		
		View ivmenumore = BookReadBottomMenuView.findViewById(R.id.lly_bookreadmenumoremain);
		TextView tvmore = (TextView)BookReadBottomMenuView.findViewById(R.id.tv_bookreadmenumainmore);
		ivmenumore.setOnClickListener(OnClickListener);
		
		rlybookreadmenuchapter = BookReadBottomMenuView.findViewById(R.id.rly_bookreadmenuchapter);
		
		if (isPad) {
			tvcatalog.setTextSize(20);
			tvrotate.setTextSize(20);
			tvdaytimemode.setTextSize(20);
			tvshare.setTextSize(20);
			tvmore.setTextSize(20);
		}
		
	}
	
	
	/* 初始化布局文本设置 */
	private void InitLayoutBookReadTextSet()
	{
		// Text-settings panel, opened from the bottom menu's text-set button.
		BookReadTextSetView = this.getLayoutInflater().inflate(R.layout.textset,null);
		popWindowBookReadTextSet = new PopupWindow(BookReadTextSetView, LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		InitLayouTextSetwidget();
	}
	
	/* 初始化textset中控件 */
	private void InitLayouTextSetwidget()
	{
		// Fills Ivbackground in backcolor order, so index i in the click branches and in onCreate
		// refers to the same swatch.
		BookReadTextSetView.findViewById(R.id.Iv_bookreadmenumorelineSpacingbig).setOnClickListener(OnClickListener);
		BookReadTextSetView.findViewById(R.id.Iv_bookreadmenumorelineSpacingsmall).setOnClickListener(OnClickListener);
		BookReadTextSetView.findViewById(R.id.Iv_bookreadmenumorefontsizesmall).setOnClickListener(OnClickListener);
		BookReadTextSetView.findViewById(R.id.Iv_bookreadmenumorefontsizebig).setOnClickListener(OnClickListener);
		Ivbackground[0] = (ImageView)BookReadTextSetView.findViewById(R.id.Iv_bookreadmenumorebkcolorfir);
		Ivbackground[0].setOnClickListener(OnClickListener);
		Ivbackground[1] = (ImageView)BookReadTextSetView.findViewById(R.id.Iv_bookreadmenumorebkcolorsec);
		Ivbackground[1].setOnClickListener(OnClickListener);
		Ivbackground[2] = (ImageView)BookReadTextSetView.findViewById(R.id.Iv_bookreadmenumorebkcolorthir);
		Ivbackground[2].setOnClickListener(OnClickListener);
		Ivbackground[3] = (ImageView)BookReadTextSetView.findViewById(R.id.Iv_bookreadmenumorebkcolorfour);
		Ivbackground[3].setOnClickListener(OnClickListener);
		Ivbackground[4] = (ImageView)BookReadTextSetView.findViewById(R.id.Iv_bookreadmenumorebkcolorfive);
		Ivbackground[4].setOnClickListener(OnClickListener);
		BookReadTextSetView.findViewById(R.id.lly_bookreadmenumorepageturningsimulation).setOnClickListener(OnClickListener);
		Tvbookreadpageturningsimulation = (TextView)BookReadTextSetView.findViewById(R.id.Tv_bookreadmenumorepageturningsimulation);
		BookReadTextSetView.findViewById(R.id.lly_bookreadmenumorepageturningslide).setOnClickListener(OnClickListener);
		Tvbookreadpageturningslide = (TextView)BookReadTextSetView.findViewById(R.id.Tv_bookreadmenumorepageturningslide);
		BookReadTextSetView.findViewById(R.id.lly_bookreadmenumorepageturningnone).setOnClickListener(OnClickListener);
		Tvbookreadpageturningnone = (TextView)BookReadTextSetView.findViewById(R.id.Tv_bookreadmenumorepageturningnone);
	}
	
	/* 初始化布局  更多*/
	private void InitLayoutBookReadMore()
	{
		// "More" panel holding the bookmark toggle and a settings entry.
		llybookreadmenumore = this.getLayoutInflater().inflate(R.layout.bookreadmore,null);
		popWindowBookReadMore = new PopupWindow(llybookreadmenumore, LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		InitLayouBookReadMorewidget();
	}
	
	/* 初始化更多菜单中控件 */
	private void InitLayouBookReadMorewidget()
	{
		RelativeLayout ivbookreadmorebookmarkrly = (RelativeLayout)llybookreadmenumore.findViewById(R.id.rlybookreadmorebookmark);
		ivbookreadmorebookmarkrly.setOnClickListener(OnClickListener);
		ivbookreadmorebookmark = (ImageView)llybookreadmenumore.findViewById(R.id.iv_bookreadmorebookmark);
		TextView tvbookreadmorebookmark = (TextView)llybookreadmenumore.findViewById(R.id.tv_bookreadmorebookmark);
		
		RelativeLayout ivbookreadmoresetrly = (RelativeLayout)llybookreadmenumore.findViewById(R.id.rlybookreadmoreset);
		ivbookreadmoresetrly.setOnClickListener(OnClickListener);
		
		if (isPad) {
			tvbookreadmorebookmark.setTextSize(20);
		}
	}
	
	
	/**
	 * Chapter title popup about 1/1.3 of the screen width and 1/12 of its height, e.g. 830 by 160
	 * px on a 1080 by 1920 screen. The seek bar is disabled while the cache has no chapter data.
	 */
	private void initChapterShow()
	{
		layoutChapterTitle = getLayoutInflater().inflate(R.layout.showchaptertitle,null);
		popWindowBookReadChapterTitle = new PopupWindow(layoutChapterTitle, (int)((float)Screenwidth/1.3), Screenheight/12);
		ChapterTitleShow = (TextView)layoutChapterTitle.findViewById(R.id.Tv_ChapterTitleShow);
		((TextView)BookReadBottomMenuView.findViewById(R.id.Iv_bookreadmenuprevchapter)).setOnClickListener(OnClickListener);
		seekbar = (SeekBar)BookReadBottomMenuView.findViewById(R.id.seekBar_chapter);
	    seekbar.setOnSeekBarChangeListener(new OnSeekBarChangeListenerImp());
	    if (!adapter.mTextReadCache.bChapterData) {
	    	seekbar.setEnabled(false);
		}
		((TextView)BookReadBottomMenuView.findViewById(R.id.Iv_bookreadmenunextchapter)).setOnClickListener(OnClickListener);
	}
	
	private void initSearchWord()
	{
		// Keyword popup; the keyboard's action key calls SearchWordAction.
		SearchWordPopView = getLayoutInflater().inflate(R.layout.pdfviewsearchmenutop, null, false);
		SearchWordView = (EditText)SearchWordPopView.findViewById(R.id.editPdfviewSearWord);
		SearchWordView.setOnClickListener(OnClickListener);
		Button BtnPdfviewSearCancel = (Button)SearchWordPopView.findViewById(R.id.BtnPdfviewSearCancel);
		BtnPdfviewSearCancel.setOnClickListener(OnClickListener);
		SearchWordView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				SearchWordAction(actionId);
				// Returning true consumes every editor action, so the keyboard's default handling
				// does not run.
				return true;
			}
		});
		
		SearchWordPop= new PopupWindow(SearchWordPopView, LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		
	}
	
	private void initSearchWordNP()
	{
		LayoutInflater inflater = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
		// Previous, back and next controls, shown after a successful search.
		View pdfSearContoller = inflater.inflate(R.layout.pdfviewsearcwordpn, null);
		ImageView prevButton = (ImageView) pdfSearContoller.findViewById(R.id.iv_pdfviewsearprev);
		ImageView backButton = (ImageView) pdfSearContoller.findViewById(R.id.iv_pdfviewsearback);
		ImageView nextButton = (ImageView) pdfSearContoller.findViewById(R.id.iv_pdfviewsearnext);
		prevButton.setOnClickListener(OnClickListener);
		backButton.setOnClickListener(OnClickListener);
		nextButton.setOnClickListener(OnClickListener);
		
		SearchWordPN= new PopupWindow(pdfSearContoller,
				LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		
		// A background drawable is set so the popup receives outside touches. The interceptor then
		// dismisses it on ACTION_OUTSIDE and consumes that event.
		SearchWordPN.setBackgroundDrawable(new BitmapDrawable());
		SearchWordPN.setOutsideTouchable(true); // 设置可允许在外点击消失
	    SearchWordPN.setTouchInterceptor(new View.OnTouchListener(){  
	      
            @Override  
            public boolean onTouch(View v, MotionEvent event) {  
                if(event.getAction()==MotionEvent.ACTION_OUTSIDE)  
                {  
                	SearchWordPN.dismiss(); //点击popWindow外部关闭popupWindow
                    return true;  
                }  
                return false;  
            }
        });  
	}
	
	/**
	 * Shows the keyword popup at the top with a search action key. The keyboard request runs on a
	 * Timer thread 100 ms later, so it comes after showAtLocation has returned.
	 */
	private void SearchWordshow()
	{
		
        SearchWordPop.setBackgroundDrawable(new BitmapDrawable());
        SearchWordPop.setFocusable(true);
        SearchWordView.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
    	new Timer().schedule(new TimerTask() {
    		public void run() {
    			InputMethodManager im = (InputMethodManager) SearchWordView.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);    
    			im.showSoftInput(SearchWordView, 0);  
    			}
    	}, 100);
    	SearchWordPop.showAtLocation(mainView,Gravity.TOP|Gravity.CENTER_HORIZONTAL, 0,  0);
	}
	
	private void SearchWordAction(int actionId)
	{
		// IME_NULL covers the Enter key of a hardware keyboard as well as the search action.
		if(actionId == EditorInfo.IME_NULL || actionId == EditorInfo.IME_ACTION_SEARCH)
		{  
			strKeyWord = SearchWordView.getText().toString();
			if (strKeyWord.length() == 0) {
				Toast.makeText(getApplicationContext(), "请输入所要查询关键字", Toast.LENGTH_LONG).show();
				return ;
			}
			InputMethodManager im = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);  
			im.hideSoftInputFromWindow(SearchWordView.getWindowToken(), 0);
			// The progress dialog is shown before the thread starts; searchhandler dismisses it
			// when the result message arrives.
			mDialog = ProgressDialog.show(BookReadViewShow.this, "", "正在查询...", true);
			new Thread(LoadSearchWord).start();
			SearchWordPop.setFocusable(false);
			SearchWordPop.update();
			SearchWordPop.dismiss();
		}
		
	}
	private void SearchWordPNshow()
	{
		// The guard keeps showAtLocation from being called on a bar that is already visible.
		if (!SearchWordPN.isShowing()) {
			SearchWordPN.showAtLocation(mainView, Gravity.BOTTOM|Gravity.CENTER_HORIZONTAL, 0, 30);
		}
		
	}
	private void initSelectText()
	{
		LayoutInflater inflater = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
		bookselecttextpoplayout = inflater.inflate(R.layout.bookselecttextpop, null);
		// measure(0, 0) gives the wrap-content height, which onSelectTextBar reads through
		// getMeasuredHeight before the popup is ever shown.
		bookselecttextpoplayout.measure(0, 0);  
		RelativeLayout rly_popselectunderline = (RelativeLayout) bookselecttextpoplayout.findViewById(R.id.rly_popselectunderline);
		rly_popselectunderline.setOnClickListener(OnClickListener);
		RelativeLayout rly_popselecthighlight = (RelativeLayout) bookselecttextpoplayout.findViewById(R.id.rly_popselecthighlight);
		rly_popselecthighlight.setOnClickListener(OnClickListener);
		RelativeLayout rly_popselectcopy = (RelativeLayout) bookselecttextpoplayout.findViewById(R.id.rly_popselectcopy);
		rly_popselectcopy.setOnClickListener(OnClickListener);
		RelativeLayout rly_popselectcancel = (RelativeLayout) bookselecttextpoplayout.findViewById(R.id.rly_popselectcancel);
		rly_popselectcancel.setOnClickListener(OnClickListener);
		llypopselectarrowsup = (LinearLayout) bookselecttextpoplayout.findViewById(R.id.rly_popselectarrowsup);
		llypopselectarrowsup.measure(0, 0); 
		llypopselectarrowsdown = (LinearLayout) bookselecttextpoplayout.findViewById(R.id.rly_popselectarrowsdown);
		DisplayMetrics dm = new DisplayMetrics();
		((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(dm);
		// The popup width is the full screen width minus SelcttRightLeftPos.
		BookSelectTextPop= new PopupWindow(bookselecttextpoplayout, dm.widthPixels-SelcttRightLeftPos, LayoutParams.WRAP_CONTENT);
		
		if (SelectBmp == null) {
			SelectBmp = BitmapFactory.decodeResource(getResources(), R.drawable.selecttextup);
			SelectBmpH = SelectBmp.getHeight();
		}
	}
	
	private void initBookNote()
	{
		LayoutInflater inflater = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
		booknotepoplayout = inflater.inflate(R.layout.booknotepop, null);
		booknotepoplayout.measure(0, 0);  
		RelativeLayout rly_popbooknotetext = (RelativeLayout) booknotepoplayout.findViewById(R.id.rly_popbooknotetext);
		rly_popbooknotetext.setOnClickListener(OnClickListener);
		
		RelativeLayout rly_popbooknoteshare = (RelativeLayout) booknotepoplayout.findViewById(R.id.rly_popbooknoteshare);
		rly_popbooknoteshare.setOnClickListener(OnClickListener);
		RelativeLayout rly_popbooknotedelete = (RelativeLayout) booknotepoplayout.findViewById(R.id.rly_popbooknotedelete);
		rly_popbooknotedelete.setOnClickListener(OnClickListener);
		RelativeLayout rly_popbooknotecopy = (RelativeLayout) booknotepoplayout.findViewById(R.id.rly_popbooknotecopy);
		rly_popbooknotecopy.setOnClickListener(OnClickListener);
		ivpopbooknotecolorone = (ImageView) booknotepoplayout.findViewById(R.id.iv_popbooknotecolorone);
		ivpopbooknotecolorone.setOnClickListener(OnClickListener);
		ivpopbooknotecolortwo = (ImageView) booknotepoplayout.findViewById(R.id.iv_popbooknotecolortwo);
		ivpopbooknotecolortwo.setOnClickListener(OnClickListener);
		ivpopbooknotecolorthree = (ImageView) booknotepoplayout.findViewById(R.id.iv_popbooknotecolorthree);
		ivpopbooknotecolorthree.setOnClickListener(OnClickListener);
		llypopbooknotearrowsup = (LinearLayout) booknotepoplayout.findViewById(R.id.rly_popbooknotearrowsup);
		llypopbooknotearrowsdown = (LinearLayout) booknotepoplayout.findViewById(R.id.rly_popbooknotearrowsdown);
		DisplayMetrics dm = new DisplayMetrics();
		((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(dm);
		// This popup is focusable and closes on outside touches, with a background drawable set as
		// outside touches need.
		BookNotepop= new PopupWindow(booknotepoplayout, dm.widthPixels-SelcttRightLeftPos, LayoutParams.WRAP_CONTENT);
		
		BookNotepop.setBackgroundDrawable(new BitmapDrawable());
        BookNotepop.setFocusable(true);
        BookNotepop.setOutsideTouchable(true);
        
	}
	private void initBookNoteTip(){
		LayoutInflater inflater = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
		booknotetippoplayout = inflater.inflate(R.layout.booknotetip, null);
		booknotetippoplayout.measure(0, 0);  
		tvbooknotetip = (TextView) booknotetippoplayout.findViewById(R.id.tv_booknotetip);
		tvbooknotetip.setOnClickListener(OnClickListener);
		// Scrolling lets long note text fit inside the bubble.
		tvbooknotetip.setMovementMethod(ScrollingMovementMethod.getInstance()); //设置滚动
		tvbooknotetip.measure(0, 0);
		llypopbooknotetipearrowsup = (LinearLayout) booknotetippoplayout.findViewById(R.id.rly_popbooknotetiparrowsup);
		llypopbooknotetiparrowsdown = (LinearLayout) booknotetippoplayout.findViewById(R.id.rly_popbooknotetiparrowsdown);
		DisplayMetrics dm = new DisplayMetrics();
		((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(dm);
		BookNotetipPop= new PopupWindow(booknotetippoplayout, LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		
		BookNotetipPop.setBackgroundDrawable(new BitmapDrawable());
		BookNotetipPop.setTouchable(true);
		BookNotetipPop.setFocusable(true);
		BookNotetipPop.setOutsideTouchable(true);
		// Measured while the text view is still empty, so this width counts only the layout's
		// fixed parts.
		PopNoteTipW = BookNotetipPop.getContentView().getMeasuredWidth();
	}
	
	/**
	 * Back closes the first visible layer in this order: selection popup (also clearing the
	 * selection), main menus, text settings, more panel, search box, search bar. With nothing
	 * open, the activity finishes. Menu restarts the reading timer and toggles the main menus.
	 * Both handled keys return false.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			if (BookSelectTextPop != null && BookSelectTextPop.isShowing()) {
				scanview.invalidateSelectText();
				BookSelectTextPop.dismiss();
			}
			else if (popWindowBookReadBottomMenu != null && popWindowBookReadBottomMenu.isShowing() &&
					popWindowBookReadBookReadTopMenu != null && popWindowBookReadBookReadTopMenu.isShowing()) {
				HideMenu();
			}else if (popWindowBookReadTextSet != null && popWindowBookReadTextSet.isShowing()) 
			{
				HideMenu();
			}
			else if (popWindowBookReadMore != null && popWindowBookReadMore.isShowing()) 
			{
				HideMenu();
			}
			else if (SearchWordPop != null && SearchWordPop.isShowing()) 
			{
				HideMenu();
			}
			else if (SearchWordPN != null && SearchWordPN.isShowing()) 
			{
				HideMenu();
			}
			else {
				finish();
			}
			break;
		case KeyEvent.KEYCODE_MENU:
			TimerContor();
			if (popWindowBookReadBottomMenu != null && popWindowBookReadBottomMenu.isShowing() &&
					popWindowBookReadBookReadTopMenu != null && popWindowBookReadBookReadTopMenu.isShowing()) {
				HideMenu();
			}else if (popWindowBookReadTextSet != null && popWindowBookReadTextSet.isShowing()) 
			{
				HideMenu();
			}
			else if (popWindowBookReadMore != null && popWindowBookReadMore.isShowing()) 
			{
				HideMenu();
			}
			else {
				ShowpopWindowBookReadBottomMenu();
			}
			break;
		default:
			return super.onKeyDown(keyCode, event);
		}
		return false;
	}
	
	
	/* 设置背景颜色 */
	private void SetBackGroundColor(int iColor)
	{
		// A background change also resets the text color to a fixed value before the redraw.
		adapter.mTextReadCache.SetBackGroundColor(iColor);
		adapter.mTextReadCache.SetTextColor(-12237499);
		scanview.refreshPage();
	}
	
	/* 设置字体大小 */
	private void SetTextSize(boolean biglarger)
	{
		adapter.mTextReadCache.setTextSize(biglarger);
		scanview.refreshPage();
	}
	
	/* 设置屏幕模式夜间与正常 */
	private void setScreenDayMode(long lType)
	{
		// Only type 1 is handled; other values just redraw. Each call flips bDayMode, applies the
		// matching color pair, swaps the icon and stores mode "2" or "0"; switching back restores
		// the first backcolor value. Eye-protection is cleared on either switch.
		if (lType == 1) {
			//日间模式
			bEyescreen = false;
			if (!bDayMode) {
				bDayMode = true;
				adapter.mTextReadCache.SetBackGroundColor(0x88000000);
				adapter.mTextReadCache.SetTextColor(0x775e79a2);
				menuat_night.setImageResource(R.drawable.daytimebottommenu);
				if (textSetInfo!=null) {
					if (textSetInfo.get("mode") != null) {
						Map<String, String> map = new HashMap<String, String>();
						map.put("mode", "2");
						mTxtSettingsDao.update(map, "0");
					}
				}
			}
			else {
				bDayMode = false;
				adapter.mTextReadCache.SetBackGroundColor(-921103);
				adapter.mTextReadCache.SetTextColor(-12237499);
				menuat_night.setImageResource(R.drawable.nightbottommenu);
				if (textSetInfo!=null) {
					if (textSetInfo.get("mode") != null) {
						Map<String, String> map = new HashMap<String, String>();
						map.put("mode", "0");
						mTxtSettingsDao.update(map, "0");
					}
				}
			}
		}
		scanview.refreshPage();
	}
	
	/* 行与行间距 */
	private void setSpaceDistance(boolean biglarger)
	{
		// The cache returns false when the spacing cannot change further, and then no redraw
		// happens.
		if (adapter.mTextReadCache.setSpaceDistance(biglarger)) {
			scanview.refreshPage();
		}
		
	}
	
	
	/* 显示笔记 */
	public String ShowBookNotes(long lpos)
	{
		// Returns the "first,last" buffer positions of the previous (-1), current (0) or next (1)
		// page, e.g. "1200,1650"; any other lpos gives "".
		String strBookNotes = "";
		int BufBigin = 0;
		int BufEnd = 0;

		if (lpos == -1) {
			BufBigin = adapter.mTextReadCache.GetPrevPageFirstWordPos();
			BufEnd = adapter.mTextReadCache.GetPrevPageLastWordPos();
		}
		else if (lpos == 0) {
			BufBigin = adapter.mTextReadCache.GetCurPageFirstWordPos();
			BufEnd = adapter.mTextReadCache.GetCurPageLastWordPos();
		}
		else if (lpos == 1) {
			BufBigin = adapter.mTextReadCache.GetNextPageFirstWordPos();
			BufEnd = adapter.mTextReadCache.GetNextPageLastWordPos();
		}else {
			return strBookNotes;
		}

		strBookNotes = String.valueOf(BufBigin)+","+String.valueOf(BufEnd);
		
		return strBookNotes;
	}
	
	/* 显示书签 */
	public String ShowBookMark(long lpos)
	{
		// Returns the pageNum of the first stored bookmark whose position lies in the page's
		// half-open range, or "" if none does. Example: for a page from 1200 to 1650, a bookmark
		// at 1300 returns "1300", while one at 1650 belongs to the next page. An lpos outside
		// -1..1 leaves the range 0 to 0, which matches nothing.
		String strBMark = "";
		int BufBigin = 0;
		int BufEnd = 0;
		if (lpos == -1) {
			BufBigin = adapter.mTextReadCache.GetPrevPageFirstWordPos();
			BufEnd = adapter.mTextReadCache.GetPrevPageLastWordPos();
		}
		else if (lpos == 0) {
			BufBigin = adapter.mTextReadCache.GetCurPageFirstWordPos();
			BufEnd = adapter.mTextReadCache.GetCurPageLastWordPos();
		}
		else if (lpos == 1) {
			BufBigin = adapter.mTextReadCache.GetNextPageFirstWordPos();
			BufEnd = adapter.mTextReadCache.GetNextPageLastWordPos();
		}
		List<Map<String, Object>> vecs = bookMarkDao.find(bookId);
		if (vecs!=null&&vecs.size()>0) {
			for (int i = 0; i < vecs.size(); i++) {
				Map<String, Object> resultmap = vecs.get(i);
				String strPageNum = resultmap.get("pageNum").toString();
				int npageNum = Integer.parseInt(strPageNum);
				if (npageNum>=BufBigin && npageNum<BufEnd) {
					strBMark = strPageNum;
					break;
				}
			}
		}
		return strBMark;
	}
	
	
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A GoPageNum of -1 means stay where the reader is; any other value becomes the new start
		// position. Every result with request code 1 arrives here, and the page is redrawn either
		// way.
		Bundle bundle = data.getExtras();
		int nPos = bundle.getInt("GoPageNum");
		String strpagePos = String.valueOf(nPos);
		if (!strpagePos.equals("-1")) {
			adapter.mTextReadCache.setCurStartPos(strpagePos);
		}
		scanview.refreshPage();
	}
	
	/**
	 * Shows the bottom menu and the top bar together; the back and menu key checks expect both to
	 * be showing.
	 */
	public void ShowpopWindowBookReadBottomMenu(){	//显示菜单
		popWindowBookReadBottomMenu.showAtLocation(mainView, Gravity.BOTTOM, 0, 0);
		popWindowBookReadBookReadTopMenu.showAtLocation(mainView, Gravity.TOP|Gravity.LEFT, 20, 30);
	}
	
	/**
	 * Dismisses every menu and search popup; dismissing one that is not showing has no effect. The
	 * selection and note popups are left alone.
	 */
	public void HideMenu(){	//隐藏菜单
		popWindowBookReadBottomMenu.dismiss();
		popWindowBookReadBookReadTopMenu.dismiss();
		popWindowBookReadChapterTitle.dismiss();
		popWindowBookReadTextSet.dismiss();
		popWindowBookReadMore.dismiss();
		SearchWordPop.dismiss();
		SearchWordPN.dismiss();
	}
	
	/**
	 * Toggles the main menus. If the bars, text settings or more panel are showing, all five menu
	 * popups close; otherwise the bars open, with the top bar at the top edge instead of the
	 * offset used by ShowpopWindowBookReadBottomMenu.
	 */
	public void MenuControl(){
		if (popWindowBookReadBottomMenu != null && popWindowBookReadBottomMenu.isShowing() &&
				popWindowBookReadBookReadTopMenu != null && popWindowBookReadBookReadTopMenu.isShowing()) {
			popWindowBookReadBottomMenu.dismiss();
			popWindowBookReadBookReadTopMenu.dismiss();
			popWindowBookReadChapterTitle.dismiss();
			popWindowBookReadTextSet.dismiss();
			popWindowBookReadMore.dismiss();
		}else if (popWindowBookReadTextSet != null && popWindowBookReadTextSet.isShowing()) 
		{
			popWindowBookReadBottomMenu.dismiss();
			popWindowBookReadBookReadTopMenu.dismiss();
			popWindowBookReadChapterTitle.dismiss();
			popWindowBookReadTextSet.dismiss();
			popWindowBookReadMore.dismiss();
		}
		else if (popWindowBookReadMore != null && popWindowBookReadMore.isShowing())
		{
			popWindowBookReadBottomMenu.dismiss();
			popWindowBookReadBookReadTopMenu.dismiss();
			popWindowBookReadChapterTitle.dismiss();
			popWindowBookReadTextSet.dismiss();
			popWindowBookReadMore.dismiss();
		}
		else {
			popWindowBookReadBottomMenu.showAtLocation(mainView, Gravity.BOTTOM, 0, 0);
			popWindowBookReadBookReadTopMenu.showAtLocation(mainView, Gravity.TOP, 0, 0);
		}
	}
	
	/* 获取bookID */
	public String getBookId()
	{
		return bookId;
	}
	
	/**
	 * Chapter seek bar. During a drag only the title popup follows the progress, and the jump
	 * happens in onStopTrackingTouch. Programmatic changes from the chapter buttons jump at once
	 * in onProgressChanged, because fromUser is false.
	 */
	private class OnSeekBarChangeListenerImp implements SeekBar.OnSeekBarChangeListener
	{

		@Override
		public void onProgressChanged(SeekBar seekBar, int progress,boolean fromUser) {
			if (!adapter.mTextReadCache.bChapterData) {
				return;
			}
			if (!startSeekBar) {
				return;
			}
			if ((popWindowBookReadChapterTitle != null) && !popWindowBookReadChapterTitle.isShowing())
	        {
				popWindowBookReadChapterTitle.showAtLocation(mainView, Gravity.CENTER, 0, Screenheight/5);
	        }
			// Progress indexes mTextChapterDatalist; entries without "outlinetitle" change
			// nothing.
			Map<String, Object> maps = adapter.mTextReadCache.mTextChapterDatalist.get(progress);
			if (maps != null) {
				Object strOutTitle = maps.get("outlinetitle");
				if (strOutTitle!=null) 
				{
					Object object = maps.get("index");
					
					if (object!=null && !fromUser) 
					{
						String strPos = object.toString();
						int nPageNum = Integer.parseInt(strPos);
						adapter.mTextReadCache.setCurStartPos(String.valueOf(nPageNum));
						scanview.refreshPage();
					}
					String stroutline = strOutTitle.toString();
					ChapterTitleShow.setText(stroutline);
				}
			}
		
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) 
		{
			startSeekBar = true;
		}

		@Override
		public void onStopTrackingTouch(SeekBar seekBar) 
		{
			if (!adapter.mTextReadCache.bChapterData) {
				Toast.makeText(getApplicationContext(), "章节信息正在获取，请稍后...", Toast.LENGTH_SHORT).show();
			}else 
			{
				int nPos = seekBar.getProgress();
				// The chapter's "index" value is a buffer position that becomes the new page
				// start.
				Map<String, Object> maps = adapter.mTextReadCache.mTextChapterDatalist.get(nPos);
				if (maps != null) {
					Object object = maps.get("index");
					if (object!=null) {
						String strPos = object.toString();
						int nPageNum = Integer.parseInt(strPos);
						adapter.mTextReadCache.setCurStartPos(String.valueOf(nPageNum));
						scanview.refreshPage();
					}
				}
			}
		}
	}
	
	/**
	 * Places the copy/underline/highlight bar around a selection given as screen points (x at
	 * index 0, y at index 1). It goes above the start when the start lies lower than the popup
	 * height plus the handle height. Otherwise it goes below the end, offset by the handle height,
	 * or is centred vertically with the arrow in the middle when the space below is too small.
	 * Example: with a 200 px popup and a 40 px handle, a start at y 600 shows it at y 360. When
	 * bShow is false the points are never read, so null is allowed.
	 */
	public void onSelectTextBar(Vector<Float> PointStart,Vector<Float> PointEnd,boolean bShow)
	{
		
		if (BookSelectTextPop != null) {
			if (bShow) 
			{
				
				int dw = Screenheight;
				int ww = Screenwidth;
				int h = BookSelectTextPop.getContentView().getMeasuredHeight();
				int popHieght = h + SelectBmpH;
				
				float starx = PointStart.get(0);
				float stary = PointStart.get(1);
				float endx = PointEnd.get(0);
				float endy = PointEnd.get(1);
				if (stary>popHieght) {//弹出放在起点上面
					llypopselectarrowsup.setVisibility(View.INVISIBLE);
					llypopselectarrowsdown.setVisibility(View.VISIBLE);
					// Near the right edge, the arrow is placed left of the point instead of right
					// of it, keeping it inside the bar.
					if (starx+SelcttRightLeftPos*2>=ww) {
						llypopselectarrowsdown.setPadding((int)starx-SelcttRightLeftPos, 0, 0, 0);
					}else{
						llypopselectarrowsdown.setPadding((int)starx+SelcttRightLeftPos/2, 0, 0, 0);
					}
					BookSelectTextPop.showAtLocation(mainView, Gravity.NO_GRAVITY, SelcttRightLeftPos/2, (int)stary-popHieght);
				}
				else { //弹出放在终点下面
					if (dw - endy<=popHieght) 
					{
						llypopselectarrowsup.setVisibility(View.INVISIBLE);
						llypopselectarrowsdown.setVisibility(View.VISIBLE);
						llypopselectarrowsdown.setPadding((ww-SelcttRightLeftPos)/2, 0, 0, 0);
						BookSelectTextPop.showAtLocation(mainView, Gravity.NO_GRAVITY, SelcttRightLeftPos/2, (dw-h)/2);
					}
					else {
						llypopselectarrowsup.setVisibility(View.VISIBLE);
						llypopselectarrowsdown.setVisibility(View.INVISIBLE);
						
						if (starx+SelcttRightLeftPos*2>=ww) {
							llypopselectarrowsup.setPadding((int)endx-SelcttRightLeftPos, 0, 0, 0);
						}else{
							llypopselectarrowsup.setPadding((int)endx+SelcttRightLeftPos/2, 0, 0, 0);
						}
						BookSelectTextPop.showAtLocation(mainView, Gravity.NO_GRAVITY, SelcttRightLeftPos/2, (int)endy+SelectBmpH);
					}
					
				}
			}
			else {
				if (BookSelectTextPop.isShowing()) {
					BookSelectTextPop.dismiss();
				}
			}
		}
		
	}
	
	public void HideSelectTextPop()
	{
		if (BookSelectTextPop != null && BookSelectTextPop.isShowing()) {
			BookSelectTextPop.dismiss();
		}
	}
	
	public void PalyShock()
	{
		m_Func.PalyShock();
	}
	
	/**
	 * Entry point for touches on the page; each touch restarts the idle countdown.
	 */
	public void onTouchTimeListen(){
		TimerContor();
	}
	/**
	 * Toggles a bookmark on the current page. If ShowBookMark finds one, its row is deleted;
	 * otherwise a new row stores the page's first word position and a text preview. The page is
	 * redrawn and the menus closed either way.
	 */
	private void AddBookMark(){
		String strBMark = ShowBookMark(0);
		Map<String, Object> bookmarkmap = bookMarkDao.findOne(bookId, String.valueOf(strBMark));
		if (strBMark.length()>0) {//删除
			String strid = bookmarkmap.get("id").toString();
			bookMarkDao.delete(strid);
			
		}
		else {//加入书签
			// The stored pageNum is the page's first word position, which ShowBookMark later tests
			// against page ranges.
			int nPageNum = adapter.mTextReadCache.GetCurPageFirstWordPos();
			List<TextViewContent> vecTextViewContent = adapter.mTextReadCache.GetCurPageTextArry(nPageNum);
			int i = 0;
			String strPageText= "";
			// Text items are appended until the preview reaches at least 50 characters, so the
			// last item can push it past 50.
			while (i < vecTextViewContent.size()) {
				if (strPageText.length() >= 50) {
					break;
				}
				TextViewContent textViewContent = vecTextViewContent.get(i);
				strPageText+=textViewContent.GetStrText();
				i++;
				
			}
			// The section mark character is removed from the preview.
			strPageText = strPageText.replaceAll("§","" );
			
			Map<String, Object> map = new HashMap<String, Object>();
			map.put("bookId", bookId);
			if (BookMarkDateFormat == null) {
				BookMarkDateFormat = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss");
			}
			String CreateBookMarkTime =BookMarkDateFormat.format(new Date());
			map.put("createTime", CreateBookMarkTime); 
			map.put("pageNum", nPageNum);
			map.put("content", strPageText);
			bookMarkDao.add(map);
		}
		
		scanview.refreshPage();
		
		HideMenu();
	}
	
	/**
	 * Each resume starts a new read-time stamp and restarts the idle timer.
	 */
	@Override
	protected void onResume() {
		SimpleDateFormat mSimpleDateFormat = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss");
		strstartReadData = mSimpleDateFormat.format(new Date());
		TimerContor();
		super.onResume();
	}

	@Override
	public void onPause() {

		
		// Reports the current first-word position and the buffer length as reading progress, then
		// closes the active-time stretch and sends the read time with the stamp from onResume.
		int npage = seekbar.getProgress();
		long lpageNume =adapter.mTextReadCache.GetCurPageFirstWordPos();
		long maxpageNume = adapter.mTextReadCache.GetBufLen();
		
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("bookId", bookId);
		map.put("pageNum",lpageNume);
		map.put("maxPage",maxpageNume);
		map.put("type", "2");
		mbookreadhttpoperate.SynchReadSchedule(map);
		
		
		// When no time has been counted yet, the stretch since CurDataTime is added in any case.
		// Afterwards it is added only while the timer is still running, because Timehandler has
		// already added it if the countdown ran out.
		if(TotalvalidTime == 0){
			TotalvalidTime = TotalvalidTime + m_readtimemonitor.CurDataTime()-CurDataTime;
			if ((BookReadtimer != null) && (m_TimerTask!=null)) 
			{
		        BookReadtimer.cancel();
		        BookReadtimer = null;
		        m_TimerTask.cancel();
		        m_TimerTask = null;	
			}
		}
		else {		
			if ((BookReadtimer != null) || (m_TimerTask!=null)) 
			{
				if ((BookReadtimer != null) && (m_TimerTask!=null)) {
					BookReadtimer.cancel();
					BookReadtimer = null;
					m_TimerTask.cancel();
					m_TimerTask = null;	
					TotalvalidTime = TotalvalidTime + m_readtimemonitor.CurDataTime()-CurDataTime;
				}
				
			}
		}
		
		mbookreadhttpoperate.AddUserReadBookTime(bookId, strstartReadData);
	
		super.onPause();
		
	}
	
	
	/**
	 * Restarts the idle countdown at readtimemonitor.STOPTIME ticks with a fresh one-second daemon
	 * Timer. CurDataTime is reset only when no timer was running or it was never set, so touches
	 * during an active stretch extend that stretch instead of starting a new one.
	 */
	private void TimerContor(){
		if ((BookReadtimer != null) && (m_TimerTask!=null)) 
		{
			BookReadtimer.cancel();
			BookReadtimer = null;
			m_TimerTask.cancel();
			m_TimerTask = null;
		}
		else if ((BookReadtimer == null && m_TimerTask == null) || CurDataTime == 0)
		{
			CurDataTime = m_readtimemonitor.CurDataTime();
		}
		
		validTime = readtimemonitor.STOPTIME;
		BookReadtimer = new Timer(true);
		m_TimerTask = new TimerTask() {

			@Override
			public void run() {
		        Message message = new Message();      
		        message.what = 1;      
		        Timehandler.sendMessage(message); 
		        
			}

		};
				
		BookReadtimer.schedule(m_TimerTask, 1000, 1000);
	}
	
	/**
	 * Handles the ticks on the main thread. Each tick lowers validTime; at zero the timer is
	 * stopped and the stretch from CurDataTime to now is added to TotalvalidTime. With a countdown
	 * of N, N seconds without a touch end the stretch.
	 */
	Handler Timehandler = new Handler() {  
        @Override  
        public void handleMessage(Message msg) {  
            
        	if (msg.what == 1) 
            {
            	validTime--;
            	TotalvalidTimetmp++;
            	if (validTime == 0) {
            		
            		if (BookReadtimer != null) {
            			BookReadtimer.cancel();
            			BookReadtimer = null;
            		}
            		if (m_TimerTask != null) {
            			m_TimerTask.cancel();
            			m_TimerTask = null;
            		}
            		
            		TotalvalidTime = TotalvalidTime + m_readtimemonitor.CurDataTime()-CurDataTime;
            	}
			}
        	
                       
            super.handleMessage(msg);
        }  
          
    };
	/**
	 * 创建笔记 只处理下划线、高亮，-1字符串 复制
	 * @param type 笔记类型
	 * @return 复制时返回选取的文字，否则返回空串
	 */
	private String createNote(String type){
		String bookNotes = "";
		// Needs exactly four coordinates (start x, start y, end x, end y) and two page-relative
		// character indexes; otherwise it shows an error and returns "".
		Vector<Float> pointVector =  scanview.GetSelectTextPoint();
		Vector<Integer> selTextPos = scanview.GetSelectTextIndex();
		if(pointVector.size()!=4 ||selTextPos.size()!=2){
			Toast.makeText(getApplicationContext(), "笔记数据错误", Toast.LENGTH_LONG).show();
			return bookNotes;
		}
		
		// 获得选取的字符串
		String notesText = scanview.getNoteSelText(selTextPos, type);
		// This reference comparison matches for the copy call, because the caller passes the
		// literal "-1" and identical string literals are interned.
		if (type == "-1") {// 文字复制
			BookSelectTextPop.dismiss();
			scanview.invalidateSelectText();
			return notesText;
		}
		// 下划线、高亮
		Document document = DocumentHelper.createDocument();
		Element root = document.addElement("Comments");
		document.setParent(root);
		Element childNote = root.addElement("Comment");
		// Every new note starts with the first color string, line style 0 and line width 5.0.
		// PageNum is -1, since the position is kept in SelTextPos.
		childNote.addAttribute("PageNum","-1");
		childNote.addAttribute("Type", type);
		String notesColor = "130,145,44,238";
		String linestyle = "0";
		childNote.addAttribute("Color",notesColor);
		childNote.addAttribute("LineWidth",String.valueOf(5.0F));
		childNote.addAttribute("LineStyle",linestyle);
		// 添加选择的2个位置
		int startPos = selTextPos.get(0) + adapter.mTextReadCache.GetCurPageFirstWordPos();
		int endPos =   selTextPos.get(1) + adapter.mTextReadCache.GetCurPageFirstWordPos();
		childNote.addAttribute("SelTextPos",  startPos + "," + endPos);
		childNote.addAttribute("User", strUserName);
		SimpleDateFormat mSimpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		String CreateBookMarkTime =mSimpleDateFormat.format(new Date(System.currentTimeMillis()));
		childNote.addAttribute("Time",CreateBookMarkTime);
		// One above the highest NoteID stored for the book, so the first note gets 1.
		String notesID = String.valueOf(getMaxNoteId()+1);
		childNote.addAttribute("NoteID",notesID);
		childNote.addAttribute("NoteRotate","0");
		childNote.addAttribute("Lable","");
		childNote.addAttribute("SelText", notesText);
		childNote.addAttribute("RegionNote", "Note");
		
		// 将点集加入笔记节点
		childNote.addCDATA("<Point><X>"+pointVector.get(0)+"</X><Y>"+pointVector.get(1)+"</Y></Point>"+
		"<Point><X>"+pointVector.get(2)+"</X><Y>"+pointVector.get(3)+"</Y></Point>");
		String strNotesData = document.getRootElement().asXML();
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("context", strNotesData);
		map.put("bookId", bookId);
		map.put("pageNum", "-1");
		map.put("serverId", "-1");
		map.put("annotationIndex", notesID);
		// A serverId of "-1" marks the row as not yet synced.
		mBookNoteDao.add(map);
		scanview.invalidateSelectText();

		Map<String, Object> resultmaps = new HashMap<String, Object>();
		// The new row's DAO id is found by scanning the notes again for the new NoteID, and then
		// the note bar is shown at the selection points.
		List<Map<String, Object>> vector = mBookNoteDao.findist(bookId);
		int nCount = vector.size();
		
		String strBookDaoId = null;
		String strColor = null;
		for (int i = 0; i < nCount; i++) 
		{
			resultmaps = vector.get(i);
			String xml = resultmaps.get("context").toString();
			m_ParseNoteXml.ParseNoteXmlData(xml);
			String strnId =m_ParseNoteXml.GetAttributeValue("NoteID");
			if (notesID.equalsIgnoreCase(strnId)) {
				strBookDaoId = resultmaps.get("id").toString();
				strColor = m_ParseNoteXml.GetAttributeValue("Color");
				break;
			}
		}
		this.ShowCompleteNoteBar(notesID, "", notesText, strBookDaoId, strColor, pointVector.get(0), pointVector.get(1), pointVector.get(2), pointVector.get(3));					
		return bookNotes;
	}
	
	public void ShowCompleteNoteBar(String noteid,String booknotes,String seltext,String BookDaoId,String strColor,float startPoint_X,float startPoint_Y,float endPoint_X,float endPoint_Y)
	{
		// Hides the selection bar first; null points are allowed because bShow is false.
		onSelectTextBar(null, null, false);
		Vector<Float> PointStart = new Vector<Float>();
		PointStart.add(startPoint_X);
		PointStart.add(startPoint_Y);
		Vector<Float> PointEnd = new Vector<Float>();
		PointEnd.add(endPoint_X);
		PointEnd.add(endPoint_Y);
		
		onCompleteNoteBar(noteid,booknotes,seltext,BookDaoId,strColor,PointStart,PointEnd);
	}

	
	/**
	 * Remembers the note in the mstr fields for the popup's buttons and marks the swatch whose
	 * color string equals strColor. It places the popup like onSelectTextBar but without the
	 * handle height. In the right-edge case an arrow offset beyond the popup width, and otherwise
	 * a negative one, is reset to half the screen width less the margin.
	 */
	protected void onCompleteNoteBar(String noteid,String booknotes,String seltext,String BookDaoId,String strColor,Vector<Float> PointStart,Vector<Float> PointEnd)
	{
		
		if (BookNotepop != null) 
		{
			// Only the matching swatch is set; the other two keep their previous images.
			if (strColor.equalsIgnoreCase("130,145,44,238"))
			{
				ivpopbooknotecolorone.setImageResource(R.drawable.booknotecoloronesel);
			}
			else if(strColor.equalsIgnoreCase("130,255,102,0"))
			{
				ivpopbooknotecolortwo.setImageResource(R.drawable.booknotecolortwosel);
			}
			else if(strColor.equalsIgnoreCase("130,34,139,34"))
			{
				ivpopbooknotecolorthree.setImageResource(R.drawable.booknotecolorthreesel);
			}
			
			
			mstrBookNotes = booknotes;
			mstrNoteId = noteid;
			mstrSelText = seltext;
			mstrBookDaoId = BookDaoId;
			
			tvbooknotetip.setText(booknotes);
			int dw = Screenheight;
			int ww = Screenwidth;
			int h = BookNotepop.getContentView().getMeasuredHeight();
			int ww1 = BookNotepop.getContentView().getMeasuredWidth();
			float starx = PointStart.get(0);
			float stary = PointStart.get(1);
			float endx = PointEnd.get(0);
			float endy = PointEnd.get(1);
			if (stary>h) {//弹出放在起点上面
				llypopbooknotearrowsup.setVisibility(View.INVISIBLE);
				llypopbooknotearrowsdown.setVisibility(View.VISIBLE);
				if (starx+SelcttRightLeftPos*2>=ww) {//偏移量是否过大
					int offsetx = (int)starx-SelcttRightLeftPos;
					if (offsetx > ww1) {
						offsetx = (ww-SelcttRightLeftPos)/2;
					}
					llypopbooknotearrowsdown.setPadding(offsetx, 0, 0, 0);
				}else{
					int offsetx = (int)starx+SelcttRightLeftPos/2;
					if (offsetx<0) {
						offsetx = (ww-SelcttRightLeftPos)/2;
					}
					llypopbooknotearrowsdown.setPadding(offsetx, 0, 0, 0);
				}
				BookNotepop.showAtLocation(mainView, Gravity.NO_GRAVITY, SelcttRightLeftPos/2, (int)stary-h);
			}
			else { //弹出放在终点下面
				if (dw - endy<=h) 
				{
					llypopbooknotearrowsup.setVisibility(View.INVISIBLE);
					llypopbooknotearrowsdown.setVisibility(View.VISIBLE);
					llypopbooknotearrowsdown.setPadding((ww-SelcttRightLeftPos)/2, 0, 0, 0);
					BookNotepop.showAtLocation(mainView, Gravity.NO_GRAVITY, SelcttRightLeftPos/2, (dw-h)/2);
				}
				else {
					llypopbooknotearrowsup.setVisibility(View.VISIBLE);
					llypopbooknotearrowsdown.setVisibility(View.INVISIBLE);
					if (starx+SelcttRightLeftPos*2>=ww) {
						int offsetx = (int)endx-SelcttRightLeftPos;
						if (offsetx > ww1) {
							offsetx = (ww-SelcttRightLeftPos)/2;
						}
						// The up arrow is moved a further 20 px to the left.
						llypopbooknotearrowsup.setPadding(offsetx-20, 0, 0, 0);
					}else{
						int offsetx = (int)endx+SelcttRightLeftPos/2;
						if (offsetx<0) {
							offsetx = (ww-SelcttRightLeftPos)/2;
						}
						llypopbooknotearrowsup.setPadding(offsetx-20, 0, 0, 0);
					}
					
					BookNotepop.showAtLocation(mainView, Gravity.NO_GRAVITY, SelcttRightLeftPos/2, (int)endy);
				}
				
			}
			
		}
	}
	
	/**
	 * 显示笔记提示栏
	 * 
	 */
	public void onClickNoteTipBar(String noteid,String booknotes,String seltext,String BookDaoId,Vector<Float> PointStart)
	{
		
		// Shows a bubble with the note text near the tapped note mark and stores the note in the
		// mstr fields for the bubble's click.
		if (BookNotetipPop != null) 
		{
			
			mstrBookNotes = booknotes;
			mstrNoteId = noteid;
			mstrSelText = seltext;
			mstrBookDaoId = BookDaoId;
			
			tvbooknotetip.setText(booknotes);
			int nlen = booknotes.length();
			float [] pfwidths = new float[nlen];
			// The bubble's width is estimated as the sum of each character's width plus the fixed
			// padding PopNoteTipW.
			tvbooknotetip.getPaint().getTextWidths(booknotes, pfwidths);
            float textmaxwidth = 0;
            for (int i = 0; i < pfwidths.length; i++) {
            	textmaxwidth +=pfwidths[i];
			}
            
            textmaxwidth+=PopNoteTipW;
            
            boolean bMax = false;
            //两侧边距离
            int dw = Screenwidth;
    		float starx = 0;
    		// When the bubble nearly fills the screen, it starts at x 10 and the arrow sits 20 px
    		// left of the point, or at the point itself if that would leave it under 10 px.
    		if (textmaxwidth+20 >= dw) {
    			bMax = true;
			}
    		else {
				starx  = (dw-textmaxwidth)/2;
			}
    		
    		float popstartX = PointStart.get(0);
            float poptstartY = PointStart.get(1);
            int padx = 0;
            if (bMax) {
            	starx = 10;
            	padx = (int)popstartX-20;
            	if (padx < (6+4)) {
            		padx = (int)popstartX;
            	}
			}
            else {
    			// Otherwise, with room on the right the bubble is centred on the point, or starts
    			// at the point when near the left edge. Near the right edge it stays centred on
    			// the screen unless that would end before the point, in which case it ends at the
    			// point. The start is kept at 10 px or more. Example: on a 1080 px screen, a 400
    			// px bubble for a point at 700 starts at 500, with the arrow padded 200 px.
    			if ((dw - popstartX)>textmaxwidth/2+10) {//在右侧
    				if (popstartX+10 < textmaxwidth/2) {
    					starx = popstartX;
					}
    				else {
    					starx = popstartX-textmaxwidth/2;
					}
    			}
    			else {//左侧
    				if (starx+textmaxwidth <= popstartX) {
    					starx = popstartX-textmaxwidth;
    				}
    				
    			}
    			
    			if( starx < 10) {
    				starx = 10;
    			}
    			padx = (int)(popstartX-starx);
    			// An arrow at or past the bubble's width is pulled back by 40 px.
    			if (padx >= textmaxwidth) {
    				padx -= 40;
    			}
    		}
            
            // In the lower half the bubble sits above the point, bottom-anchored with y equal to
            // screen height minus the point's y, and shows a down arrow; otherwise it sits below
            // with an up arrow. The full-width popup is shifted by left padding instead of an x
            // offset.
            if (poptstartY >= Screenheight/2) 
            {//下边
            	llypopbooknotetipearrowsup.setVisibility(View.INVISIBLE);
    			llypopbooknotetiparrowsdown.setVisibility(View.VISIBLE);
    			llypopbooknotetiparrowsdown.setPadding(padx, 0, 0, 0);
    			
    			booknotetippoplayout.setPadding((int)starx, 0, 10, 0);
    			BookNotetipPop.showAtLocation(mainView, Gravity.BOTTOM|Gravity.LEFT, 0, (int)(Screenheight-poptstartY));
			}
            else {//上边
            	llypopbooknotetipearrowsup.setVisibility(View.VISIBLE);
    			llypopbooknotetiparrowsdown.setVisibility(View.INVISIBLE);
    			
    			llypopbooknotetipearrowsup.setPadding(padx, 0, 0, 0);
    			booknotetippoplayout.setPadding((int)starx, 0, 10, 0);
    			BookNotetipPop.showAtLocation(mainView, Gravity.NO_GRAVITY, 0, (int)poptstartY);
			}
            
			
		}
	}
	
	/**
	 * 获得note最大编号
	 */
	private int getMaxNoteId() {

		// Parses every stored note for the book and returns the highest NoteID, or 0 when there
		// are none. For example, IDs 3, 7 and 5 give 7.
		List<Map<String, Object>> vector = mBookNoteDao.findist(bookId);
		if (vector == null || vector.size() == 0){
			return 0;
		}
		int NoteId = 0;
		for (int i = 0; i < vector.size(); i++) {
			Map<String, Object> results =vector.get(i);
			String xml = results.get("context").toString();
			m_ParseNoteXml.ParseNoteXmlData(xml);
			String nowNoteID = m_ParseNoteXml.GetAttributeValue("NoteID");
			NoteId = Math.max(NoteId,Integer.parseInt(nowNoteID));
		}

		return NoteId;
	}

	public String GetCommentByPoint(float fX,float fY,String strBookId) {
		List<Map<String, Object>> vector = mBookNoteDao.findist(strBookId);
		if (vector == null || vector.size() == 0){
			return "";
		}
		for (int i = 0; i < vector.size(); i++) {
			Map<String, Object> map = vector.get(i);
			String xml = map.get("context").toString();
			m_ParseNoteXml.ParseNoteXmlData(xml);
			String notetyp = m_ParseNoteXml.GetAttributeValue("Type");
			String strID = m_ParseNoteXml.GetAttributeValue("NoteID");
			String notes = m_ParseNoteXml.GetXmlData(); 
			if (Integer.parseInt(notetyp) == 9 || Integer.parseInt(notetyp) == 10) {
				// The note text is taken from after "<Notes>" (7 characters) up to the last 8
				// characters, the length of "</Notes>".
				int start = notes.indexOf("<Notes>");
				String cdata1 = "";
				if (start != -1) {
					String strmptmp1 = notes.substring(start, notes.length());
					cdata1 = strmptmp1.substring(7, strmptmp1.length()-8);
				}
				String strStartPos = "";
				strStartPos = m_ParseNoteXml.GetAttributeValue("SelTextPos");

				String[] strPoslist = strStartPos.split(",");
				int bufStartPos = adapter.mTextReadCache.GetCurPageFirstWordPos();
				int bufEndPos = adapter.mTextReadCache.GetCurPageLastWordPos();
				
				// type:9 高亮 10 下划线
				
				int mstartPos = Integer.parseInt(strPoslist[0]);
				int mendPos = Integer.parseInt(strPoslist[1]);
				// Positions are clipped to the page: an end past the page becomes its last
				// position minus one, and a start before the page becomes 0. Example: with the
				// page at 1200, a note at 1180..1210 gives 0..10, while a note ending before 1200
				// has a negative end and is skipped.
				if (mendPos>bufEndPos) {
					mendPos = bufEndPos-1;
				}
				
				int strCurPageStartPos = mstartPos-bufStartPos;
				int strCurPageEndPos = mendPos - bufStartPos;
				if (strCurPageStartPos<0) {
					strCurPageStartPos = 0;
				}
				if (strCurPageStartPos >= 0  && strCurPageEndPos >= 0) {
					Point p = new Point();
					int drawstartnum = adapter.mTextReadCache.GetCurPageFirstWordPos();
					List<TextViewContent> strNotesArry = adapter.mTextReadCache.GetCurPageTextArry(drawstartnum);
					// A note whose indexes fall past the page's character list is skipped.
					if ((strCurPageStartPos >= strNotesArry.size()) || (strCurPageEndPos >= strNotesArry.size())) {
						continue;
					}
					// For a reversed selection the icon sits at the left-middle of the earlier
					// character; otherwise it sits at the right-middle of the last one.
					if (strCurPageStartPos > strCurPageEndPos) {
						int ntmpPos = strCurPageStartPos;
						strCurPageStartPos = strCurPageEndPos;
						strCurPageEndPos = ntmpPos;
						p.x = strNotesArry.get(strCurPageStartPos).GetRect().left;
						p.y = strNotesArry.get(strCurPageStartPos).GetRect().top+Math.abs(strNotesArry.get(strCurPageStartPos).GetRect().top-strNotesArry.get(strCurPageStartPos).GetRect().bottom)/2;
					}
					else {
						p.x = strNotesArry.get(strCurPageEndPos).GetRect().right;
						p.y = strNotesArry.get(strCurPageEndPos).GetRect().top+Math.abs(strNotesArry.get(strCurPageEndPos).GetRect().top-strNotesArry.get(strCurPageEndPos).GetRect().bottom)/2;
					}
					
					if (cdata1!=null&&cdata1.length()!=0) {
						Bitmap b = BitmapFactory.decodeResource(getResources(), R.drawable.notetip);
						long strwith = b.getWidth();
						long strh = b.getHeight();
						// The icon rectangle has the notetip bitmap's size, starts at p.x and is
						// centred on p.y.
						RectF dst = new RectF(p.x, p.y-strh/2, p.x+strwith, p.y+strh/2);

						if (dst.contains(fX,fY)) {
							return strID+"@notetip";
						}
					}
					
					// The region is the union of the selected characters' rectangles, each rounded
					// by half a pixel.
					Region reg = new Region();
					long mstrnBottomTmp = (long)(strNotesArry.get(strCurPageStartPos).GetRect().bottom+0.5);
					long mstrnLeftTmp = (long)(strNotesArry.get(strCurPageStartPos).GetRect().left+0.5);
					long mstrnRightTmp = (long)(strNotesArry.get(strCurPageStartPos).GetRect().right+0.5);
					Vector<Point> vecPoint = new Vector<Point>();

					while (strCurPageStartPos<=strCurPageEndPos) {

						TextViewContent content = strNotesArry.get(strCurPageStartPos);
						long nLeftTmp1 = (int)(content.GetRect().left-0.5);
						long ntopTmp1 = (int)(content.GetRect().top+0.5);
						long nrightTmp1 = (int)(content.GetRect().right+0.5);
						long nBottomTmp1 = (int)(content.GetRect().bottom+0.5);

						// A bottom edge that moves by more than 4 px marks the start of a new
						// line.
						if (Math.abs(nBottomTmp1-mstrnBottomTmp)>4) {//有回车或自动换行
							if(Integer.parseInt(notetyp) == 9){
								mstrnBottomTmp = nBottomTmp1;
							}else if (Integer.parseInt(notetyp)==10) {
								// 保留底点
								Point fp = new Point();
								fp.set((int)mstrnLeftTmp, (int)mstrnBottomTmp);
								vecPoint.add(fp);
								Point sp = new Point();
								sp.set((int)mstrnRightTmp, (int)mstrnBottomTmp);
								vecPoint.add(sp);
								
								mstrnBottomTmp = nBottomTmp1;
							}
						}
						
						mstrnLeftTmp = mstrnRightTmp;
						// 高亮时从上一字的右边开始，填补字间空隙
						if (Integer.parseInt(notetyp) != 9 || nLeftTmp1-mstrnLeftTmp <= 0) {
							mstrnLeftTmp = nLeftTmp1;
						}
						
						reg.op((int)mstrnLeftTmp, (int)ntopTmp1, (int)nrightTmp1, (int)nBottomTmp1, Region.Op.UNION);
						
						mstrnRightTmp = nrightTmp1;
						strCurPageStartPos++;
					}
					
					if (reg.contains((int)fX, (int)fY)) {
						return strID+"@notebook";
					}
					
				}
			}
			
		}

		return "";
	}
	
}
