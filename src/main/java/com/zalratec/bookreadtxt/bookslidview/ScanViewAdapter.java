/*
 * Renders one reader page into a bitmap for a sliding page view and passes UI requests on to the
 * owning BookReadViewShow. The constructor builds a TextReadCache over the book file, along with
 * the bookmark icon, its paint and the note helpers. addContent moves the cache according to a
 * page code: -1 is previous, 0 current, 1 next, and 2 to 4 are their refresh counterparts. It then
 * asks the activity whether that page has a bookmark or notes, draws the text, overlays matching
 * notes and the icon, and sets the bitmap on the page's ImageView. The remaining methods forward
 * their arguments to the activity.
 */
package com.zalratec.bookreadtxt.bookslidview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;

import com.pelviro.digitallibrary.data.dao.BookMarkDao;
import com.pelviro.digitallibrary.data.dao.BookNoteDao;
import com.pelviro.digitallibrary.data.dao.TxtSettingsDao;
import com.zalratec.booknotes.OnDrawBookNotes;
import com.zalratec.booknotes.ParseNoteXml;
import com.zalratec.bookreadtxt.TextViewContent;
import com.zalratec.ycanbookreader.R;

import java.util.List;
import java.util.Map;
import java.util.Vector;

/**
 * Scan TextView Adapter
 *
 */
public class ScanViewAdapter
{
	// 上下文
	private Context 			mcontext 		= null;
	private BookReadViewShow 	mmainAtcivity 	= null;  
	
	private int 				mScreenW 	= 0;
	private int 				mScreenH 	= 0;
	public TextReadCache		mTextReadCache = null;
	private String mStrBookIds = "";
	
	private Paint   BookMarkpaint 			= null;
	private Bitmap 	BookMarkBmp 			= null;
	private BookMarkDao mbookMarkDao = null;
	
	private OnDrawBookNotes mDrawBookNote = null;
	private BookNoteDao mBookNoteDao = null;
	public ScanViewAdapter(  Context mcontext, String filePath, String strId, String strEncoding, int screenW, 
			int screenH, BookMarkDao bookMarkDao, TxtSettingsDao txtSettings, BookReadViewShow mmainAtcivity)
	{

		this.mcontext = mcontext;
		mScreenW = screenW;
		mScreenH = screenH;
		this.mmainAtcivity = mmainAtcivity;
		mbookMarkDao = bookMarkDao;
		
		if( BookMarkpaint == null)
        {
        	BookMarkpaint = new Paint();
        }
        BookMarkpaint.setDither( true);
        BookMarkpaint.setAntiAlias( true);
        BookMarkpaint.setDither( true );
        BookMarkpaint.setFilterBitmap( true );
        // Decoded once per adapter and drawn in the top-right corner of any page flagged as
        // bookmarked.
        BookMarkBmp = BitmapFactory.decodeResource(mcontext.getResources(), R.drawable.bookmarkclick);
		// All page movement in addContent goes through this cache, which is sized to the same
		// screen width and height as the page bitmaps.
		mTextReadCache = new TextReadCache( mcontext,  mmainAtcivity , filePath,  strId, mScreenW, mScreenH ,strEncoding, txtSettings);
		if(mDrawBookNote==null)
        {
			mDrawBookNote = new OnDrawBookNotes(mcontext, null, 0L);
        }
		if(mBookNoteDao==null)
		{
			mBookNoteDao = new BookNoteDao(mcontext);
		}
	}

	

	public void addContent(View container, int page)
	{
		ImageView ivImage = (ImageView) container.findViewById(R.id.Iv_slidePage);
		
		// A new full-screen RGB_565 bitmap is made on each call; any early return below leaves the
		// ImageView showing its previous bitmap.
		Bitmap bitmapBK = Bitmap.createBitmap( mScreenW, mScreenH, Bitmap.Config.RGB_565);
		boolean IsBookMark = false;
		boolean IsNote = false;
		String strNoteIndex = "";
		Canvas canvasBK = new Canvas( bitmapBK );
		
		if( page == -1) // -1 is pre page
		{
			// At or before the start of the buffer there is no previous page, so the cache is
			// reset to the first page position and nothing is drawn.
			if( mTextReadCache.getBufBegin()<= 0)
			{
				mTextReadCache.InitFirstPagePos();
				return ;
			}
			else
			{
				if( !mTextReadCache.prePage() )
				{
					mTextReadCache.InitFirstPagePos();
					return ;
				}
				// A non-empty string from ShowBookMark marks the page as bookmarked; the argument
				// -1, 0 or 1 matches the direction the cache just moved.
				if( mmainAtcivity.ShowBookMark( -1).length() > 0)
				{
					IsBookMark = true;
				}
				// A non-empty result means the page has notes; it is later split as "start,end"
				// buffer offsets of the page.
				strNoteIndex = mmainAtcivity.ShowBookNotes(-1);
				if(strNoteIndex.length()<=0)
				{
					IsNote = false;
				}
				else
				{
					IsNote = true;
				}
			}
		}
		else if( page == 0) // 0 is current page
		{
			// Code 0 reopens the file at its stored position instead of moving a page.
			mTextReadCache.OpenFile();
			
			if( mmainAtcivity.ShowBookMark( 0).length() > 0)
			{
				IsBookMark = true;
			}
			
			strNoteIndex = mmainAtcivity.ShowBookNotes(0);
			if(strNoteIndex.length()<=0)
			{
				IsNote = false;
			}
			else
			{
				IsNote = true;
			}
		}
		else if( page == 1) // 1 is next page
		{
			// Drawing is abandoned only when nextPage fails and bInitOpen is clear. Otherwise the
			// flag is cleared, so after the first open a failed nextPage is let through only once.
			if( !mTextReadCache.nextPage() && !mTextReadCache.bInitOpen)
			{
				mTextReadCache.InitLastPagePos();
				return ;
			}
			else
			{
				mTextReadCache.bInitOpen = false;
				
				if( mmainAtcivity.ShowBookMark( 1).length() > 0)
				{
					IsBookMark = true;
				}
				strNoteIndex = mmainAtcivity.ShowBookNotes(1);
				if(strNoteIndex.length()<=0)
				{
					IsNote = false;
				}
				else
				{
					IsNote = true;
				}
			}
		}
		else if( page == 2)
		{
			// A failed refresh for code 2 or 4 returns without drawing, while code 3 draws
			// whatever curPagerefresh returns.
			if(!mTextReadCache.prePagerefresh())
			{
				return;
			}
			
			if( mmainAtcivity.ShowBookMark( - 1).length() > 0)
			{
				IsBookMark = true;
			}
			
			strNoteIndex = mmainAtcivity.ShowBookNotes(-1);
			if(strNoteIndex.length()<=0)
			{
				IsNote = false;
			}
			else
			{
				IsNote = true;
			}
		}
		else if( page ==3 )
		{
			mTextReadCache.curPagerefresh();
			
			if( mmainAtcivity.ShowBookMark( 0).length() > 0)
			{
				IsBookMark = true;
			}
			
			strNoteIndex = mmainAtcivity.ShowBookNotes(0);
			if(strNoteIndex.length()<=0)
			{
				IsNote = false;
			}
			else
			{
				IsNote = true;
			}
		}
		else if( page ==4 )
		{
			if(!mTextReadCache.nextPagerefresh())
				return;
			
			if( mmainAtcivity.ShowBookMark( 1).length() > 0)
			{
				IsBookMark = true;
			}
			
			strNoteIndex = mmainAtcivity.ShowBookNotes(1);
			if(strNoteIndex.length()<=0)
			{
				IsNote = false;
			}
			else
			{
				IsNote = true;
			}
		}
		
		// Text is drawn first so that notes and the bookmark icon paint over it.
		mTextReadCache.DrawText( canvasBK );
		
		if(IsNote)
		{
			// Every note of the book is loaded, and the stored XML of each one is parsed for its
			// SelTextPos pair.
			List<Map<String, Object>> list_data = mBookNoteDao.findist(mmainAtcivity.getBookId());
			if(list_data!=null && list_data.size()>0)
				{
					for (int i = 0; i < list_data.size(); i++)
					{
						String strXml = list_data.get(i).get("context").toString();
						ParseNoteXml ParseNoteFun = new ParseNoteXml(mcontext);
						ParseNoteFun.ParseNoteXmlData(strXml);
						String strSelTextPos = ParseNoteFun.GetAttributeValue("SelTextPos");
						// 获取到选择区域的开始，结束索引
						String[] sSelTextPos = strSelTextPos.split(",");
						int startIndex = Integer.parseInt(sSelTextPos[0]);		//开始索引值
						int endIndex = Integer.parseInt(sSelTextPos[1]); 	//结束索引值
						
						String[] pages = strNoteIndex.split(",");
	        			int startIndex2 = Integer.parseInt(pages[0]);
	        			int endIndex2 = Integer.parseInt(pages[1]);
	        			// A note is drawn when its start or end falls in the page range
	        			// [startIndex2, endIndex2), or when it spans the whole page. For page
	        			// 100,200, note 150,300 matches the first test and note 50,250 matches the
	        			// third.
	        			if(startIndex>=startIndex2 && startIndex<endIndex2){
	        				List<TextViewContent> textblock = mTextReadCache.GetCurPageTextArry(startIndex2);
	        				mDrawBookNote.ShowTXTBookNote(canvasBK, strXml, 1, textblock, startIndex2, endIndex2);
	        			}else if(endIndex>=startIndex2  && endIndex<endIndex2){
	        				List<TextViewContent> textblock = mTextReadCache.GetCurPageTextArry(startIndex2);
	        				mDrawBookNote.ShowTXTBookNote(canvasBK, strXml, 1, textblock, startIndex2, endIndex2);
	        			}else if(startIndex<=startIndex2 &&  endIndex> endIndex2){
	        				List<TextViewContent> textblock = mTextReadCache.GetCurPageTextArry(startIndex2);
	        				mDrawBookNote.ShowTXTBookNote(canvasBK, strXml, 1, textblock, startIndex2, endIndex2);
	        			}
					}
				}
		}

		if( IsBookMark) //  Draw BookMark
		{
			// The icon sits flush with the right edge: x is the screen width minus the icon width,
			// and y is 0.
			canvasBK.drawBitmap(BookMarkBmp, mScreenW - BookMarkBmp.getWidth(), 0, BookMarkpaint);
		}
		
		ivImage.setImageBitmap(bitmapBK);
	}

	public View getView()
	{
		// Inflated with no parent; addContent later looks up R.id.Iv_slidePage inside the view
		// returned here.
		return LayoutInflater.from(mcontext).inflate(R.layout.slidepage_layout, null);
	}
	
	/**
	 * Show Menu
	 */
	public void MenuControl()
	{
		mmainAtcivity.MenuControl();
	}
	
	public void HideMenu()
	{
		mmainAtcivity.HideMenu();
	}
	
	/**
	 * 显示完整的添加笔记条
	 */
	public void ShowCompleteNoteBar(String strTop, String strMid, String strBot, String strStyle, String strText, float nViewX,
			float nViewY, float nMarkX, float nMarkY)
	{
		mmainAtcivity.ShowCompleteNoteBar(strTop, strMid, strBot, strStyle, strText, nViewX,
				nViewY, nMarkX, nMarkY);
	}
	
	public void onClickNoteTipBar(String strType, String strNoteText, String TopType, String strstyle, Vector<Float> vec){
		mmainAtcivity.onClickNoteTipBar(strType, strNoteText, TopType, strstyle, vec);
	}
	
	public String GetCommentByPoint(float x,float y, String strOutLineCode){
		return mmainAtcivity.GetCommentByPoint(x, y, strOutLineCode);
	}
	
	/**
	 * 根据选中文本框的位置显示弹出框
	 * @param startVector
	 * @param endVector
	 * @param isRepeat	是否是全选状态
	 */
	public void onSelectTextBar(Vector<Float> startVector, Vector<Float> endVector, boolean isRepeat){
		mmainAtcivity.onSelectTextBar( startVector,  endVector, isRepeat);
	}
	
	public String getBookId(){
		return mmainAtcivity.getBookId();
	}
	
	public void HideSelectTextPop(){
		mmainAtcivity.HideSelectTextPop();
	}
	
	public void PalyShock()
	{
		mmainAtcivity.PalyShock();
	}
	
	public void onTouchTimeListen(){
		mmainAtcivity.onTouchTimeListen();
	}
}
