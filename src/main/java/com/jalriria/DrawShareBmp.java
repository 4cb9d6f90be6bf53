/*
 * Renders a shareable note card as a bitmap and saves it as a JPEG. CreateShareBmp first wraps
 * every text block with GetTextInfo at the paint size it will be drawn with. It sums the line
 * heights and the cover height to size the canvas. It then draws the border, marker, circular
 * avatar, name and date, note text, tinted content box, cover strip with title and zone beside it,
 * and footer. Finally it writes the file and returns its path, or "" on failure.
 */
package com.jalriria;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import com.zalratec.ycanbookreader.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.Vector;

public class DrawShareBmp
{
	private Context 		mcontext=null;
	private float           nshareBmpH=0;
	/**
	 * Created once in the constructor; scales the avatar and crops it to a circle.
	 */
	private Func            m_Func=null;
	
	public DrawShareBmp(Context con)
	{
		mcontext=con;
		if(m_Func==null)
			m_Func=new Func(mcontext);
	}
	
	/**
	 * Splits text into lines that each fit within wid pixels, measured with mtext's current text
	 * size, so callers set that size first. Only the last piece gets "\r\n". Empty text gives an
	 * empty vector. For example, 30 characters with 12 fitting per line give pieces of 12, 12 and
	 * 6+"\r\n".
	 */
	public Vector<String> GetTextInfo(String text, float wid, float fTextSize, float wordwid, Paint mtext)
	{
		Vector<String>ntexts=new Vector<String>();
		for (String ntext = text; ntext.length() > 0;)
		{
			// breakText measures forward and returns how many leading characters fit in wid.
			int nCreateCount = mtext.breakText(ntext, true, wid, null);
			if (nCreateCount == 0)
				nCreateCount = 1;

			// Only the final remainder fits entirely, so only that piece matches the remaining
			// length.
			if (ntext.length() == nCreateCount)
			{
				//如果相同，则认为是一个段落的结束，增加一个回车
				ntexts.add(ntext.substring(0, nCreateCount)+"\r\n");
			}
			else
				ntexts.add(ntext.substring(0, nCreateCount));
			
			// If not even one character fits (wid too small or zero), one character is still taken
			// per line.
			ntext = ntext.substring(nCreateCount);
		}
		return ntexts;
	}
	
	
	public float getshareBmpH()
	{
		return nshareBmpH;
	}
	
	public String CreateShareBmp(int nwidth, int nheight, String shareuserName, String notetext, String notesCont, String bookcoverurl, String booktitle, String bookzone, String userheadicon, int defIconID)
	{
		Paint tp = new Paint(Paint.ANTI_ALIAS_FLAG);
		
		// Font size scales with target height in integer math: 1200 gives 25 and 2400 gives 50;
		// heights under 48 give 0.
		int fontsSize=25*nheight/1200;
		// For width 720 this gives padding 40 and a text width of 640.
		int nWidLeftPadding=nwidth/18;//起始位置到最左的距离
		int nHeightTopPadding=nheight/30;
		int nWidNoPadding=nwidth-2*nWidLeftPadding;
		int wordwid=10;
		Vector<String>username=null;//第一行文字
		int nNameLines=1;
		float fTextHeight=0;//整个文字的高度
		// Baseline advance per line is the font size plus 10 px.
		int  nLineHeight=fontsSize+10;
		
		Vector<String>shareDate=null;//分享日期
		int nDateLines=1;
		int nDateLineHeight=fontsSize-5+10;
		Vector<String>notetexts=null;
		Vector<String>notesContTxt=null;
		Vector<String>books=null;
		Vector<String>bookzones=null;
		Vector<String>footertexts=null;
		
		tp.setTextSize(fontsSize);
		username=GetTextInfo(shareuserName+"分享了笔记", nWidNoPadding, fontsSize, wordwid, tp);
		nNameLines=username.size();
		
		String dateString=new SimpleDateFormat("yyyy-MM-dd").format(new Date());
		// Wrapping measures with the paint's size, so it is switched to the date size before
		// GetTextInfo and back afterwards.
		tp.setTextSize(fontsSize-5);
		shareDate=GetTextInfo(dateString, nWidNoPadding, fontsSize-5, wordwid, tp);
		nDateLines=shareDate.size();
		
		tp.setTextSize(fontsSize);
		// The date lines are not added to fTextHeight; they are drawn beside the avatar.
		fTextHeight+=nNameLines*nLineHeight;//用户名高度
		notetexts=GetTextInfo(notetext, nWidNoPadding, fontsSize, wordwid, tp);
		fTextHeight+=notetexts.size()*nLineHeight;
		
		tp.setTextSize(fontsSize);
		notesContTxt=GetTextInfo(notesCont, nWidNoPadding, fontsSize, wordwid, tp);
		float fNotesContHeight=notesContTxt.size()*nLineHeight;//笔记内容高度
		fTextHeight+=fNotesContHeight;
		
		int nStartHeight = 0;
		Bitmap bookBm =null;
		// Falls back to the defIconID resource when the path is empty or the file is absent;
		// bookBm must decode, since its size is read below.
		if (bookcoverurl != null && bookcoverurl.length() > 0)
		{
			File file = new File(bookcoverurl);
			if (file.exists())
				bookBm = BitmapFactory.decodeFile(bookcoverurl);
			else
				bookBm = BitmapFactory.decodeResource(mcontext.getResources(), defIconID);
		}
		else
			bookBm = BitmapFactory.decodeResource(mcontext.getResources(), defIconID);
		
		nStartHeight = bookBm.getHeight();//书籍封面的高度
		tp.setTextSize(fontsSize);
		// Title and zone wrap in the width left beside the cover, minus a 15 px gap, because they
		// are drawn to its right.
		books = GetTextInfo(booktitle, nWidNoPadding-bookBm.getWidth()-15, fontsSize, wordwid, tp);
		fTextHeight+=books.size()*nLineHeight;
		
		int nTimeHeight=fontsSize-4+10;
		tp.setTextSize(fontsSize-4);
		bookzones = GetTextInfo(bookzone, nWidNoPadding-bookBm.getWidth()-15, fontsSize-4, wordwid, tp);
		fTextHeight+=bookzones.size()*nTimeHeight;
		
		String header = "来自中文在线数字图书馆安卓版";
		
		tp.setTextSize(fontsSize);
		footertexts = GetTextInfo(header, nWidNoPadding, fontsSize, wordwid, tp);
		fTextHeight += footertexts.size()*nLineHeight;
		
		// Canvas height is cover height + wrapped text heights + two top paddings + 80. For
		// example, 200 + 600 + 2·40 + 80 = 960.
		float shareBmpH=nStartHeight+fTextHeight+nHeightTopPadding*2+80;
		Bitmap shareBmpTemp = Bitmap.createBitmap(nwidth, (int)shareBmpH, Bitmap.Config.ARGB_8888);
		Canvas cv = new Canvas(shareBmpTemp);
		
		cv.drawColor(Color.WHITE);
		// A grey fill with a white rectangle inset by a quarter of each padding leaves a grey
		// frame.
		cv.drawARGB(255, 224, 224, 224);
		tp.setARGB(255, 255, 255, 255);
		cv.drawRect(nWidLeftPadding/4, nHeightTopPadding/4, nwidth-nWidLeftPadding/4, shareBmpH-(nHeightTopPadding/4), tp);	
		
		//加入标签图
		Bitmap marker = BitmapFactory.decodeResource(mcontext.getResources(), R.drawable.bookmarkadd);
		// The marker sits in the top-right corner, just inside the frame.
		cv.drawBitmap(marker, nwidth-nWidLeftPadding/4 - marker.getWidth(), nHeightTopPadding/4, tp);
		//加入用户头像
		Bitmap headimg=null;
		if (userheadicon != null && userheadicon.length()>0)
		{
			File file=new File(userheadicon);
			if(file.exists())
				headimg = BitmapFactory.decodeFile(userheadicon);
			else
				headimg = BitmapFactory.decodeResource(mcontext.getResources(), R.drawable.headportrait);
		}
		else
			headimg = BitmapFactory.decodeResource(mcontext.getResources(), R.drawable.headportrait);
		// A failed decode falls back to the default portrait, since headimg is dereferenced below.
		if(headimg==null)
			headimg = BitmapFactory.decodeResource(mcontext.getResources(), R.drawable.headportrait);
		if(headimg!=null)
		{
			Bitmap headimgtemp = BitmapFactory.decodeResource(mcontext.getResources(),R.drawable.headportrait);
			// The avatar is scaled to the default portrait's size before the circle crop, so every
			// avatar occupies the same box.
			Bitmap headimgLocal=m_Func.getLocalBitmap(headimg, headimgtemp.getWidth(), headimgtemp.getHeight());
			headimg=m_Func.getCircleBitmap(headimgLocal);
			cv.drawBitmap(headimg, nWidLeftPadding, nHeightTopPadding, tp);
		}
		
		
		// Baselines start 10 px above the top padding; each line first advances, so the first name
		// baseline is padding + line height - 10.
		int nHeight=nHeightTopPadding-10;
		tp.setTextSize(fontsSize);
		tp.setARGB(255,248,100,36);
		for (Iterator<String> i = username.iterator(); i.hasNext();)
		{
			nHeight+=nLineHeight;
			cv.drawText(i.next(), nWidLeftPadding + headimg.getWidth()+15, nHeight, tp);
		}
		
		tp.setTextSize(fontsSize-5);
		tp.setARGB(255,139,137,137);
		for (Iterator<String> i = shareDate.iterator(); i.hasNext();)
		{
			nHeight += nDateLineHeight;
			cv.drawText(i.next(), nWidLeftPadding + headimg.getWidth() + 15, nHeight, tp);
		}
		
		// Note text restarts below the avatar with a 40 px gap, independent of how many name and
		// date lines were drawn.
		nHeight=nHeightTopPadding+headimg.getHeight()+40;
		tp.setTextSize(fontsSize);
		tp.setARGB(255,139,137,137);
		for (Iterator<String>i = notetexts.iterator(); i.hasNext();)
		{
			nHeight+=nLineHeight;
			cv.drawText(i.next(), nWidLeftPadding, nHeight, tp);
		}
		
		// The content background spans wordwid beyond the side padding and is the content's line
		// height plus wordwid tall.
		nHeight+=wordwid;
		tp.setARGB(255,254,245,227);
		//笔记内容的背景
		cv.drawRect(nWidLeftPadding-wordwid, nHeight, nwidth-nWidLeftPadding+wordwid, nHeight+fNotesContHeight+wordwid, tp);
		
		tp.setTextSize(fontsSize);
		tp.setARGB(255,144,104,78);
		for (Iterator<String> i = notesContTxt.iterator(); i.hasNext();)
		{
			nHeight+=nLineHeight;
			cv.drawText(i.next(), nWidLeftPadding, nHeight, tp);
		}
		
		
		// The cover strip starts 30 px below the content; its background is exactly the cover's
		// height.
		nHeight+=30;
		tp.setARGB(255,246,246,246);
		cv.drawRect(nWidLeftPadding-wordwid, nHeight, nwidth-nWidLeftPadding+wordwid, nHeight+bookBm.getHeight(), tp);
		cv.drawBitmap(bookBm, nWidLeftPadding, nHeight, tp);

		//书名和书籍信息画在封面右侧，单独计算高度
		int nBookTextHeight=nHeight;
		int nSpaceHeight=nLineHeight;
		tp.setTextSize(fontsSize);
		tp.setARGB(255,50,50,50);
		for (Iterator<String>i = books.iterator(); i.hasNext();)
		{
			nBookTextHeight+=nSpaceHeight;
			// Baselines add a full font size, so the first title line sits at cover top + line
			// height + fontsSize.
			cv.drawText(i.next(), bookBm.getWidth()+nWidLeftPadding+15, nBookTextHeight+fontsSize, tp);
		}
		
		tp.setTextSize(fontsSize-4);
		tp.setARGB(255,99,99,99);
		for (Iterator<String> i = bookzones.iterator(); i.hasNext();)
		{
			nSpaceHeight=nTimeHeight;
			nBookTextHeight+=nSpaceHeight;
			cv.drawText(i.next(), bookBm.getWidth() + nWidLeftPadding + 15, nBookTextHeight + fontsSize - 4, tp);
		}
		
		tp.setTextSize(fontsSize);
		tp.setARGB(255,154,154,154);
		for (Iterator<String> i = footertexts.iterator(); i.hasNext();)
		{
			nHeight+=nLineHeight;
			// The footer sits below the cover: its baseline is cover top + cover height + one line
			// advance per line.
			cv.drawText(i.next(), nWidLeftPadding, bookBm.getHeight() + nHeight, tp);
		}
		
		// Writes next to the avatar file, or into the cache directory when there is no avatar path;
		// with no "/" the file lands in the process working directory.
		String dir=(userheadicon != null && userheadicon.length()>0) ? userheadicon.substring(0,userheadicon.lastIndexOf("/")+1) : mcontext.getCacheDir().getAbsolutePath()+"/";
		String path=dir+"sharebmp.jpg";
		File sharebmp=new File(path);
		// Any earlier output file is removed before writing.
		if(sharebmp.exists())
			sharebmp.delete();
		try
		{
			FileOutputStream fos=new FileOutputStream(sharebmp);
			// The card is saved as a JPEG at quality 100.
			shareBmpTemp.compress(Bitmap.CompressFormat.JPEG, 100, fos);
			fos.flush();
			fos.close();
			return path;
		}
		catch (FileNotFoundException e)
		{
			e.printStackTrace();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		// Reached only when opening or writing the file throws; callers get an empty path.
		return "";
	}

}
