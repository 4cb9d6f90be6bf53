/*
 * Activity showing a book's outline, bookmarks and notes as three swipeable pages, and handing a
 * chosen page number back to its caller. onCreate makes the window fullscreen, creates the data
 * helpers and tab labels, then starts a worker thread. That thread reads the outline from the
 * launching intent, bookmarks from BookMarkDao, and notes from BookNoteDao as parsed XML, then
 * inflates one list page per source. It posts a message to handler, which builds the ViewPager on
 * the UI thread. Tapping an item, or using the long-press popup, ends the activity with result
 * code 1 and a "GoPageNum" extra; the popup shares GotoCurrpage, strLongClickId, LongClickIndex
 * and the TvDelData label text with the long-press listeners.
 */
package com.zalratec.bookreadtxt.bookreadinfoview;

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
import com.zalratec.bookreadpdf.bookreadinfoview.BookReadInfoPagerAdapter;
import com.zalratec.bookreadtxt.bookslidview.BookReadViewShow;
import com.zalratec.ycanbookreader.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BookReadinfoShow extends Activity {
	private BookReadInfoPagerAdapter mainAdapter;
	private ViewPager vPDFViewPager;
	private Func mFunc = null;
	/**
	 * Set from Func once in onCreate; when true, initTextViewLayout enlarges the title bar padding
	 * and text.
	 */
	private boolean isPad = false;
	private DisplayMetrics dm = null;
	private TextView TvOutLineItem = null, TvBookMarksItem = null,
			TvNotesItem = null;
	private BookReadOutLineAdapter mBookReadOutLineAdapter = null;
	/**
	 * Holds the outline, bookmark and note pages in that order, so pager positions 0, 1 and 2
	 * match the tab labels and the switch cases in listener and OnPageItemChangeListener.
	 */
	private List<View> listViews = new ArrayList<View>();
	private int currentPage = 0;
	private View ViewPDFoutline = null, ViewPDFbookmark = null,
			ViewPDFbooknote = null;

	private PopupWindow popupWindowBottom = null;
	private LayoutInflater mInflater;
	private TextView TvDelData = null;
	private LinearLayout llyDelData = null;
	private List<Map<String, Object>> MapOutLinelist = null;
	private List<Map<String, Object>> MapBookMarklist = null;
	private List<Map<String, Object>> MapBookNotelist = null;
	/**
	 * Page number, kept as a string, of the item last long-pressed; the popup's go-to action
	 * parses it with Integer.valueOf, so it must hold a decimal integer.
	 */
	private String GotoCurrpage = "";
	private BookMarkDao bookMarkDao = null;
	private BookNoteDao mBookNoteDao = null;
	/**
	 * Database id of the long-pressed bookmark or note, passed to the matching DAO delete.
	 */
	private String strLongClickId = null;
	/**
	 * Position of the long-pressed item in MapBookMarklist or MapBookNotelist, used to remove the
	 * same entry the adapter shows.
	 */
	private int LongClickIndex = 0;
    private BookMarkAdapter mBookMarkAdapter = null;
    private BookNoteAdapter mBookNoteAdapter = null;
    /**
     * Passed to the outline adapter as its current index; this class never changes it from 0.
     */
    private int CurOutLineIndex = 0;
    private String strbookId = null;
    private String strbookname = null;
    private List<String> delBookIdLists = null;
    private ParseNoteXml m_ParseNoteXml = null;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		WindowManager.LayoutParams params = getWindow().getAttributes();
		params.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
		getWindow().setAttributes(params);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
		setContentView(R.layout.bookreadinfomain);
		dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		mInflater = LayoutInflater.from(this);
		if (mFunc == null) {
			mFunc = new Func(this.getApplicationContext());
			isPad = mFunc.isTabletDevice(this.getApplicationContext());
		}
		// These lists must exist before the worker thread runs, because GetPDFInfoData appends
		// notes to MapBookNotelist rather than replacing it.
		if (MapBookMarklist == null) {
			MapBookMarklist = new ArrayList<Map<String, Object>>();
		}
		if (mBookNoteDao == null) {
			mBookNoteDao = new BookNoteDao(this.getApplicationContext());
		}
		if (bookMarkDao == null) {
			bookMarkDao = new BookMarkDao(this);
		}
		if (MapOutLinelist == null) {
			MapOutLinelist = new ArrayList<Map<String, Object>>();
		}
		if (MapBookNotelist == null) {
			MapBookNotelist = new ArrayList<Map<String, Object>>();
		}
		if(m_ParseNoteXml == null){
			m_ParseNoteXml = new ParseNoteXml(this.getApplicationContext());
		}
		// Runs on the UI thread before the worker starts, so the tab labels are laid out and
		// clickable while data loads; clicks only reach the pager once handler has created it.
		initTextViewLayout();
		new Thread(getBookInfoDataRun).start();
		// The popup and TvDelData are built here because the long-click listeners created on the
		// worker thread dereference them when the user long-presses.
		CreatePopClickLong();
	}

	private Runnable getBookInfoDataRun = new Runnable() {
		public void run() {
			getBookinfoData();
		}
	};

	/**
	 * Order matters: GetPDFInfoData fills the three lists before each Create*View checks their
	 * sizes to choose between a list and an empty-state message. The pages are then added in the
	 * tab order. If anything throws, the trace is printed, no message is sent, and the pager is
	 * never built.
	 */
	public void getBookinfoData() {
		try {
			GetPDFInfoData();
			CreateOutLineView();
			CreateBookMarkView();
			CreateBookNoteView();
			listViews.add(ViewPDFoutline);
			listViews.add(ViewPDFbookmark);
			listViews.add(ViewPDFbooknote);
			// handler reads the string stored under key "result" and builds the pager only when it
			// equals this exact text.
			MessageUtil.sendMsg(handler, "result", "文件数据获取成功");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
	}
	/**
	 * With outline entries, the adapter maps each entry's "outlinetitle" and "index" values to the
	 * title and page views. With none, or a null list, the first empty-state line is shown and the
	 * second hint line is hidden.
	 */
	private void CreateOutLineView(){
		ViewPDFoutline = mInflater.inflate(R.layout.bookinfolist, null);
		if (MapOutLinelist != null && MapOutLinelist.size() > 0) {
			YcanGridView gv_BookInfoList = (YcanGridView) ViewPDFoutline
					.findViewById(R.id.gv_BookInfoList);
			mBookReadOutLineAdapter = new BookReadOutLineAdapter(
					ViewPDFoutline.getContext(), MapOutLinelist,
					R.layout.showoutline, new String[] { "outlinetitle",
							"index" }, new int[] { R.id.outlinetitle,
							R.id.outlinepagenum },CurOutLineIndex);
			gv_BookInfoList.setAdapter(mBookReadOutLineAdapter);
			// A transparent selector removes the default highlight on pressed items.
			gv_BookInfoList.setSelector(new ColorDrawable(0));
			gv_BookInfoList.setVerticalScrollBarEnabled(false);
			gv_BookInfoList.setOnItemClickListener(OutLineItemListener);
		} else {
			TextView nodata = (TextView) ViewPDFoutline
					.findViewById(R.id.tv_bookinfonodata);
			nodata.setVisibility(View.VISIBLE);
			nodata.setText("无目录数据");
			nodata = (TextView) ViewPDFoutline
					.findViewById(R.id.tv_bookinfonodatado);
			nodata.setVisibility(View.GONE);
		}
	}
	/**
	 * Builds the bookmark page. A long press opens the action popup for that entry, and a tap
	 * returns the entry's "pageNum" as the target page.
	 */
	private void CreateBookMarkView(){
		ViewPDFbookmark = mInflater.inflate(R.layout.bookinfolist, null);
		if (MapBookMarklist != null && MapBookMarklist.size() > 0) {
			YcanGridView gv_BookInfoList = (YcanGridView) ViewPDFbookmark
					.findViewById(R.id.gv_BookInfoList);
			mBookMarkAdapter = new BookMarkAdapter(
					ViewPDFbookmark.getContext(), MapBookMarklist,
					R.layout.showbookmark, new String[] { "createTime",
							"pageNum", "content" }, new int[] {
							R.id.Tv_bookmarktime, R.id.Tv_bookmarkpage,
							R.id.Tv_bookmarkcontent });
			gv_BookInfoList.setAdapter(mBookMarkAdapter);
			gv_BookInfoList.setSelector(new ColorDrawable(0));
			gv_BookInfoList
					.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
						public boolean onItemLongClick(AdapterView<?> parent,
								View view, int position, long id) {
							// The delete action in listener picks its branch by comparing this
							// label text, so it must stay identical to the string checked there.
							TvDelData.setText("删除该书签");
							GotoCurrpage = MapBookMarklist.get(position).get(
									"pageNum").toString();
							strLongClickId = MapBookMarklist.get(position).get(
									"id").toString();
							LongClickIndex = position;
							popupWindowBottom.showAtLocation(parent,
									Gravity.BOTTOM, 0, 0);
							// Returning false leaves the long click unconsumed; the tap handler
							// below ignores taps while the popup is showing.
							return false;
						}
					});
			gv_BookInfoList.setOnItemClickListener(new AdapterView.OnItemClickListener(){
				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					if (popupWindowBottom.isShowing()) {
						return ;
					}
					popupWindowBottom.dismiss();
					Intent i = getIntent();
					GotoCurrpage = MapBookMarklist.get(position).get(
							"pageNum").toString();
					// The caller's own intent is reused as the result, so it carries the incoming
					// extras plus GoPageNum; a non-numeric pageNum would throw here.
					i.putExtra("GoPageNum", Integer.valueOf(GotoCurrpage));
					setResult(1, i);
					finish();
				}
			});
		} else {
			TextView nodata = (TextView) ViewPDFbookmark
					.findViewById(R.id.tv_bookinfonodata);
			nodata.setVisibility(View.VISIBLE);
			nodata.setText("无书签数据");
			nodata = (TextView) ViewPDFbookmark
					.findViewById(R.id.tv_bookinfonodatado);
			nodata.setVisibility(View.VISIBLE);
			nodata.setText("点击阅读界面菜单'。。。'中'书签'添加");
		}
	}
	/**
	 * Same pattern as the bookmark page, keyed on the note's "seltextpos", which GetPDFInfoData
	 * stores as the first number of the selection position.
	 */
	private void CreateBookNoteView(){
		ViewPDFbooknote = mInflater.inflate(R.layout.bookinfolist, null);
		if (MapBookNotelist != null && MapBookNotelist.size() > 0) {
			YcanGridView gv_BookInfoList = (YcanGridView) ViewPDFbooknote
					.findViewById(R.id.gv_BookInfoList);
			mBookNoteAdapter = new BookNoteAdapter(
					ViewPDFbooknote.getContext(), MapBookNotelist,
					R.layout.showbooknote, new String[] { "time",
							"seltextpos","notetype", "seltext", "notes" }, new int[] {
							R.id.Tv_booknotetime, R.id.Tv_booknotepage,R.id.Tv_booknotetype,
							R.id.Tv_booknoteseltext,R.id.Tv_booknotes });
			gv_BookInfoList.setAdapter(mBookNoteAdapter);
			gv_BookInfoList.setSelector(new ColorDrawable(0));
			gv_BookInfoList
					.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
						public boolean onItemLongClick(AdapterView<?> parent,
								View view, int position, long id) {
							// Must match the note-delete string compared in listener.
							TvDelData.setText("删除该笔记");
							GotoCurrpage = MapBookNotelist.get(
									position).get("seltextpos").toString();
							strLongClickId = MapBookNotelist.get(
									position).get("id").toString();
							LongClickIndex = position;
							popupWindowBottom.showAtLocation(parent,
									Gravity.BOTTOM, 0, 0);
							return false;
						}
					});
			gv_BookInfoList.setOnItemClickListener(new AdapterView.OnItemClickListener(){
				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					if (popupWindowBottom.isShowing()) {
						return ;
					}
					popupWindowBottom.dismiss();
					Intent i = getIntent();
					GotoCurrpage = MapBookNotelist.get(position)
							.get("seltextpos").toString();
					i.putExtra("GoPageNum", Integer.valueOf(GotoCurrpage));
					setResult(1, i);
					finish();
				}
			});
		} else {
			TextView nodata = (TextView) ViewPDFbooknote
					.findViewById(R.id.tv_bookinfonodata);
			nodata.setVisibility(View.VISIBLE);
			nodata.setText("无笔记数据");
			nodata = (TextView) ViewPDFbooknote
					.findViewById(R.id.tv_bookinfonodatado);
			nodata.setVisibility(View.VISIBLE);
			nodata.setText("阅读时长按选择文字添加笔记");
		}
	}
	/**
	 * Reads the book id, name and outline from the launching intent, loads bookmarks in reverse
	 * storage order, and turns each stored note's XML into a flat map for the note adapter. A
	 * missing "outlineItems" extra leaves MapOutLinelist null, which CreateOutLineView treats as
	 * empty.
	 */
	public void GetPDFInfoData() {
		currentPage = getIntent().getIntExtra("currentPage", 0);
		strbookId = getIntent().getStringExtra("bookId");
		strbookname = getIntent().getStringExtra("bookname");
		MapOutLinelist = (ArrayList<Map<String, Object>>) getIntent()
				.getSerializableExtra("outlineItems");

		MapBookMarklist = bookMarkDao.find(strbookId);
		// Show bookmarks in reverse order of storage
		if(MapBookMarklist != null){
			// For example, stored bookmarks A, B, C (len 3) copy indices 2, 1, 0 and give C, B, A.
			List<Map<String, Object>> MapBookMarklist1 = new ArrayList<Map<String, Object>>();
			int len = MapBookMarklist.size();
			for(int i=0;i<len;i++){
				MapBookMarklist1.add(MapBookMarklist.get(len-1-i));
			}
			MapBookMarklist.clear();
			MapBookMarklist = MapBookMarklist1;
		}
		List<Map<String,Object>> ListMap = mBookNoteDao.findist(strbookId);
		if(ListMap != null && ListMap.size()>0){
			Map<String,Object> Map = new HashMap<String, Object>(); 
			for( int i=0;i<ListMap.size();i++){
				Map = ListMap.get(i);
				String Content = Map.get("context").toString();
				// ParseNoteXml holds only the last parsed row, so GetXmlData and every
				// GetAttributeValue below must follow this call for the same note.
				m_ParseNoteXml.ParseNoteXmlData(Content);
				String strXmlData = m_ParseNoteXml.GetXmlData();
				String strNotes = "";
				// Text between the <Notes> and </Notes> tags
				int pos = strXmlData.indexOf("<Notes>");
				if(pos !=-1){
					// Keeps the text from the opening tag to the end of the string, then drops 7
					// characters ("<Notes>") at the front and 8 ("</Notes>") at the back. For
					// example, "x<Notes>abc</Notes>" becomes "<Notes>abc</Notes>" and then "abc",
					// which relies on the closing tag ending the string.
					strNotes = strXmlData.substring(pos, strXmlData.length());
					strNotes = strNotes.substring(7, strNotes.length()-8);
				}
				Map<String,Object> MapData = new HashMap<String, Object>();
				MapData.put("id", Map.get("id").toString());
				MapData.put("noteid", m_ParseNoteXml.GetAttributeValue("NoteID"));
				MapData.put("seltext",m_ParseNoteXml.GetAttributeValue("SelText"));
				MapData.put("notes", strNotes);
				// Only the first comma-separated part is kept as the page, e.g. "120,135" gives
				// 120; a non-numeric first part throws NumberFormatException and ends loading.
				MapData.put("seltextpos", Integer.parseInt(m_ParseNoteXml.GetAttributeValue("SelTextPos").split(",")[0]));
				MapData.put("notetype", m_ParseNoteXml.GetAttributeValue("Type"));
				MapData.put("time", m_ParseNoteXml.GetAttributeValue("Time"));
				MapBookNotelist.add(MapData);
			}
		}
	}

	/**
	 * Outline taps send the entry's "index" value back as the page to open.
	 */
	private AdapterView.OnItemClickListener OutLineItemListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			String PageNum = MapOutLinelist.get(position).get("index")
					.toString();
			Intent i = getIntent();
			i.putExtra("GoPageNum", Integer.valueOf(PageNum));
			setResult(1, i);
			finish();
		}
	};

	/**
	 * Highlights the tab matching the visible page: red at 21 sp for the selected label, black at
	 * 19 sp for the other two.
	 */
	public class OnPageItemChangeListener implements
			ViewPager.OnPageChangeListener {
		@Override
		public void onPageSelected(int position) {
			if (0 == position) {
				TvOutLineItem.setTextColor(Color.rgb(255, 0, 0));
				TvOutLineItem.setTextSize(21.0f);
				TvBookMarksItem.setTextColor(Color.rgb(0, 0, 0));
				TvBookMarksItem.setTextSize(19.0f);
				TvNotesItem.setTextColor(Color.rgb(0, 0, 0));
				TvNotesItem.setTextSize(19.0f);
			} else if (1 == position) {
				TvOutLineItem.setTextColor(Color.rgb(0, 0, 0));
				TvOutLineItem.setTextSize(19.0f);
				TvBookMarksItem.setTextColor(Color.rgb(255, 0, 0));
				TvBookMarksItem.setTextSize(21.0f);
				TvNotesItem.setTextColor(Color.rgb(0, 0, 0));
				TvNotesItem.setTextSize(19.0f);
			} else if (2 == position) {
				TvOutLineItem.setTextColor(Color.rgb(0, 0, 0));
				TvOutLineItem.setTextSize(19.0f);
				TvBookMarksItem.setTextColor(Color.rgb(0, 0, 0));
				TvBookMarksItem.setTextSize(19.0f);
				TvNotesItem.setTextColor(Color.rgb(255, 0, 0));
				TvNotesItem.setTextSize(21.0f);
			}
			// Closing the popup on a page change keeps its go-to and delete actions from applying
			// to an item on a page no longer shown.
			if (null != popupWindowBottom && popupWindowBottom.isShowing()) {
				popupWindowBottom.dismiss();
			}
		}

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

		}

		@Override
		public void onPageScrollStateChanged(int state) {

		}
	}

	/**
	 * Lays out the three tab labels and wires them and the back arrow to listener.
	 */
	public void initTextViewLayout() {
		if (isPad == true) {
			RelativeLayout rly_bookinforeadinfoback = (RelativeLayout) findViewById(R.id.rly_bookinforeadinfoback);
			rly_bookinforeadinfoback.setPadding(0, 16, 0, 16);
			TextView tv_bookinforeadinfotitle = (TextView) findViewById(R.id.tv_bookinforeadinfotitle);
			tv_bookinforeadinfotitle.setTextSize(20.0f);
		}
		ImageView iv_bookinforeadinfoback = (ImageView) findViewById(R.id.iv_bookinforeadinfoback);
		iv_bookinforeadinfoback.setOnClickListener(listener);
		TvOutLineItem = (TextView) findViewById(R.id.TextOutLineItem);
		int padding1 = (int) (TvOutLineItem.getPaint().measureText(
				TvOutLineItem.getText().toString()));
		TvBookMarksItem = (TextView) findViewById(R.id.TextBookMarksItem);
		int padding2 = (int) (TvBookMarksItem.getPaint().measureText(
				TvBookMarksItem.getText().toString()));
		TvNotesItem = (TextView) findViewById(R.id.TextNotesItem);
		int padding3 = (int) (TvNotesItem.getPaint().measureText(
				TvNotesItem.getText().toString()));
		int paddingAll = padding1 + padding2 + padding3;
		// Spreads the labels evenly: the free width is split into four gaps and each label gets
		// one as left padding. For example, a 1080 px screen with three 100 px labels gives (1080
		// - 300) / 4 = 195 px each.
		int paddingbtn = (dm.widthPixels - paddingAll) / 4;

		TvOutLineItem.setPadding(paddingbtn, 0, 0, 0);
		TvBookMarksItem.setPadding(paddingbtn, 0, 0, 0);
		TvNotesItem.setPadding(paddingbtn, 0, 0, 0);
		// Outline starts highlighted because the pager opens at position 0.
		TvOutLineItem.setTextColor(Color.rgb(255, 0, 0));
		TvOutLineItem.setTextSize(21.0f);
		TvOutLineItem.setOnClickListener(listener);
		TvBookMarksItem.setOnClickListener(listener);
		TvNotesItem.setOnClickListener(listener);
	}

	/**
	 * Shared click handler for the back arrow, the three tab labels and both popup actions. Tab
	 * clicks do nothing until handler has assigned vPDFViewPager.
	 */
	private View.OnClickListener listener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {

			case R.id.iv_bookinforeadinfoback:
				Intent i = getIntent();
				// A GoPageNum of -1 tells the caller that no page was chosen.
				i.putExtra("GoPageNum", -1);
				setResult(1, i);
				finish();
				break;
			case R.id.TextOutLineItem:
				if (vPDFViewPager != null) vPDFViewPager.setCurrentItem(0);
				break;
			case R.id.TextBookMarksItem:
				if (vPDFViewPager != null) vPDFViewPager.setCurrentItem(1);
				break;
			case R.id.TextNotesItem:
				if (vPDFViewPager != null) vPDFViewPager.setCurrentItem(2);
				break;
			case R.id.bookviewinfoclicklongmenugotopage:
				popupWindowBottom.dismiss();
				Intent i1 = getIntent();
				i1.putExtra("GoPageNum", Integer.valueOf(GotoCurrpage));
				setResult(1, i1);
				finish();
				break;
			case R.id.bookviewinfoclicklongmenudelete:
				popupWindowBottom.dismiss();
				// The label text set by the last long press tells whether a bookmark or a note is
				// being deleted.
				if (TvDelData.getText().equals("删除该书签")) {
					bookMarkDao.delete(strLongClickId);
					// Removes by position and then refreshes the adapter, which shares this list,
					// so the row disappears without rebuilding the page.
					MapBookMarklist.remove(LongClickIndex);
					mBookMarkAdapter.notifyDataSetChanged();
					// Once the last bookmark is deleted, the same empty-state text
					// CreateBookMarkView shows is restored.
					if(MapBookMarklist.size() == 0){
						TextView tv_bookinfonodata = (TextView)ViewPDFbookmark.findViewById(R.id.tv_bookinfonodata);
						tv_bookinfonodata.setVisibility(View.VISIBLE);
						tv_bookinfonodata.setText("无书签数据");
						TextView tv_bookinfonodatado = (TextView)ViewPDFbookmark.findViewById(R.id.tv_bookinfonodatado);
						tv_bookinfonodatado.setVisibility(View.VISIBLE);
						tv_bookinfonodatado.setText("点击阅读界面菜单'。。。'中'书签'添加");
					}
				} else if (TvDelData.getText().equals("删除该笔记")) {
					 // Notes are reloaded from the database to find the server id: each row's XML
					 // is parsed until its NoteID matches the deleted note's id, ignoring case. If
					 // none matches, NoteId stays an empty string.
					 List<Map<String,Object>> List_Map = mBookNoteDao.findist(strbookId);
					 Map<String, Object> MapData = new HashMap<String, Object>();
					 String Context = "";
					 String NoteId = "";
					 String strNoteId = MapBookNotelist.get(LongClickIndex).get("noteid").toString();
					 // Find the server id of the note being deleted
					 for(int j=0;j<List_Map.size();j++){
						 MapData = List_Map.get(j);
						 Context = MapData.get("context").toString();
						 m_ParseNoteXml.ParseNoteXmlData(Context);
						 if(strNoteId.equalsIgnoreCase(m_ParseNoteXml.GetAttributeValue("NoteID"))){
							    NoteId = MapData.get("serverId").toString();
							    break;
						} 
					 }
					Map<String, Object> paramsUbt = new HashMap<String, Object>();
					paramsUbt.put("noteId", NoteId);
					paramsUbt.put("bookId", strbookId);
					// The server delete request is sent before the local row and list entry are
					// removed.
					BookReadViewShow.mbookreadhttpoperate
							.DeleteUserBookNote(paramsUbt);
					mBookNoteDao.delete(strLongClickId);
					MapBookNotelist.remove(LongClickIndex);
					mBookNoteAdapter.notifyDataSetChanged();
					if(MapBookNotelist.size() == 0){
						TextView tv_bookinfonodata = (TextView)ViewPDFbooknote.findViewById(R.id.tv_bookinfonodata);
						tv_bookinfonodata.setVisibility(View.VISIBLE);
						tv_bookinfonodata.setText("无笔记数据");
						TextView tv_bookinfonodatado = (TextView)ViewPDFbooknote.findViewById(R.id.tv_bookinfonodatado);
						tv_bookinfonodatado.setVisibility(View.VISIBLE);
						tv_bookinfonodatado.setText("阅读时长按选择文字添加笔记");
					}
				}
				break;
			default:
				break;
			}
		}
	};

	/**
	 * Builds the bottom popup with "go to page" and delete actions, both handled by listener, and
	 * sized to the full screen width.
	 */
	private void CreatePopClickLong() {
		View contentView = mInflater.inflate(R.layout.bookinfolongclickmenu,
				null);
		LinearLayout llyParagraphTranslate = (LinearLayout) contentView
				.findViewById(R.id.bookviewinfoclicklongmenugotopage);
		llyParagraphTranslate.setOnClickListener(listener);
		TvDelData = (TextView) contentView.findViewById(R.id.Tv_DelData);
		llyDelData = (LinearLayout) contentView
				.findViewById(R.id.bookviewinfoclicklongmenudelete);
		llyDelData.setOnClickListener(listener);
		popupWindowBottom = new PopupWindow(contentView,
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

		// Background, focus and outside-touchable settings let touches outside the popup reach the
		// interceptor as ACTION_OUTSIDE events.
		popupWindowBottom.setBackgroundDrawable(new BitmapDrawable());
		popupWindowBottom.setFocusable(true);
		popupWindowBottom.setOutsideTouchable(true);
		popupWindowBottom.setTouchInterceptor(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {
					if (null != popupWindowBottom
							&& popupWindowBottom.isShowing()) {
						popupWindowBottom.dismiss();
					}
					// The outside touch is consumed after dismissing, so it does not also act on
					// the list underneath.
					return true;
				}
				return false;
			}
		});
	};

	/**
	 * Created with the activity on the UI thread, so handleMessage can touch views that the worker
	 * thread cannot.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			String res = msg.getData().getString("result");
			if (res.equals("文件数据获取成功")) {
				mainAdapter = new BookReadInfoPagerAdapter(listViews);
				vPDFViewPager = (ViewPager) findViewById(R.id.vPDFViewInfoPager);
				// An offscreen limit of 2 keeps all three pages alive, so their adapters and
				// empty-state views stay attached while swiping.
				vPDFViewPager.setOffscreenPageLimit(2);
				vPDFViewPager.setAdapter(mainAdapter);
				vPDFViewPager.setCurrentItem(0);
				vPDFViewPager.setOnPageChangeListener(new OnPageItemChangeListener());
			}
		}
	};
	/**
	 * Back ends the activity with GoPageNum -1, the same result as the back arrow, meaning no page
	 * was selected.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			Intent i = getIntent();
			i.putExtra("GoPageNum", -1);
			setResult(1, i);
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}
}
