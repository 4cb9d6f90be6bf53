/*
 * Shows a full-screen panel with three swipeable pages listing a book's outline, bookmarks and
 * notes, and returns a page number to jump to. onCreate builds the tab row and the long-press
 * popup on the main thread, then starts a worker thread. The worker reads the intent, loads
 * bookmarks and notes through the DAOs, parses each note's XML and inflates the three pages. A
 * Handler message then attaches those pages to the ViewPager. Tapping an entry, or choosing the
 * popup's go-to item, finishes with result code 1 and a GoPageNum extra, while both back exits
 * send -1; the popup's delete item removes the long-pressed bookmark or note.
 */
package com.zalratec.bookreadpdf.bookreadinfoview;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelviro.digitallibrary.data.dao.BookMarkDao;
import com.pelviro.digitallibrary.data.dao.BookNoteDao;
import com.pelviro.digitallibrary.utils.MessageUtil;
import com.jalriria.Func;
import com.jalriria.YcanGridView;
import com.zalratec.bookmark.BookMarkAdapter;
import com.zalratec.booknotes.BookNoteAdapter;
import com.zalratec.booknotes.ParseNoteXml;
import com.zalratec.bookreadpdf.bookreadslideview.PDFViewShowActivity;
import com.zalratec.ycanbookreader.R;
import com.pelviro.OutlineItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 电子书阅读提取信息操作类
 */

public class PDFViewInfoActivity extends Activity {
	/** 功能辅助类 */
	private Func mFunc = null;
	/** 是否为平板电脑布局 */
	private boolean isPad = false;
	/** 屏幕尺寸信息 */
	private DisplayMetrics dm = null;
	/** 页面加载控件 */
	private LayoutInflater mInflater;
	/**
	 * Stays null until the handler receives the worker's success message, so the tab clicks must
	 * check it before use.
	 */
	private ViewPager vPDFViewPager;
	private TextView TvOutLineItem = null;
	/**
	 * Read from the intent's outlineItems extra; grid positions index straight into this list
	 * because the outline rows are built in the same order.
	 */
	private List<OutlineItem> OutLineItems = null;//电子书目录
	private TextView TvBookMarksItem = null;
	private TextView TvNotesItem = null;
	private OutLineAdapter mOutLineAdapter = null;
	/**
	 * Page order is fixed: outline at 0, bookmarks at 1, notes at 2. onPageSelected and the tab
	 * clicks rely on these indexes.
	 */
	private List<View> listViews = new ArrayList<View>();
	/** 当前页面 */
	private int currentPage = 0;
	/// 页面View元素
	private View ViewPDFoutline = null;
	private View ViewPDFbookmark = null;
	private View ViewPDFbooknote = null;
	/** 页面长按 */
	private PopupWindow popupWindowBottom = null;
	/**
	 * Its text is set by the long-click handlers and compared later in the delete branch to tell a
	 * bookmark row from a note row.
	 */
	private TextView TvDelData = null;
	private LinearLayout llyDelData = null;
	private List<Map<String, Object>> MapBookMarklist = null;// 电子书信息列表书签
	/**
	 * Created in onCreate before the worker starts, because GetPDFInfoData appends to this list
	 * rather than replacing it.
	 */
	private List<Map<String, Object>> MapBookNotelist = null;// 电子书信息列表笔记
	/** 跳转页面 */
	private int GotoCurrpage = 0;// 长按时选定的当前页面
	/** 书签操作类 */
	private BookMarkDao bookMarkDao = null;
	/**
	 * Position of the long-pressed row, written by the long-click handlers and used by the delete
	 * branch to pick the row to remove from both the list and the database.
	 */
	private int LongClickIndex = 0;//长按电子书索引值
	private BookMarkAdapter mBookMarkAdapter = null;// 书签数据适配器
	/** 电子阅读笔记 */
	private BookNoteAdapter mBookNoteAdapter = null;
	/** 当前选择目录 */
	private int CurOutLineIndex = 0;
	/** 电子书ID-书名 */
	private String strbookId = null;
	private String strbookname = null;
	/** 笔记操作类 */
	private BookNoteDao mBookNoteDao = null;
	/** 笔记XML解析类 */
	private ParseNoteXml m_ParseNoteXml = null;
	private BookReadInfoPagerAdapter mainAdapter;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    WindowManager.LayoutParams params = getWindow().getAttributes();
	    params.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
	    getWindow().setAttributes(params);
	    getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
		setContentView(R.layout.bookreadinfomain);
		dm = new DisplayMetrics();
		if(mFunc == null){
			mFunc = new Func(this.getApplicationContext());
			// isPad must be known before initTextViewLayout runs, since that method changes
			// padding and title size for tablets.
			isPad = mFunc.isTabletDevice(this.getApplicationContext());
		}
		if(MapBookNotelist == null){
			MapBookNotelist = new ArrayList<Map<String,Object>>();
		}
		// The screen width must be filled in before initTextViewLayout, which splits the free
		// width among the three tab labels.
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		mInflater = LayoutInflater.from(this);
		
		// Both DAOs and the note parser must exist before the worker thread starts, since
		// GetPDFInfoData calls all three.
		if(bookMarkDao == null){
			bookMarkDao = new BookMarkDao(this);
		}
		if(mBookNoteDao == null){
			mBookNoteDao = new BookNoteDao(this);
		}
		if(m_ParseNoteXml == null){
			m_ParseNoteXml = new ParseNoteXml(this.getApplicationContext());
		}
		initTextViewLayout();
		// The worker does the database reads, XML parsing and page inflation; its results reach
		// the UI only through the handler message.
		new Thread(getBookInfoDataRun).start();
		// Built on the main thread right after the worker starts; the handler message is handled
		// only after onCreate returns, so the popup and TvDelData exist before any row can be
		// long-pressed.
		CreatePopClickLong();
	}
	
	private Runnable getBookInfoDataRun = new Runnable(){
		@Override
		public void run() {
			getBookinfoData();
		}
	};
	
	/**
	 * 获取电子书信息
	 */
	public void getBookinfoData(){
		try{
			/** 初始化电子书信息 */
			GetPDFInfoData();
			/** 初始化目录 */
			CreateOutLineView();
			/** 初始化书签 */
			CreateBookMarkView();
			/** 初始化电子阅读笔记 */
			CreateBookNoteView();
			
			listViews.add(ViewPDFoutline);
			listViews.add(ViewPDFbookmark);
			listViews.add(ViewPDFbooknote);
			// If any step above throws, no message is sent and the pager is never shown. Tab
			// clicks then find vPDFViewPager null and do nothing.
			MessageUtil.sendMsg(handler, "result", "文件数据获取成功"); 
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	/** 线程消息传值 */
	private Handler handler = new Handler() {  
        public void handleMessage(Message msg) {  
        	String result = msg.getData().get("result").toString();
        	if (result.equals("文件数据获取成功")){
        		// Runs on the main thread, after the worker has filled listViews with all three
        		// pages.
        		vPDFViewPager = (ViewPager) findViewById(R.id.vPDFViewInfoPager);
        		mainAdapter = new BookReadInfoPagerAdapter(listViews);
        		// With three pages, a limit of 2 keeps every page attached from any position, so
        		// no page is destroyed and rebuilt while swiping.
        		vPDFViewPager.setOffscreenPageLimit(2);
        		vPDFViewPager.setAdapter(mainAdapter);
        		vPDFViewPager.setCurrentItem(0);
        		vPDFViewPager.setOnPageChangeListener(new OnPageItemChangeListener());
        	}
        }
	};
		
	/**
	 * 监听滑动图的页面改变的时候
	 */
	public class OnPageItemChangeListener implements ViewPager.OnPageChangeListener{
		@Override
		public void onPageScrollStateChanged(int arg0) {
		}

		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {
		}

		@Override
		public void onPageSelected(int arg0) {
			// The selected tab turns red at size 21 and the other two turn black at 19, matching
			// the initial highlight that initTextViewLayout gives page 0.
			if(arg0 == 0){//目录选择
				TvOutLineItem.setTextColor(Color.rgb(255,0,0));//red
				TvOutLineItem.setTextSize(21);
				TvBookMarksItem.setTextColor(Color.rgb(0,0,0));//black
				TvBookMarksItem.setTextSize(19);
				TvNotesItem.setTextColor(Color.rgb(0,0,0));
				TvNotesItem.setTextSize(19);
			}else if(arg0 == 1){//书签选择
				TvOutLineItem.setTextColor(Color.rgb(0,0,0));//black
				TvOutLineItem.setTextSize(19);
				TvBookMarksItem.setTextColor(Color.rgb(255,0,0));//red
				TvBookMarksItem.setTextSize(21);
				TvNotesItem.setTextColor(Color.rgb(0,0,0));
				TvNotesItem.setTextSize(19);
			}else if(arg0 == 2){//笔记选择
				TvOutLineItem.setTextColor(Color.rgb(0,0,0));//black
				TvOutLineItem.setTextSize(19);
				TvBookMarksItem.setTextColor(Color.rgb(0,0,0));//black
				TvBookMarksItem.setTextSize(19);
				TvNotesItem.setTextColor(Color.rgb(255,0,0));//red
				TvNotesItem.setTextSize(21);
			}
			// An open popup refers to a row on the page just left, so it is closed when the page
			// changes.
			if(popupWindowBottom != null){
				if(popupWindowBottom.isShowing()){
					popupWindowBottom.dismiss();
				}
			}
		}
    }
	
	/**
	 * OutLineItems事件监听
	 */
	private AdapterView.OnItemClickListener OutLineItemListener = new AdapterView.OnItemClickListener(){
        @Override
        public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
        	// arg2 indexes OutLineItems directly; its page number goes back under result code 1 as
        	// GoPageNum.
        	int iPos = OutLineItems.get(arg2).getPageNum();
        	Intent intent = getIntent();
			intent.putExtra("GoPageNum", iPos);
			setResult(1,intent);
      		finish();
        }
	};
	
	@Override
	protected void onPause() {
		super.onPause();
	}
	
	/**
	 * 创建目录View
	 */
	private void CreateOutLineView(){
		ViewPDFoutline = mInflater.inflate(R.layout.bookinfolist, null);
		// A null or empty outline shows the no-data text and hides the second hint line, whereas
		// the empty bookmark and note pages show a hint.
		if(OutLineItems != null && OutLineItems.size()>0){
			YcanGridView gvOutLineItems = (YcanGridView) ViewPDFoutline.findViewById(R.id.gv_BookInfoList);
			List<Map<String, Object>> data_list = new ArrayList<Map<String, Object>>();
			for (int iLoop = 0;iLoop<OutLineItems.size();iLoop++){
				// Each row map uses the keys title and pagenum, bound in order to the two view ids
				// passed to the adapter below.
				Map<String, Object> map = new HashMap<String, Object>();
				OutlineItem tMapinfo = OutLineItems.get(iLoop);
				map.put("title", tMapinfo.getTitle());
				map.put("pagenum", tMapinfo.getPageNum());
				data_list.add(map);
			}
			mOutLineAdapter = new OutLineAdapter(ViewPDFoutline.getContext(),OutLineItems, 
					data_list,
					R.layout.showoutline, new String[] {"title", "pagenum"}, 
					new int[] {R.id.outlinetitle, R.id.outlinepagenum},	CurOutLineIndex);
			gvOutLineItems.setAdapter(mOutLineAdapter);
			gvOutLineItems.setVerticalScrollBarEnabled(false);
			// A transparent selector, so tapping a row draws no highlight.
			gvOutLineItems.setSelector(new ColorDrawable(0));
			gvOutLineItems.setOnItemClickListener(OutLineItemListener);
		}else{
			TextView TvNoData = (TextView) ViewPDFoutline.findViewById(R.id.tv_bookinfonodata);
			TvNoData.setVisibility(View.VISIBLE);
			TvNoData.setText("无目录数据");
			TextView TvNoDatado = (TextView) ViewPDFoutline.findViewById(R.id.tv_bookinfonodatado);
			TvNoDatado.setVisibility(View.GONE);
		}
	}
	
	/**
	 * 创建书签View
	 */
	private void CreateBookMarkView(){
		ViewPDFbookmark = mInflater.inflate(R.layout.bookinfolist, null);
		if(MapBookMarklist !=null &&MapBookMarklist.size()>0){
			YcanGridView gvBookMarkItems = (YcanGridView) ViewPDFbookmark.findViewById(R.id.gv_BookInfoList);
			mBookMarkAdapter = new BookMarkAdapter(ViewPDFbookmark.getContext(),MapBookMarklist, R.layout.showbookmark, 
	                new String[] { "createTime", "pageNum","content"}, 
	                new int[] { R.id.Tv_bookmarktime, R.id.Tv_bookmarkpage, R.id.Tv_bookmarkcontent });
	        gvBookMarkItems.setAdapter(mBookMarkAdapter);
	        gvBookMarkItems.setSelector(new ColorDrawable(0));
	        gvBookMarkItems.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener(){ 
	        	 public boolean onItemLongClick(AdapterView<?> arg0,View arg1, int arg2,long arg3) {
      				// The label is set first because the delete branch later reads it to decide
      				// which list the chosen row belongs to.
      				TvDelData.setText("删除该书签");
	        		// pageNum must hold integer text; anything else makes parseInt throw
	        		// NumberFormatException on the main thread.
	        		GotoCurrpage = Integer.parseInt(MapBookMarklist.get(arg2).get("pageNum").toString());
	        		LongClickIndex = arg2;
	        		popupWindowBottom.showAtLocation(arg0, Gravity.BOTTOM, 0, 0);
	        		return false;
	        	 }
	        });
	        gvBookMarkItems.setOnItemClickListener(new AdapterView.OnItemClickListener(){ 
		         public void onItemClick(AdapterView<?> adapterView,View view, int index,long arg3) {
		        	 // The long-click returns false, leaving the press unconsumed, so an item
		        	 // click may follow it; returning here while the popup shows stops that click
		        	 // from finishing the activity.
		        	 if(popupWindowBottom.isShowing()){
		        		 return ;
		        	 }
		        	 popupWindowBottom.dismiss();
		        	 // Sends the bookmark's page back under result code 1, the same contract the
		        	 // outline and note rows use.
		        	 Intent intent = getIntent();
		 			GotoCurrpage = Integer.parseInt(MapBookMarklist.get(index).get("pageNum").toString());
		 			intent.putExtra("GoPageNum", GotoCurrpage);
		 			setResult(1,intent);
		 			finish();
		         }
	         });
        }else{
			TextView TvNoData = (TextView) ViewPDFbookmark.findViewById(R.id.tv_bookinfonodata);
			TvNoData.setVisibility(View.VISIBLE);
			TvNoData.setText("无书签数据");
			TextView TvNoDatado = (TextView) ViewPDFbookmark.findViewById(R.id.tv_bookinfonodatado);
			TvNoDatado.setVisibility(View.VISIBLE);
			TvNoDatado.setText("点击阅读界面菜单'。。。'中'书签'添加");
		}
	}
	
	
	/**
	 * 阅读笔记
	 */
	private void CreateBookNoteView(){
		ViewPDFbooknote = mInflater.inflate(R.layout.bookinfolist, null);
		// Same pattern as the bookmark page, but reads the lowercase pagenum key that
		// GetPDFInfoData writes into each note map.
		if(MapBookNotelist !=null &&MapBookNotelist.size()>0){
			YcanGridView gvBookNoteItems = (YcanGridView) ViewPDFbooknote.findViewById(R.id.gv_BookInfoList);
			mBookNoteAdapter = new BookNoteAdapter(ViewPDFbooknote.getContext(), MapBookNotelist, R.layout.showbooknote, 
	                new String[] { "time", "pagenum","notetype","seltext","notes"}, 
	                new int[] { R.id.Tv_booknotetime, R.id.Tv_booknotepage, R.id.Tv_booknotetype, R.id.Tv_booknoteseltext, R.id.Tv_booknotes});
			gvBookNoteItems.setAdapter(mBookNoteAdapter);
			gvBookNoteItems.setSelector(new ColorDrawable(0));
			gvBookNoteItems.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener(){ 
	        	 public boolean onItemLongClick(AdapterView<?> arg0,View arg1, int arg2,long arg3) {
	        		TvDelData.setText("删除该笔记");
	 				// pagenum is stored as text; after any link prefix has been stripped it must
	 				// be digits for parseInt to succeed.
	 				GotoCurrpage = Integer.parseInt(MapBookNotelist.get(arg2).get("pagenum").toString());
	 				LongClickIndex = arg2;
	        		popupWindowBottom.showAtLocation(arg0, Gravity.BOTTOM, 0, 0);
	        		return false;
	        	 }
	        });
			gvBookNoteItems.setOnItemClickListener(new AdapterView.OnItemClickListener(){ 
		         public void onItemClick(AdapterView<?> adapterView,View view, int index,long arg3) {
		        	 if(popupWindowBottom.isShowing()){
		        		 return ;
		        	 }
		        	 popupWindowBottom.dismiss();
		        	 Intent intent = getIntent();
		 			GotoCurrpage = Integer.parseInt(MapBookNotelist.get(index).get("pagenum").toString());
		 			intent.putExtra("GoPageNum", GotoCurrpage);
		 			setResult(1,intent);
		 			finish();
		         }
	         });
        }else{
			TextView TvNoData = (TextView) ViewPDFbooknote.findViewById(R.id.tv_bookinfonodata);
			TvNoData.setVisibility(View.VISIBLE);
			TvNoData.setText("无笔记数据");
			TextView TvNoDatado = (TextView) ViewPDFbooknote.findViewById(R.id.tv_bookinfonodatado);
			TvNoDatado.setVisibility(View.VISIBLE);
			TvNoDatado.setText("阅读时长按选择文字添加笔记");
		}
	}
	
	/**
	 * 获取pdf档数据
	 */
	public void GetPDFInfoData(){
		///获取电子书名
		strbookId = getIntent().getStringExtra("bookId");
		// bookId keys both DAO lookups here and the server delete request later.
		strbookname = getIntent().getStringExtra("bookname");
		currentPage = getIntent().getIntExtra("currentPage", 0);
		OutLineItems = (List<OutlineItem>) getIntent().getSerializableExtra("outlineItems");
		//获取当前书籍的书签
		MapBookMarklist = bookMarkDao.find(strbookId);
		//把书签列表进行倒序处理，设置最后的书签放在最前
		if(MapBookMarklist !=null){
			// Builds a reversed copy: for [A, B, C], iCount is 3 and the loop takes indexes 2, 1,
			// 0, giving [C, B, A], so the last stored bookmark shows first.
			List<Map<String, Object>> MapBookMarklistCopy =new ArrayList<Map<String, Object>>();
			int iCount = MapBookMarklist.size();
			for (int iLoop =0;iLoop <iCount;iLoop++){
				MapBookMarklistCopy.add(MapBookMarklist.get(iCount-1-iLoop));
			}
			// Empties the list object the DAO returned before the field is switched to the
			// reversed copy.
			MapBookMarklist.clear();
			MapBookMarklist = MapBookMarklistCopy;
		}
		//获取当前书籍的阅读笔记
		List<Map<String,Object>> tMapNotelist = mBookNoteDao.findist(strbookId);
		// A null or empty result leaves MapBookNotelist empty, so the notes page shows its no-data
		// text.
		if(tMapNotelist!=null&&tMapNotelist.size()>0){
				for(int iNum = 0;iNum < tMapNotelist.size();iNum++){
					Map<String, Object> tmpNoteItem = tMapNotelist.get(iNum);
					String strNoteItem = tmpNoteItem.get("context").toString();
					// The parser keeps the state of the last parsed note; the GetXmlData and
					// GetAttributeValue calls below read this note only because they follow this
					// parse.
					m_ParseNoteXml.ParseNoteXmlData(strNoteItem);
					String strNoteInfo = m_ParseNoteXml.GetXmlData();
					int iIndex = strNoteInfo.indexOf("<Notes>");//取出<Notes>节点中的笔记内容
					String strNotes = "";
					if(iIndex != -1){
						strNoteInfo = strNoteInfo.substring(iIndex, strNoteInfo.length());
						// 7 is the length of <Notes> and 8 the length of </Notes>: for a string
						// ending in <Notes>abc</Notes>, the cut from iIndex gives an 18-character
						// string, and substring(7, 10) yields abc. This relies on the XML ending
						// with the closing tag.
						strNotes = strNoteInfo.substring(7, strNoteInfo.length()-8);
					}
					Map<String, Object> tMapnote = new HashMap<String,Object>();
					// id is the local row key later passed to mBookNoteDao.delete; noteid is the
					// XML NoteID, used on delete to find the server id.
					tMapnote.put("id", tmpNoteItem.get("id").toString());
					tMapnote.put("noteid", m_ParseNoteXml.GetAttributeValue("NoteID"));
					tMapnote.put("seltext", m_ParseNoteXml.GetAttributeValue("SelText"));
					tMapnote.put("notes", strNotes);
					
					String strCurPagenum = m_ParseNoteXml.GetAttributeValue("PageNum");
					//页码为链接形式时，取pageNum=之后的部分
					if (strCurPagenum.indexOf("http") != -1){
						// For a value ending in ?pageNum=12, the text after the eight characters
						// of pageNum= is kept, giving 12.
						iIndex = strCurPagenum.indexOf("pageNum=");
						strCurPagenum = strCurPagenum.substring(iIndex+8, strCurPagenum.length());
					}
					tMapnote.put("pagenum", strCurPagenum);
					tMapnote.put("notetype", m_ParseNoteXml.GetAttributeValue("Type"));
					tMapnote.put("time", m_ParseNoteXml.GetAttributeValue("Time"));
					MapBookNotelist.add(tMapnote);
				}
		}
	}
	
	
	/**
	 * 根据分辨率来确定TextView的初始状态和显示位置
	 */
	public void initTextViewLayout() {
		//此处为了适应平板
		if(isPad){
			RelativeLayout rlyReadIndoBack = (RelativeLayout) findViewById(R.id.rly_bookinforeadinfoback);
			rlyReadIndoBack.setPadding(0, 16, 0, 16);
			TextView TvCurrentNum = (TextView) findViewById(R.id.tv_bookinforeadinfotitle);
			TvCurrentNum.setTextSize(20);
		}
		//退出页面
		ImageView btn_T_OUTBack = (ImageView) findViewById(R.id.iv_bookinforeadinfoback);
		btn_T_OUTBack.setOnClickListener(listener);
		int iTextPading = 0;
		//大纲
		TvOutLineItem = (TextView) findViewById(R.id.TextOutLineItem);
		// Widths are measured at the labels' layout text size, before the outline label is
		// enlarged to 21 at the end of this method.
		int at1 = (int) TvOutLineItem.getPaint().measureText(TvOutLineItem.getText().toString());
		//书签
		TvBookMarksItem = (TextView) findViewById(R.id.TextBookMarksItem);
		int at2 = (int) TvBookMarksItem.getPaint().measureText(TvBookMarksItem.getText().toString());
		//笔记
		TvNotesItem = (TextView) findViewById(R.id.TextNotesItem);
		int at3 = (int) TvNotesItem.getPaint().measureText(TvNotesItem.getText().toString());
				
		int  at =at1+at2+at3;
		// For a 1080-pixel screen and three labels 100 pixels wide each, (1080 - 300) / 4 gives a
		// left padding of 195 on every label.
		iTextPading =((dm.widthPixels-at) /4);
	
		TvOutLineItem.setPadding(iTextPading, 0, 0, 0);
		TvBookMarksItem.setPadding(iTextPading, 0, 0, 0);
		TvNotesItem.setPadding(iTextPading, 0, 0, 0);
		
		TvOutLineItem.setOnClickListener(listener);
		TvBookMarksItem.setOnClickListener(listener);
		TvNotesItem.setOnClickListener(listener);
		
		TvOutLineItem.setTextColor(Color.rgb(255,0,0));//red
		TvOutLineItem.setTextSize(21);
	}
	
	/**
	 * One listener serves the back image, the three tabs and both popup items, dispatching on the
	 * clicked view's id.
	 */
	private View.OnClickListener listener = new View.OnClickListener() {
        public void onClick(View v) {
            int id = v.getId();
            if (id == R.id.iv_bookinforeadinfoback) {
	            	Intent intent = getIntent();
	      			// -1 tells the caller not to jump, the same value the back key sends.
	      			intent.putExtra("GoPageNum", -1);
	      			setResult(1,intent);
	      			finish();
            } else if (id == R.id.TextOutLineItem) {
	            	// The pager exists only after the worker finishes, so taps on the tabs before
	            	// then do nothing.
	            	if (vPDFViewPager != null) vPDFViewPager.setCurrentItem(0);
            } else if (id == R.id.TextBookMarksItem) {
	            	if (vPDFViewPager != null) vPDFViewPager.setCurrentItem(1);
            } else if (id == R.id.TextNotesItem) {
	            	if (vPDFViewPager != null) vPDFViewPager.setCurrentItem(2);
            } else if (id == R.id.bookviewinfoclicklongmenugotopage) {// 跳转到x页
        	    	popupWindowBottom.dismiss();
        	    	Intent intentgoto = getIntent();
	      			// Uses the page recorded by the most recent long-press on a bookmark or note
	      			// row.
	      			intentgoto.putExtra("GoPageNum", GotoCurrpage);
	      			setResult(1,intentgoto);
	      			finish();
            } else if (id == R.id.bookviewinfoclicklongmenudelete) {// 删除书签和笔记
        	    	popupWindowBottom.dismiss();
        	    	// The label text written by the long-click handler is the only marker of which
        	    	// list LongClickIndex refers to.
        	    	if(TvDelData.getText().equals("删除该书签")){
        	    		 //删除本地书签
    	    			 bookMarkDao.delete(MapBookMarklist.get(LongClickIndex).get("id").toString());
    	    			 MapBookMarklist.remove(LongClickIndex);
	   	        		 mBookMarkAdapter.notifyDataSetChanged();
	   	        		 //书签为空
	   	        		 if(MapBookMarklist.size()==0){
	   	        			TextView TvNoData = (TextView) ViewPDFbookmark.findViewById(R.id.tv_bookinfonodata);
	   	        			TvNoData.setVisibility(View.VISIBLE);
	   	        			TvNoData.setText("无书签数据");
	   	        			TextView TvNoDatado = (TextView) ViewPDFbookmark.findViewById(R.id.tv_bookinfonodatado);
	   	        			TvNoDatado.setVisibility(View.VISIBLE);
	   	        			TvNoDatado.setText("点击阅读界面菜单'。。。'中'书签'添加");
	   	        		 }
    	    		 }else if(TvDelData.getText().equals("删除该笔记")){
    	    			//根据noteid查找该笔记在服务器上的ID
	    	    		List<Map<String,Object>> tMapNotelist = mBookNoteDao.findist(strbookId);
		    			String strnotesindex = MapBookNotelist.get(LongClickIndex).get("noteid").toString();
		    			Map<String, Object> mNoteMap = new HashMap<String, Object>();
		    			
		    			String stportalNoteId ="";
		    			// Each row is reparsed and its NoteID compared case-insensitively; the
		    			// first match supplies serverId, and with no match an empty noteId is
		    			// sent. This reuses m_ParseNoteXml and replaces its parsed state.
		    			for(int iNum = 0;iNum < tMapNotelist.size();iNum++){
	  	    	            Map<String, Object> tmpNoteItem = tMapNotelist.get(iNum);
	  	    	            String strNoteItem = tmpNoteItem.get("context").toString();
	  	    	            m_ParseNoteXml.ParseNoteXmlData(strNoteItem);
	  	   		     	    String strnoteseachindex = m_ParseNoteXml.GetAttributeValue("NoteID");
	  	   		     	    if(strnotesindex.equalsIgnoreCase(strnoteseachindex)){
	  	   		     	    	stportalNoteId = tmpNoteItem.get("serverId").toString();
	  	   		     	    	break;
	  		   		     	}
		    			}
    	    			
    	    			//删除服务器数据
    	    			Map<String, Object> mMapdelete = new HashMap<String,Object>();
    	    			mMapdelete.put("noteId", stportalNoteId);
    	    			mMapdelete.put("bookId", strbookId);//电子书ID
    	    			// Goes through a static field on PDFViewShowActivity, so it relies on that
    	    			// field being non-null when this runs.
    	    			PDFViewShowActivity.mbookreadhttpoperate.DeleteUserBookNote(mMapdelete);
    	    			//删除本地数据
    	    			mBookNoteDao.delete(MapBookNotelist.get(LongClickIndex).get("id").toString());
    	    			MapBookNotelist.remove(LongClickIndex);
	   	        		mBookNoteAdapter.notifyDataSetChanged();
	   	        		//笔记为空
	   	        		if(MapBookNotelist.size()==0){
	   	        			TextView TvNoData = (TextView) ViewPDFbooknote.findViewById(R.id.tv_bookinfonodata);
	   	        			TvNoData.setVisibility(View.VISIBLE);
	   	        			TvNoData.setText("无笔记数据");
	   	        			TextView TvNoDatado = (TextView) ViewPDFbooknote.findViewById(R.id.tv_bookinfonodatado);
	   	        			TvNoDatado.setVisibility(View.VISIBLE);
	   	        			TvNoDatado.setText("阅读时长按选择文字添加笔记");
	   	        		}
    	    		}
            }
        }
    };
    
    /**
     * 弹出菜单界面
     */
    private void CreatePopClickLong(){
    	// 获取布局文件
    	View view = mInflater.inflate(R.layout.bookinfolongclickmenu, null);
    	// 跳转到第几页
        LinearLayout	btn_T_bookviewinfoclicklongmenugotopage = (LinearLayout) 
        		view.findViewById(R.id.bookviewinfoclicklongmenugotopage);
        // Both popup items use the shared listener, which reads GotoCurrpage, LongClickIndex and
        // the label text written by the long-click handlers.
        btn_T_bookviewinfoclicklongmenugotopage.setOnClickListener(listener);
        //删除该书签(该笔记)
        TvDelData =  (TextView) view.findViewById(R.id.Tv_DelData);
        llyDelData = (LinearLayout) view.findViewById(R.id.bookviewinfoclicklongmenudelete);
        llyDelData.setOnClickListener(listener);
        // 创建PopupWindow对象
        popupWindowBottom = new PopupWindow(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // A background drawable together with setOutsideTouchable lets touches outside the popup
        // dismiss it, and setFocusable lets it take key events such as back.
        popupWindowBottom.setBackgroundDrawable(new BitmapDrawable());
        popupWindowBottom.setFocusable(true);
        popupWindowBottom.setOutsideTouchable(true);
        popupWindowBottom.setTouchInterceptor(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                // An outside touch closes the popup and is consumed; every other touch returns
                // false and reaches the popup's own views.
                if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {
                	if (popupWindowBottom != null) {
            	        if (popupWindowBottom.isShowing()) {
            	        	popupWindowBottom.dismiss();
                        }
            		}
                    return true;
                }
                return false;
            }
        });
    }
	
    /**
     * 监听Back键按下事件,返回时不跳转页面
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if ((keyCode == KeyEvent.KEYCODE_BACK)) {
        	// The back key finishes with GoPageNum -1, so the caller stays on its page;
        	// super.onKeyDown is still called afterwards.
        	Intent intent = getIntent();
			intent.putExtra("GoPageNum", -1);
			setResult(1,intent);
  			finish();
        }
        return super.onKeyDown(keyCode, event);
    }
}
