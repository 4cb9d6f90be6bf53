/*
 * Loads a whole book file into one string (bytes decoded as GBK, then passed with the coding
 * argument to AESEncryptUtil.decrypt), wraps it into screen pages by measuring text with a Paint,
 * and draws the page and a status bar onto a Canvas. Page boundaries are character offsets into
 * m_strBuf: pageDown lays out lines forward from m_bBufEnd, pageUp walks backward to find where a
 * page must start, and the navigation methods rotate the Prev/Cur/Next position pairs, each
 * holding [start, end). A background thread collects "§§" chapter markers and hands them to
 * BookReadViewShow through a Handler. Font size, colours and line spacing are read from and
 * written back to settings row "0" of TxtSettingsDao.
 */
package com.zalratec.bookreadtxt.bookslidview;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Message;

import com.pelviro.digitallibrary.data.dao.TxtSettingsDao;
import com.pelviro.digitallibrary.utils.AESEncryptUtil;
import com.pelviro.digitallibrary.utils.MessageUtil;
import com.zalratec.bookreadtxt.TextViewContent;
import com.zalratec.ycanbookreader.R;

import java.io.FileInputStream;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

public class TextReadCache {
	private String m_strBuf = "";		   //要读的内容
	private String m_strFilePath = "";	   //文件路径
	/**
	 * Length in chars of the decoded string, not in file bytes; it is the upper bound for every
	 * offset below.
	 */
	private int m_bBufLen = 0;			   //文件长度
	/**
	 * m_bBufBegin and m_bBufEnd bound the page in m_lines as [begin, end); pageDown moves
	 * m_bBufEnd forward as it consumes text.
	 */
	private int m_bBufBegin = 0;		   //每一页开始位置
	private int m_bBufEnd = 0;			   //每一页结束位置
	private float mVisibleHeight = 0;      //显示页高度
	private float mVisibleWidth = 0;	   //显示页宽度
	private String m_strCharsetName = "GBK";
	/**
	 * Recomputed by initPaint, setSpaceDistance and setTextSize so page layout follows the current
	 * font and spacing.
	 */
	private int mLineCount = 0;		       //每屏的行数
	private Paint DrawTextPaint = new Paint();
	private Paint DrawNotePaint = new Paint();
	private int marginWidth = 0;           //左右边距
	private int marginHeight = 0;          //上下边距
	private int m_fontSize = 0;            //字体大小
	private int m_initfontSize = 0;        //初始字体大小
	private int m_textColor = 0;           //字体颜色
	private int m_backColor = 0;           //背景颜色
	/**
	 * Default font size is fontrate * screen height / 1000 in integer math, e.g. 28 * 1920 / 1000
	 * = 53 on a 1920-pixel-tall screen.
	 */
	private int fontrate = 28;             //屏幕与字体大小比率
	private int textInfoFontSize = 0;      //文字中的信息（页码，章节，电池,时间大小）
	private int m_spaceDistance = 0;       //行间距
	private int mScreenwidth = 0;          //屏幕宽度
	private int mScreenheight = 0;         //屏幕高度
	private boolean m_isfirstPage = false;
	private boolean m_islastPage = false;
	private Vector<String> m_lines = new Vector<String>();
	private Context mcontext = null;
	private String mstrFileName = "";	   //文件名称
	private String strChapterName = "";    //章节名称
	private String strTitleName = "";	   //书名
	private Bitmap[] batterybmps = null;
	private int batterylevel = -1;
	private int batteryW = 0;
	private int batteryH = 0;
	private List<TextViewContent> mTextViewContentTmp = null;//临时每一页的每一个字符的渲染属性
	/**
	 * Per-character hit boxes of every drawn page, keyed by the page start offset written as a
	 * decimal string.
	 */
	private Map<String, List<TextViewContent>> mTextViewContentList = null;
	private List<Map<String,Object>> TextOutLineDataItem = null;
	private boolean bIsSearchOk = false;     //文案搜索是否成功标志
	private boolean bSearchMode = false;     //文案搜索标志
	private String mStrWord = "";            //查询字串
	/**
	 * Each pair holds a page's [start, end) offsets into m_strBuf.
	 */
	private int PrevPagePos[] = new int[2];
	private int CurPagePos[] = new int[2];
	private int NextPagePos[] = new int[2];
	/**
	 * Set by OpenFile so the following nextPage lays out after the opened page instead of rotating
	 * the position pairs first.
	 */
	public boolean bInitOpen = false;
	private TxtSettingsDao mTxtSettingsDao = null;
	private Map<String, Object> textSetInfo = null;
	protected List<Map<String,Object>> mTextChapterDatalist = null;//章节分页索引
	/**
	 * Absolute offset of the chapter slice last returned by GetStrContent; Paging subtracts it to
	 * turn a book offset into a slice index.
	 */
	private int ContentOffset = 0;
	private List<PagingClass> mListPagingClass = null;//分页
	/**
	 * Set on the main thread once the chapter list is delivered; DrawTextInfo looks up chapter
	 * titles only after that.
	 */
	protected boolean bChapterData = false;
	private BookReadViewShow m_mainAtcivity = null;
	/**
	 * 字符分页构造函数
	 */
	public TextReadCache(Context context,BookReadViewShow mainAtcivity,
			String m_streadfile,
			String coding,
			int dwidth,int dheight,
			String strFileName,
			TxtSettingsDao textsetdao){
		if(mTxtSettingsDao == null){
			mTxtSettingsDao = new TxtSettingsDao(context);
		}else{
			mTxtSettingsDao = textsetdao;
		}
		m_mainAtcivity = mainAtcivity;
		// The reader preferences live in row "0"; if it is missing a row of mostly empty fields is
		// added and read back, so initPaint finds each key present and fills in defaults.
		textSetInfo = mTxtSettingsDao.getSettings("0");
		if(textSetInfo == null){
			mTxtSettingsDao.add("", "", "", "", "", "", "1", "0", "");
			textSetInfo = mTxtSettingsDao.getSettings("0");
		}
		m_strFilePath = m_streadfile;
		try{
			// The whole file is read at once, sized by available(); on any exception the trace is
			// printed and m_strBuf keeps what was last assigned, "" if the read failed, which
			// makes m_bBufLen 0.
			FileInputStream inputStream = new FileInputStream(m_strFilePath);
			byte[] bdata = new byte[inputStream.available()];
			inputStream.read(bdata);
			m_strBuf = new String(bdata,m_strCharsetName);
			m_strBuf = AESEncryptUtil.decrypt(m_strBuf, coding);
			inputStream.close();
		}catch(Exception ex){
			ex.printStackTrace();
		}
		m_bBufLen = m_strBuf.length();
		mScreenwidth = dwidth;
		mScreenheight = dheight;
		mstrFileName = strFileName;
		mcontext = context;
		// Seven battery images, picked by charge band in DrawTextInfo; the first image's size is
		// used to place whichever one is drawn.
		batterybmps = new Bitmap[7];
		int[] resid = {R.drawable.batteryone,R.drawable.batterytwo,R.drawable.batterythree,
				R.drawable.batteryfour,R.drawable.batteryfive,R.drawable.batterysix,
				R.drawable.batteryseven
		};
		for(int i=0;i<resid.length;i++){
			batterybmps[i] = BitmapFactory.decodeResource(mcontext.getResources(), resid[i]);
		}
		batteryW = batterybmps[0].getWidth();//电量
		batteryH = batterybmps[0].getHeight();
		// initPaint needs the screen size and textSetInfo set above, since margins, font size and
		// mLineCount derive from them.
		initPaint();
		// Chapter scanning runs off the main thread; mTextChapterDatalist reaches the view only
		// through the handler message.
		new Thread(GetPaging).start();//分章节字符串
		if(TextOutLineDataItem == null){
			TextOutLineDataItem = new ArrayList<Map<String,Object>>();
		}
	}
	
	/*获取章节名称与地址*/
	private void GetChapter(){
		// Records each "§§" marker's offset and the text from the marker up to the next newline.
		// num2 is the marker length, 3 when a third § follows, else 2, so the next search starts
		// past it: in "§§§Book\n§§Ch1\n" the first hit is 0 with num2 3, the next search from 3
		// finds 8 with num2 2. A marker with no later newline makes substring throw, which ends
		// the scan through GetPaging's catch without the success message.
		int num = 0;
		int num2 = 0;
		if(mTextChapterDatalist == null){
			mTextChapterDatalist = new ArrayList<Map<String,Object>>();
		}
		while(true){
			num = m_strBuf.indexOf("§§",num + num2);
			if(num == -1) return;
			num2 = m_strBuf.charAt(num + 2);
			num2 = num2 == '§' ? 3 : 2;
			int j = m_strBuf.indexOf("\n", num);
			String str = m_strBuf.substring(num,j);
			Map<String,Object> listitem = new HashMap<String,Object>();
			listitem.put("index", num);
			listitem.put("outlinetitle", str);
			mTextChapterDatalist.add(listitem);
		}
	}
	
   /**
    * Finds the chapter whose range [index, next index) holds bufbegin, the last range ending at
    * length - 1, and returns ":" plus its title with every § removed, or "" before the first
    * chapter. With chapters at 0 and 500 in a 1000-char text, offset 620 gives ":Ch1"; the leading
    * ":" makes DrawTextInfo set an empty book name and this chapter name.
    */
   private String getGetTitle(int bufbegin){

	   int istrbuf = 0;
	   for(int i = 0;i < mTextChapterDatalist.size();){

		   istrbuf = Integer.parseInt(mTextChapterDatalist.get(i).get("index").toString());
		   i = i + 1;
		   int num = i < mTextChapterDatalist.size() ?
				   Integer.parseInt(mTextChapterDatalist.get(i).get("index").toString()) : m_strBuf.length() - 1;
         if(bufbegin >= istrbuf && bufbegin < num){
        	   return ":" + mTextChapterDatalist.get(i - 1).get("outlinetitle").toString().replaceAll("§", "");
         }
	   }
	   return "";
   }
	
	private void initPaint(){
		// Margins are 1/18 of width and 1/20 of height: 1080x1920 gives 60 and 96, leaving a
		// 960x1728 text area.
		marginWidth = mScreenwidth / 18;           //左右与边缘的距离
		marginHeight = mScreenheight / 20;         //上下与边缘的距离
		mVisibleWidth = mScreenwidth - marginWidth * 2;
		mVisibleHeight = mScreenheight - marginHeight*2;
		//第一次font未赋值
		if(textSetInfo.get("fontSize").toString().equals("")){
			// First run: the default size is stored so later sessions read it back instead of
			// recomputing.
			m_fontSize = fontrate * mScreenheight / 1000;
			Map<String, String> tmppost=new HashMap<String,String>();
			tmppost.put("fontSize", String.valueOf(m_fontSize));
			mTxtSettingsDao.update(tmppost, "0");
		}else{
			m_fontSize = Integer.parseInt(textSetInfo.get("fontSize").toString());
		}
		//第一次颜色未赋值
		DrawTextPaint.setTextSize(m_fontSize);
		if(textSetInfo.get("background").toString().equals("")){
			m_backColor = -921103;
			Map<String, String> tmppost=new HashMap<String,String>();
			tmppost.put("background", String.valueOf(m_backColor));
			mTxtSettingsDao.update(tmppost, "0");
		}else{
			m_backColor = Integer.parseInt(textSetInfo.get("background").toString());
		}
		//第一次行间距未赋值
		if(textSetInfo.get("style").toString().equals("")){
			m_spaceDistance = 50;
			Map<String, String> tmppost=new HashMap<String,String>();
			tmppost.put("style", String.valueOf(m_spaceDistance));
			mTxtSettingsDao.update(tmppost, "0");
		}else{
			m_spaceDistance = Integer.parseInt(textSetInfo.get("style").toString());
		}
		// m_initfontSize is the lower bound setTextSize allows; the upper bound is 15 above it.
		m_initfontSize = fontrate * mScreenheight / 1000;
		textInfoFontSize = fontrate * mScreenheight / 1000 -6;
		// y starts at marginHeight and gains font size plus spacing per line; e.g. (1728 - 53) /
		// (53 + 50) = 16.26, so 16 lines per page.
		mLineCount = (int)((mVisibleHeight-m_fontSize) / (m_fontSize+m_spaceDistance));  //每页可以显示的行数
		DrawTextPaint.setAntiAlias(true);
		if(textSetInfo.get("color").toString().equals("")){
			m_textColor = -12237499;
			Map<String, String> tmppost=new HashMap<String,String>();
			tmppost.put("color", String.valueOf(m_textColor));
			mTxtSettingsDao.update(tmppost, "0");
		}else{
			m_textColor = Integer.parseInt(textSetInfo.get("color").toString());
		}
		DrawTextPaint.setColor(m_textColor);
		DrawNotePaint.setColor(0xAAFF7F50);
	}
	
	/**
	 * 初始化第一页
	 */
	public void InitFirstPagePos(){
		// Shifts the pairs one page back: current becomes next, previous becomes current, and
		// previous resets to 0..0.
		NextPagePos[0] = CurPagePos[0];
		NextPagePos[1] = CurPagePos[1];
		CurPagePos[0] = PrevPagePos[0];
		CurPagePos[1] = PrevPagePos[1];
		PrevPagePos[0] = 0;
		PrevPagePos[1] = 0;
	}
	/**
	 * 初始化最后一页
	 */
	public void InitLastPagePos(){
		// Shifts the pairs one page forward: current becomes previous, next becomes current, and
		// next resets to 0..0.
		PrevPagePos[0] = CurPagePos[0];
		PrevPagePos[1] = CurPagePos[1];
		CurPagePos[0] = NextPagePos[0];
		CurPagePos[1] = NextPagePos[1];
		NextPagePos[0] = 0;
		NextPagePos[1] = 0;
	}
	/**
	 * 打开文件
	 */
	public void OpenFile(){		
		// pageDown continues from whatever m_bBufEnd holds, so the caller sets it, and
		// PrevPagePos[1], to the wanted start first; the opened page is then recorded as
		// [PrevPagePos[1], m_bBufEnd).
		m_lines = pageDown(false);
		CurPagePos[1] = m_bBufEnd;
		CurPagePos[0] = PrevPagePos[1];
		m_bBufBegin = CurPagePos[0];
		bInitOpen = true;
	}
	
	/**
	 * 读取下一页
	 * @return
	 */
	public boolean nextPage(){
		// The page after CurPagePos starts at its end, so reaching the text length means there is
		// nothing further to show.
		if(m_bBufEnd >= m_bBufLen){
			m_islastPage = true;
			return false;
		}
		m_islastPage = false;
		m_lines.clear();
		// Right after OpenFile, CurPagePos already holds the opened page, so the rotation is
		// skipped once.
		if(bInitOpen == false){
			PrevPagePos[0] = CurPagePos[0];
			PrevPagePos[1] = CurPagePos[1];
			CurPagePos[0] = NextPagePos[0];
			CurPagePos[1] = NextPagePos[1];
		}
		bInitOpen = false;
		// The new page starts where CurPagePos ends; its layout lands in m_lines and its range in
		// NextPagePos, one step ahead of CurPagePos.
		m_bBufEnd = CurPagePos[1];
		m_bBufBegin = m_bBufEnd;
		m_lines = pageDown(false);
		NextPagePos[0] = m_bBufBegin;
		NextPagePos[1] = m_bBufEnd;
		return true;
	}
	
	/**
	 * 读取上一页
	 * @return
	 */
	protected boolean prePage(){	
		// Going back uses the start of PrevPagePos; a start of 0 or less means no earlier page,
		// and no state except the flag changes.
		m_bBufBegin = PrevPagePos[0];
		if(m_bBufBegin <= 0 ){
			m_bBufBegin = 0;
			m_isfirstPage = true;
			return false;
		}
		m_isfirstPage = false;
		m_lines.clear();
		NextPagePos[0] = CurPagePos[0];
		NextPagePos[1] = CurPagePos[1];
		CurPagePos[0] = PrevPagePos[0];
		CurPagePos[1] = PrevPagePos[1];	
		// pageUp finds where the page before PrevPagePos[0] starts and sets m_bBufEnd to it, so
		// pageDown lays out exactly that page, which is stored back into PrevPagePos.
		pageUp();
		m_lines = pageDown(false);
		PrevPagePos[0] = m_bBufBegin;
		PrevPagePos[1] = m_bBufEnd;
		return true;
	}
	
	/**
	 * 向前
	 * @return
	 */
	public boolean nextPagerefresh(){	
		// Re-lays the page that follows CurPagePos without rotating any pair, and stores it as
		// NextPagePos.
		m_bBufEnd = CurPagePos[1];
		m_bBufBegin = m_bBufEnd;
		if(m_bBufBegin >= m_bBufLen) {
			m_islastPage = true;
			return false;
		}
		m_islastPage = false;
		m_lines.clear();
		m_lines = pageDown(false);	
		NextPagePos[0] = m_bBufBegin;
		NextPagePos[1] = m_bBufEnd;
		return true;
	}
	
/***
 * 向后
 * @return
 */
	protected boolean prePagerefresh(){		
		// Re-lays the page that ends at CurPagePos[0] without rotating, and stores it as
		// PrevPagePos.
		m_bBufBegin = CurPagePos[0];
		if(m_bBufBegin <= 0){
			m_bBufBegin = 0;
			m_isfirstPage = true;
			return false;
		}
		m_isfirstPage = false;
		m_lines.clear();	
		pageUp();
		m_lines = pageDown(false);
		PrevPagePos[0] = m_bBufBegin;
		PrevPagePos[1] = m_bBufEnd;
		return true;
	}
	
	public void curPagerefresh() {		
		// Re-lays the current page from its own start, e.g. after a font or spacing change, and
		// updates its end in CurPagePos.
		m_bBufEnd = CurPagePos[0];
		m_bBufBegin = m_bBufEnd;
		if(m_bBufBegin >= m_bBufLen){
			m_islastPage = true;
			return;
		}else{
			m_islastPage = false;
		}
		m_lines.clear();	
		m_lines = pageDown(false);
		CurPagePos[0] = m_bBufBegin;
		CurPagePos[1] = m_bBufEnd;
	}
	
	/**
	 * Walks backward one paragraph at a time, wrapping each with breakText and prepending its
	 * lines, until at least mLineCount lines are held or offset 0 is reached; then drops lines
	 * from the top so the page ends at the original m_bBufBegin.
	 */
	protected void pageUp(){
		String strParagraph = "";	  //每个字符串
		Vector<String> lines = new Vector<String>();
		if(m_bBufBegin < 0)
			m_bBufBegin = 0;
		while(lines.size() < mLineCount && m_bBufBegin > 0){
			Vector<String> paragraphlines = new Vector<String>();
			int nNoBegin;
			//向前查找上一段的起始位置
			for(nNoBegin = m_bBufBegin - 1; nNoBegin > 0; nNoBegin--){
				if(m_strBuf.substring(nNoBegin, nNoBegin+1).equals("\n") && nNoBegin != (m_bBufBegin - 1)){
					nNoBegin++;
					break;
				}
			}
			strParagraph = m_strBuf.substring(nNoBegin,m_bBufBegin);
			// The offset moves by the raw length, newline chars included, before they are
			// stripped, so it stays an index into m_strBuf.
			m_bBufBegin -= strParagraph.length();
			strParagraph = strParagraph.replaceAll("\r\n","");
			strParagraph = strParagraph.replaceAll("\n", "");	
			// A blank line still takes one line on the page.
			if(strParagraph.length() == 0){
				paragraphlines.add(strParagraph);
			}
			while(strParagraph.length() > 0){	
				//返回所能显示的字符的个数
				int nSize = DrawTextPaint.breakText(strParagraph, true, mVisibleWidth, null);
				paragraphlines.add(strParagraph.substring(0,nSize));
				strParagraph = strParagraph.substring(nSize);
			}
			lines.addAll(0,paragraphlines);
		}
		while(lines.size() > mLineCount){
			// Each dropped top line moves the start forward by that line's text length.
			m_bBufBegin += lines.get(0).toString().length();
			lines.remove(0);
		}
		m_bBufEnd = m_bBufBegin;
		return;
	}
	
	/**
	 * A paragraph is the text up to and including the next '\n', or to the end; each is wrapped to
	 * the visible width until mLineCount lines are held. If a paragraph is cut, m_bBufEnd steps
	 * back over its unread part: a 100-char paragraph plus "\n" from 0 with 3 lines of 30 free
	 * moves m_bBufEnd to 101, then back by 10 + 1 to 90.
	 */
	protected Vector<String> pageDown(boolean bPrevNext){
		String strParagraph = "";  //每个字符串
		Vector<String> lines = new Vector<String>();
		String strReturn = "";
		if(bPrevNext)
			m_bBufEnd = m_bBufBegin;//如果标志为true,则从记住的m_bBufBegin开始读取
		while(lines.size() < mLineCount && m_bBufEnd < m_bBufLen){
			int nBegin = m_strBuf.indexOf("\n",m_bBufEnd);
			// Without a later newline, m_bBufLen - 1 makes the substring run to the end of the
			// text.
			if(nBegin == -1) nBegin = m_bBufLen - 1;
			//读取文章一段的内容
			strParagraph = m_strBuf.substring(m_bBufEnd,nBegin+1);
			// A paragraph with a marker sets the book or chapter name shown in the status bar,
			// taking everything after the first three or two chars.
			if(strParagraph.indexOf("§§§") >= 0){				
				strTitleName = strParagraph.substring(3, strParagraph.length());
			}else if(strParagraph.indexOf("§§") >= 0){
				strChapterName = strParagraph.substring(2, strParagraph.length());
			}
			// Each § becomes one space, so the length is unchanged and the offset arithmetic below
			// stays exact.
			strParagraph = strParagraph.replace("§", " ");
			m_bBufEnd += strParagraph.length();//记录当前的每段末位置
			if(strParagraph.indexOf("\r\n") != -1){
				strReturn = "\r\n";
				strParagraph = strParagraph.replaceAll("\r\n","");
			}else if(strParagraph.indexOf("\n") != -1){
				strReturn = "\n";
				strParagraph = strParagraph.replaceAll("\n","");
			}else{
				strReturn = "";
			}
			if(strParagraph.length() == 0){//读取到文章无字符就将""写入paragraphlines
				lines.add(strParagraph + strReturn);
			}
			while(strParagraph.length() > 0){
				//返回所能显示的字符的个数
				int nSize = DrawTextPaint.breakText(strParagraph, true, mVisibleWidth, null);
				// Only the last piece of a paragraph gets the line break back, so the chars of a
				// page's lines add up to the chars it consumed.
				if(strParagraph.length() == nSize)
					lines.add(strParagraph.substring(0,nSize) + strReturn);
				else
					lines.add(strParagraph.substring(0,nSize));
				//将从strParagraph读取的字符串去除该字符串
				strParagraph = strParagraph.substring(nSize);		
				if(lines.size() >= mLineCount){
					break;
				}			
			}	
			if(strParagraph.length() != 0){//读取没有读取完的字符串数
			    m_bBufEnd -= (strParagraph + strReturn).length();
			}
		}
		return lines;
	}
	
	public void DrawText(Canvas canvas){
		mTextViewContentTmp = new ArrayList<TextViewContent>();
		int ibegin = 0;
		canvas.drawColor(m_backColor);
		float[] textwidth = new float[1];//单个字符的宽度
		int nCount = 0;
		Vector<Integer> iSearchBegin = new Vector<Integer>();
		int iSearchBackword = 0;
		int num = 0;
		// The index is incremented before it is stored, so the first char of a page beginning at
		// 200 is tagged "201".
		int iTextIndex = m_bBufBegin;//字符在全文中的位置
		// A page with no laid-out lines is laid out on demand from m_bBufEnd.
		if(m_lines.size() == 0){
			m_lines = pageDown(false);
		}
		if(m_lines.size() > 0){
			int y = marginHeight;
			for(String strLine : m_lines){
				// The baseline moves before drawing, so the first line sits at marginHeight plus
				// font size plus spacing.
				y += m_fontSize+m_spaceDistance;
				canvas.drawText(strLine, marginWidth, y, DrawTextPaint);  //将lines中的第i个字符串写在线性布局的moffsetX，y处
				// Match offsets are page-relative: ibegin counts the chars of earlier lines. The
				// search resumes after each match, so in "abab" for "ab" it records 0 and then 2.
				if(bSearchMode){
					//记录查询字串在本页中的位置
					nCount = mStrWord.length();
					String strLineTmp = strLine;
					int iSearchFind = strLineTmp.indexOf(mStrWord);
					iSearchBackword = 0;
					while(iSearchFind != -1){
						iSearchBegin.add(iSearchFind + ibegin + iSearchBackword);
						strLineTmp = strLineTmp.substring(iSearchFind + nCount - 1 + 1, strLineTmp.length());//查询后面的字符串
						iSearchBackword = strLine.length() - strLineTmp.length();
						iSearchFind = strLineTmp.indexOf(mStrWord);
					}					
				}
				ibegin += strLine.length();
				Rect bounds = new Rect();
				DrawTextPaint.getTextBounds(strLine, 0, strLine.length(), bounds);
				int txtHeight = bounds.height();
				// Each char's hit box shares the line's height, taken from its text bounds, and
				// ends at this baseline.
				int baseline = bounds.bottom + y;
				float txtWidth = 0;
				// The trailing "\n" or "\r\n" kept by pageDown also gets a box, keeping the box
				// index in step with ibegin and the search offsets.
				for(int i = 0; i < strLine.length(); i++){
					String strtmp = strLine.substring(i, i+1);
					DrawTextPaint.getTextWidths(strtmp, textwidth);
					Rect mrect = new Rect();
					mrect.left = (int)(marginWidth + txtWidth);
					mrect.right = (int)(mrect.left + textwidth[0]);
					mrect.top = baseline - txtHeight;
					mrect.bottom = baseline;
					TextViewContent tmpcontent = new TextViewContent();
					tmpcontent.SetRect(mrect);
					tmpcontent.SetStrText(strtmp);
					iTextIndex++;
					tmpcontent.SetTextIndex(String.valueOf(iTextIndex));
					mTextViewContentTmp.add(tmpcontent);					
					txtWidth += textwidth[0];
				}
			}
		}
		if(mTextViewContentList == null){
			mTextViewContentList = new HashMap<String, List<TextViewContent>>();
		}
		// Stored under the page start so GetCurPageTextArry can fetch it by the same offset.
		mTextViewContentList.put(String.valueOf(m_bBufBegin), mTextViewContentTmp);
		if(bSearchMode){
			Paint mPaint = new Paint();
			mPaint.setARGB(100, 0x8b, 0x45, 0x13);
			for(int i = 0; i < iSearchBegin.size();i++){
				num = Integer.parseInt(iSearchBegin.get(i).toString());
				// The highlight spans from the first matched char's left edge to the last one's
				// right edge, using the first char's top and bottom.
				Rect mrectleft = mTextViewContentTmp.get(num).GetRect();
				Rect mrectright = mTextViewContentTmp.get(num + nCount - 1).GetRect();
				canvas.drawRect(mrectleft.left, mrectleft.top,
						mrectright.right, mrectleft.bottom, mPaint);
			}		
		}
		// The status bar is drawn after the text and highlights.
		DrawTextInfo(canvas);
	}
	/**
	 * Runs GetChapter on the thread started in the constructor; on an exception the trace is
	 * printed and no message is sent, so the chapter data stays unused.
	 */
	private Runnable GetPaging = new Runnable() {		
		@Override
		public void run() {
			try {
				GetChapter();
				MessageUtil.sendMsg(handler, "result", "章节信息获取成功");
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};
	
	/**
	 * A Handler made with no Looper argument binds to the Looper of the thread constructing this
	 * object, so the view and seekbar calls below run there.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			String rest = msg.getData().get("result").toString();
			if(rest.equals("章节信息获取成功")){
				// The seekbar gets one step per chapter, maximum chapters minus one; with no
				// chapters the maximum is set to -1.
				m_mainAtcivity.SetBookOutLineData(mTextChapterDatalist);
				bChapterData = true;
				m_mainAtcivity.seekbar.setEnabled(true);
		        int max = mTextChapterDatalist.size();		     
		        m_mainAtcivity.seekbar.setMax(max - 1);
			}
		}
	};

	/**
	 * 显示进度，系统时间，章节名称
	 */
	private void DrawTextInfo(Canvas canvas) {
		Paint mPaint = new Paint();
		mPaint.setTextSize(textInfoFontSize);
		mPaint.setColor(0xFF888888);
		mPaint.setAntiAlias(true);
		int h1 = mScreenheight - marginHeight / 2;// 距离底部高度

		DecimalFormat df = new DecimalFormat("#0.0");// 阅读进度
		// Progress is the page start over the text length, e.g. 2500 / 10000 shows "25.0%".
		double RateReadnum = m_bBufBegin * 1.0 / m_bBufLen;
		String mbufRate = df.format((float) RateReadnum * 100.0F) + "%";
		Rect mbounds = new Rect();
		mPaint.getTextBounds(mbufRate, 0, mbufRate.length(), mbounds);
		int txtHeight = mbounds.height();
		int len = mbufRate.length();
		float txtWidth = 0;
		float[] mWidth = new float[len];
		mPaint.getTextWidths(mbufRate, mWidth);
		int n = 0;
		// Each glyph width is rounded up and summed, so the percentage is right-aligned one margin
		// in from the screen edge.
		for (int i = 0; i < len; i++) {
			txtWidth = Math.round(Math.ceil(mWidth[i]));
			n += txtWidth;
		}
        canvas.drawText(mbufRate, mScreenwidth - n - marginWidth, h1, mPaint);
		// Registering a null receiver for the sticky ACTION_BATTERY_CHANGED broadcast returns its
		// last intent without keeping a registration.
		Intent batteryIntent = mcontext.getApplicationContext().registerReceiver(
				null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
  		int rawlevel = batteryIntent.getIntExtra("level", 0);
  		int scale = batteryIntent.getIntExtra("scale", 0);
  		// Invalid readings keep the previous level; the initial -1 matches no band, so no icon is
  		// drawn.
  		if (rawlevel >= 0 && scale > 0) {
  			batterylevel = rawlevel * 100 / scale;
  		}
  		// The level picks one of seven bands, e.g. 45 falls in 44..57 and draws batterybmps[3];
  		// each icon is centred on the status line.
  		if (batterylevel >= 0 && batterylevel <=15) {
  			canvas.drawBitmap(batterybmps[0], marginWidth, mScreenheight - txtHeight/2 - marginHeight/2 - batteryH/2, mPaint);
  		}else if(batterylevel >15 && batterylevel <=28){
  			canvas.drawBitmap(batterybmps[1], marginWidth, mScreenheight - txtHeight/2 - marginHeight/2 - batteryH/2, mPaint);
  		}else if(batterylevel >28 && batterylevel <=43){
  			canvas.drawBitmap(batterybmps[2], marginWidth, mScreenheight - txtHeight/2 - marginHeight/2 - batteryH/2, mPaint);
  		}else if(batterylevel >43 && batterylevel <=57){
  			canvas.drawBitmap(batterybmps[3], marginWidth, mScreenheight - txtHeight/2 - marginHeight/2 - batteryH/2, mPaint);
  		}else if(batterylevel >57 && batterylevel <=71){
  			canvas.drawBitmap(batterybmps[4], marginWidth, mScreenheight - txtHeight/2 - marginHeight/2 - batteryH/2, mPaint);
  		}else if(batterylevel >71 && batterylevel <=95){
  			canvas.drawBitmap(batterybmps[5], marginWidth, mScreenheight - txtHeight/2 - marginHeight/2 - batteryH/2, mPaint);
  		}else if(batterylevel >95 && batterylevel <=100){
  			canvas.drawBitmap(batterybmps[6], marginWidth, mScreenheight - txtHeight/2 - marginHeight/2 - batteryH/2, mPaint);
  		}
		String systemtime = new SimpleDateFormat("HH:mm").format(new Date());
		// The time sits right of the battery icon with an 8-pixel gap.
		canvas.drawText(systemtime, marginWidth + batteryW + 8, mScreenheight - marginHeight/2, mPaint);
		// Once chapter data exists the lookup result decides the names: ":" plus a chapter gives
		// an empty book name and that chapter; "" leaves the names pageDown set.
		if (bChapterData) {
			String strTitle = getGetTitle(m_bBufBegin);
			// 查询书籍章节，书名与章节名用:分开
			int ipos = strTitle.indexOf(":");
			if (ipos != -1) {
				strTitleName = strTitle.substring(0, ipos);
				strChapterName = strTitle.substring(ipos + 1,
						strTitle.length());
			}
		}
		// Book name first, then chapter, then file name; longer than 10 chars it is cut to 10 plus
		// "...".
		String chaptername = "";
		if (!strTitleName.equals("")) {
			chaptername = strTitleName;
		} else {
			if (!strChapterName.equals("")) {
				chaptername = strChapterName;
			} else {
				chaptername = mstrFileName;
			}
		}
		if (chaptername.length() > 10) {
			chaptername = chaptername.substring(0, 10) + "...";
		}
		canvas.drawText(chaptername, marginWidth, txtHeight + marginHeight/2, mPaint);
	}
	
	public void SetTextColor(int color){
		m_textColor = color;
		DrawTextPaint.setColor(m_textColor);
		// The colour is stored only when the loaded settings row has a color field.
		if(textSetInfo != null && textSetInfo.get("color")!= null){
			Map<String, String> tmppost=new HashMap<String,String>();
			tmppost.put("color", String.valueOf(m_textColor));
			mTxtSettingsDao.update(tmppost, "0");
		}
	}

	public void SetBackGroundColor(int color){
		m_backColor = color;
		if(textSetInfo != null && textSetInfo.get("background")!= null){
			Map<String, String> tmppost=new HashMap<String,String>();
			tmppost.put("background", String.valueOf(m_backColor));
			mTxtSettingsDao.update(tmppost, "0");
		}
	}
	/*
	 * 函数功能:设置行间距 参数:true:表示行距增加标志,false:表示行距减少标志 返回值:false:表示已经达到最小行距,true:表示可以进行行间距设置
	 */
	public boolean setSpaceDistance(boolean bChoose){
		// Spacing moves in steps of 10 between 10 and 60: from 50 one increase gives 60 and the
		// next returns false. m_lines is not re-laid here; the current lines keep their old layout
		// until a page method runs.
		if (bChoose == true && m_spaceDistance < 60) {
			m_spaceDistance += 10;
		} else if (bChoose == false && m_spaceDistance > 10) {
			m_spaceDistance -= 10;
		} else {
			return false;
		}
		//重新计算每页可以显示的行数 
		mLineCount = (int) ((mVisibleHeight - m_fontSize) / (m_fontSize + m_spaceDistance));  
		if(textSetInfo != null && textSetInfo.get("style")!= null){
			Map<String, String> tmppost=new HashMap<String,String>();
			tmppost.put("style", String.valueOf(m_spaceDistance));
			mTxtSettingsDao.update(tmppost, "0");
		}
		return true;
	}
	
	/**
	 * Size moves in steps of 5 within [m_initfontSize, m_initfontSize + 15] and returns -1 at a
	 * bound, else 0. With a base of 53, a stored size of 80 increased gives 85, clamped to 68; at
	 * 68 the next increase returns -1.
	 */
	public int setTextSize(boolean bChoose) {
		if (bChoose == true) {
			if (m_fontSize == m_initfontSize + 15) {
				return -1;
			}
			m_fontSize += 5;
			if (m_fontSize > m_initfontSize + 15) {
				m_fontSize = m_initfontSize + 15;
			}
		} else {
			if (m_fontSize == m_initfontSize) {
				return -1;
			}
			m_fontSize -= 5;
			if (m_fontSize < m_initfontSize) {
				m_fontSize = m_initfontSize;
			}
		}
		DrawTextPaint.setTextSize(m_fontSize);
		//重新计算每页可以显示的行数
		mLineCount = (int) ((mVisibleHeight - m_fontSize) / (m_fontSize + m_spaceDistance));  
		if(textSetInfo != null && textSetInfo.get("fontSize")!= null){
			Map<String, String> tmppost=new HashMap<String,String>();
			tmppost.put("fontSize", String.valueOf(m_fontSize));
			mTxtSettingsDao.update(tmppost, "0");
		}
		return 0;
	}
	/**
	 * 取得前一页的开始位置
	 * 
	 * @return 前一页的开始位置
	 */
	protected int GetPrevPageFirstWordPos(){
		return PrevPagePos[0];
	}
	/**
	 * 取得前一页的结束位置
	 * 
	 * @return 前一页的结束位置
	 */
	protected int GetPrevPageLastWordPos(){
		return PrevPagePos[1];
	}
	/**
	 * 取得当前页的开始位置
	 * 
	 * @return 当前页的开始位置
	 */
	protected int GetCurPageFirstWordPos(){
		return CurPagePos[0];
	}
	/**
	 * 取得当前页的结束位置
	 */
	protected int GetCurPageLastWordPos(){
		return CurPagePos[1];
	}
	/**
	 * 取得下一页的开始位置
	 * 
	 * @return 下一页的开始位置
	 */
	protected int GetNextPageFirstWordPos(){
		return NextPagePos[0];
	}
	/**
	 * 取得下一页的结束位置
	 * 
	 * @return 下一页的结束位置
	 */
	protected int GetNextPageLastWordPos(){
		return NextPagePos[1];
	}
	
	public boolean isfirstPage(){
		return m_isfirstPage;
	}
	
	public boolean islastPage(){
		return m_islastPage;
	}
    
	public void setBufBegin(int m_iBufBegin){
		m_bBufBegin = m_iBufBegin;
	}
	
	public void setBufEnd(int m_iBufEnd){
		m_bBufEnd = m_iBufEnd;
	}
	
	protected int getBufBegin(){		
		return m_bBufBegin;
	}
	
	protected int getBufEnd(){		
		return m_bBufEnd;
	}
	
	/**
	 * 返回页面可以显示的行数
	 */
	protected int GetLineCount(){
		return mLineCount;
	}
	
	/**
	 * 获得文件的长度
	 */
	protected int GetBufLen(){
		return m_bBufLen;
	}
	
	protected void setCurStartPos(String serializedInfo){
		// Integer.parseInt throws NumberFormatException unless the string is a decimal integer;
		// only the start of the pair is set.
		int iPos = Integer.parseInt(serializedInfo);
		CurPagePos[0] = iPos;
	}
	
	protected void setPrevStartPoss(String serializedInfo){
		int iPos = Integer.parseInt(serializedInfo);
		PrevPagePos[0] = iPos;
	}
	/**
	 * Dry run of pageDown from iBegin that leaves m_lines and the position pairs alone. It returns
	 * iBegin if any wrapped line of that page contains the word, else the offset where the next
	 * page starts, so a caller can call it again page after page. Each wrapped line is checked on
	 * its own, so a word split across two lines is not matched. It also switches on highlighting
	 * in DrawText.
	 */
	protected int SearchWord(String strWord,int iBegin){
		int m_bTmpBegin = iBegin;
		mStrWord = strWord;
		bSearchMode = true;
		bIsSearchOk = false;
		int nLineCount = 0;
		while(nLineCount < mLineCount && m_bTmpBegin < m_bBufLen){
			String strParagraph = "";  //每个字符串
			String strReturn = "";
			int nBegin = m_strBuf.indexOf("\n",m_bTmpBegin);
			if(nBegin == -1) nBegin = m_bBufLen - 1;
			//读取文章一段的内容
			strParagraph = m_strBuf.substring(m_bTmpBegin,nBegin+1);
			m_bTmpBegin += strParagraph.length();//记录当前的每段末位置
			if(strParagraph.indexOf("\r\n") != -1){
				strReturn = "\r\n";
				strParagraph = strParagraph.replaceAll("\r\n","");
			}else if(strParagraph.indexOf("\n") != -1){
				strReturn = "\n";
				strParagraph = strParagraph.replaceAll("\n","");
			}else{
				strReturn = "";
			}
			if(strParagraph.length() == 0){//读取到文章无字符就算作一行
				nLineCount++;
			}
			while(strParagraph.length() > 0){
				//返回所能显示的字符的个数
				int nSize = DrawTextPaint.breakText(strParagraph, true, mVisibleWidth, null);
				String strtmp;
				if(strParagraph.length() == nSize)
					strtmp = strParagraph.substring(0,nSize) + strReturn;
				else
					strtmp = strParagraph.substring(0,nSize);
				nLineCount++;
			    if(strtmp.indexOf(mStrWord) != -1){
			    	bIsSearchOk = true;
			    	return iBegin;
			    }
				//将从strParagraph读取的字符串去除该字符串
				strParagraph = strParagraph.substring(nSize);		
				if(nLineCount >= mLineCount){
					break;
				}			
			}	
			if(strParagraph.length() != 0){//读取没有读取完的字符串数
				m_bTmpBegin -= (strParagraph + strReturn).length();
			}
		}
		return m_bTmpBegin;
	}
	
	/**
	 * Same backward walk as pageUp on a local offset: returns where the page ending at iBegin
	 * starts, without touching any field.
	 */
	protected int SearchPrevPos(int iBegin) {	
		Vector<String> lines = new Vector<String>();
		String strParagraph = "";  //每个字符串
		if(iBegin < 0)
			iBegin = 0;
		while(lines.size() < mLineCount && iBegin > 0){
			Vector<String> paragraphlines = new Vector<String>();
			int nNoBegin;
			//向前查找上一段的起始位置
			for(nNoBegin = iBegin - 1; nNoBegin > 0; nNoBegin--){
				if(m_strBuf.substring(nNoBegin, nNoBegin+1).equals("\n") && nNoBegin != (iBegin - 1)){
					nNoBegin++;
					break;
				}
			}
			strParagraph = m_strBuf.substring(nNoBegin,iBegin);
			iBegin -= strParagraph.length();
			strParagraph = strParagraph.replaceAll("\r\n","");
			strParagraph = strParagraph.replaceAll("\n", "");	
			if(strParagraph.length() == 0){
				paragraphlines.add(strParagraph);
			}
			while(strParagraph.length() > 0){	
				//返回所能显示的字符的个数
				int nSize = DrawTextPaint.breakText(strParagraph, true, mVisibleWidth, null);
				paragraphlines.add(strParagraph.substring(0,nSize));
				strParagraph = strParagraph.substring(nSize);
			}
			lines.addAll(0,paragraphlines);
		}
		while(lines.size() > mLineCount){
			iBegin += lines.get(0).toString().length();
			lines.remove(0);
		}
		return iBegin;
	}
	
	protected boolean IsSearchOk(){
		return bIsSearchOk;
	}
	
	protected void SetSearchCancel(){
		bSearchMode = false;
	}
	
	/**
	 * Gives null if nothing has been drawn yet or no page was drawn at offset i.
	 */
	public List<TextViewContent> GetCurPageTextArry(int i){
		if(mTextViewContentList != null){
			return mTextViewContentList.get(String.valueOf(i));
		}	
		return null;
	}
	/**
	 * Splits the book into pages in the same way as pageDown, grouped per chapter: each
	 * PagingClass collects "start:end" entries that chain, each start taken after the ":" of the
	 * previous end. mTextChapterDatalist must be filled first, since GetStrContent reads it.
	 */
	protected void Paging(){	
		mListPagingClass = new ArrayList<PagingClass>();
		PagingClass pg = new PagingClass();
		int nPage = 0;
		int i = 0;
		Vector<String> lines = new Vector<String>();
		while(true){
			int nBegin = 0;
			String strParagraph = "";  //每个字符串
			String strReturn = "";
			// Returning here skips adding the last chapter's PagingClass.
			if(i > m_bBufLen){
				return;
			}
			if(i == m_bBufLen){
				break;
			}else{
				strParagraph = GetStrContent(i);
				// Reaching a chapter's first offset closes the open chapter with an entry from the
				// last recorded end to i, e.g. "850:900" after "0:850", and starts a new
				// PagingClass.
				if(ContentOffset != 0 && (i - ContentOffset) == 0){
					List<String> list = pg.GetListPagingIndex();					
					if(list.size() > 0){
						String strIndex = list.get(list.size() - 1);
						String strtmp = strIndex.substring(strIndex.indexOf(":") + 1,strIndex.length());
						pg.SetPagingsIndex(strtmp + ":" + i);
					}else{
						if(list.size() == 0){
							if(mListPagingClass.size() > 0)
							{
								PagingClass pg2 = mListPagingClass.get(mListPagingClass.size() - 1);
								String strIndex = pg2.GetPagingIndex(pg2.GetListPagingIndex().size() - 1);
								String strtmp = strIndex.substring(strIndex.indexOf(":") + 1,strIndex.length());
								pg.SetPagingsIndex(strtmp + ":" + i);
							}else{
								if(mListPagingClass.size() == 0)
								pg.SetPagingsIndex(0 + ":" + i);
							}							
						}			
					}
					// nPage is not reset per chapter, so each chapter's max page is the running
					// total for the book so far.
					pg.SetMaxPage(nPage);
					pg.SetChapterIndex(mListPagingClass.size());
					mListPagingClass.add(pg);
					pg = new PagingClass();
				}
				// i - ContentOffset turns the book offset into an index inside the chapter slice.
				if(i - ContentOffset <= 0)
				nBegin = strParagraph.indexOf("\n");
				else
				nBegin = strParagraph.indexOf("\n",i - ContentOffset);
				if(nBegin == -1) nBegin = strParagraph.length() - 1;
				//读取文章一段的内容
				strParagraph = strParagraph.substring(i - ContentOffset,nBegin+1);
				i += strParagraph.length();//记录当前的每段末位置
				
				if(strParagraph.indexOf("\r\n") != -1){
					strReturn = "\r\n";
					strParagraph = strParagraph.replaceAll("\r\n","");
				}else if(strParagraph.indexOf("\n") != -1){
					strReturn = "\n";
					strParagraph = strParagraph.replaceAll("\n","");
				}else{
					strReturn = "";
				}
				if(strParagraph.length() == 0){//读取到文章无字符就将""写入paragraphlines
					lines.add(strParagraph + strReturn);
				}			
				while(strParagraph.length() > 0){
					//返回所能显示的字符的个数
					int nSize = DrawTextPaint.breakText(strParagraph, true, mVisibleWidth, null);
					if(strParagraph.length() == nSize)
						lines.add(strParagraph.substring(0,nSize) + strReturn);
					else
						lines.add(strParagraph.substring(0,nSize));
					//将从strParagraph读取的字符串去除该字符串
					strParagraph = strParagraph.substring(nSize);		
					if(lines.size() >= mLineCount){
						break;
					}			
				}	
				if(strParagraph.length() != 0){//读取没有读取完的字符串数
					i -= (strParagraph + strReturn).length();
				}
				// A full page becomes an entry from the previous end to i, continuing from the
				// last chapter's final entry when this chapter has none yet.
				if(lines.size() >= mLineCount){
					List<String> list = pg.GetListPagingIndex();
					nPage++;
					if(list.size() == 0){
						if(mListPagingClass.size() > 0){
							PagingClass pg2 = mListPagingClass.get(mListPagingClass.size() - 1);
							String strIndex = pg2.GetPagingIndex(pg2.GetListPagingIndex().size() - 1);
							String strtmp = strIndex.substring(strIndex.indexOf(":") + 1,strIndex.length());
							pg.SetPagingsIndex(strtmp + ":" + i);
						}else{
							if(mListPagingClass.size() == 0)
							pg.SetPagingsIndex(0 + ":" + i);
						}	
					}else{
						String strIndex = list.get(list.size() - 1);
						String strtmp = strIndex.substring(strIndex.indexOf(":") + 1,strIndex.length());
						pg.SetPagingsIndex(strtmp + ":" + i);
					}
					lines.clear();
				}
			}		
		}
		// The partial last page, if any, gets an entry from the last end to the text end, and the
		// final chapter is added.
		List<String> list = pg.GetListPagingIndex();
		if(list.size() > 0){
			String strIndex = list.get(list.size() - 1);
			String strtmp = strIndex.substring(strIndex.indexOf(":") + 1,strIndex.length());
			pg.SetPagingsIndex(strtmp + ":" + i);
		}
		pg.SetMaxPage(nPage);
		pg.SetChapterIndex(mListPagingClass.size());
		mListPagingClass.add(pg);
	}
	
	/**
	 * 获取章节切割点内容
	 */
	private String GetStrContent(int ipos){
		// Returns the chapter slice [index, next index) holding ipos, the last ending at length -
		// 1, and sets ContentOffset to its start. Text before the first marker is the slice [0,
		// first index) with offset 0. With markers at 120 and 900, offset 50 gives 0..120 at
		// offset 0, and 300 gives 120..900 at offset 120. With no markers the whole text is
		// returned.
		String strTxtcontent = "";
		for(int i = 0; i < mTextChapterDatalist.size();){
			int istrbuf = Integer.parseInt(mTextChapterDatalist.get(i).get("index").toString());
			int num = ++i < mTextChapterDatalist.size() ?
					   Integer.parseInt(mTextChapterDatalist.get(i).get("index").toString()) :
					   m_strBuf.length() - 1;
			if(ipos >= istrbuf && ipos < num){
				strTxtcontent = m_strBuf.substring(istrbuf, num);
				ContentOffset = istrbuf;
				break;
			}
		}
		int nFirst = mTextChapterDatalist.size() > 0 ?
				   Integer.parseInt(mTextChapterDatalist.get(0).get("index").toString()) : m_strBuf.length();
		if(strTxtcontent.length() == 0 && ipos < nFirst){
			strTxtcontent = m_strBuf.substring(0, nFirst);
			ContentOffset = 0;
		}
		return strTxtcontent;
	}
}
