/*
 * Draws one saved book note, given as an XML string, onto an Android Canvas, either over a PDF
 * page whose coordinates are multiplied by a zoom factor or over a TXT page whose coordinates are
 * used as they are. ShowPDFBookNote and ShowTXTBookNote parse the note with ParseNoteXml and copy
 * the line width, color, canvas and (PDF only) zoom into fields. They then dispatch on the Type
 * attribute: 9 is a highlight, 10 is an underline, and any other type is drawn as a freehand
 * stroke or shape on PDF pages only. The private drawing helpers read only those fields and the
 * current parser, so they depend on an entry method having run first for the same note. When the
 * note carries non-empty text between <Notes> tags, a small tip icon is drawn beside the marked
 * text or shape.
 */
package com.zalratec.booknotes;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.Region;

import com.zalratec.bookreadtxt.TextViewContent;
import com.zalratec.ycanbookreader.R;
import com.pelviro.PDFLib;
import com.pelviro.PDFText;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** 
 *   类名称：OnDrawBookNotes
 *   内容摘要：对图书中的各种笔记的显示 
 */  
public class OnDrawBookNotes {

	/**
	 * Comma-separated four-integer color strings in the same format the Color attribute is parsed
	 * from, so their first value lands in the alpha slot of setARGB.
	 */
	public static final String FIRST_LINECOLOR = "130,145,44,238";   
	public static final String SECOND_LINECOLOR ="130,255,102,0";   
	public static final String THIRD_LINECOLOR ="130,34,139,34";   
	/**   Ink厚度  */
	public static final float INK_THICKNESS = 5;	 
	private Context context = null;
	/**
	 * Line width from the current note's LineWidth attribute. The wave underline lowers it to
	 * INK_THICKNESS, and that lowered value stays in the field until the next note is parsed.
	 */
	float nLineWidth =0;
	/**
	 * Passed straight to Paint.setARGB, so index 0 is alpha and indexes 1 to 3 are red, green and
	 * blue.
	 */
	int PenColors[] = {0,0,0,0};//RGBA
	/**
	 * Set only by ShowPDFBookNote; TXT notes are drawn in unscaled coordinates and never read it.
	 */
	float mfZoom = 0; //显示放大倍数
	private  Canvas mCanvas = null;
	private PDFLib mLib = null;
	private long mhPDF = 0; //mhPDF 文档句柄
	private  Vector<Point> ptArrPos = null;
	private Bitmap notetipbmp = null;
	private Paint paintTip = null;
	/**
	 * Replaced for every note drawn; each helper reads attributes and raw XML from this parser,
	 * not from its parameters.
	 */
	private ParseNoteXml nParseNoteXml = null;
    private BookNoteType mBookNoteType  = null;
	/**
	 *   函数名：OnDrawBookNotes
	 *   内容摘要: 构造函数
	 *	@param context
	 */
	public OnDrawBookNotes(Context context){
		// Only the context is stored here; the library, handle, tip bitmap and its paint are set
		// up only by the three-argument constructor.
		this.context = context;
	}
	/**
	 *   函数名：OnDrawBookNotes
	 *   内容摘要: 构造函数
	 *	@param context  context 上下文
	 *	@param ptrPDFLib  PDFLibInterface 库接口
	 *  @param mhPDF 文档句柄
	 */
	public OnDrawBookNotes(Context context,PDFLib ptrPDFLib,long mhPDF) {
		  this.context = context;
		  // Field initializers have already run, so every field is still null and each guarded
		  // block executes once per instance.
		  if(this.mLib == null){
			  this.mLib = ptrPDFLib;			  
		  }
		  if(mBookNoteType == null ){
			  mBookNoteType = new BookNoteType(context); 
		  }
		  this.mhPDF = mhPDF;
		  if(ptArrPos == null){
			  ptArrPos = new Vector<Point>();	  
		  }		
		  if(notetipbmp == null){
	 	      // Tip icon drawn when a note has text; callers center it vertically on the anchor
	 	      // point by subtracting half its height.
	 	      notetipbmp = BitmapFactory.decodeResource(context.getResources(), R.drawable.notetip);			 
		  }
		  if(paintTip == null){
			  paintTip = new Paint();
			  paintTip.setDither(true);
			  paintTip.setAntiAlias(true);
			  paintTip.setDither(true);
			  paintTip.setFilterBitmap(true);
		  }
	}
    /**
	 *	函数名: ShowPDFBookNote
	 *  内容摘要:显示pdf上笔记
	 *	@param canvas 画布
	 *	@param dZoom  显示放大倍数
	 *	@param sData  单条笔记内容
	 *  @param nPageIndex 笔记对应的页索引
	 *  @param ptArrPDFTextdata PDFTextdata数组 
	 */
	  public void ShowPDFBookNote(Canvas canvas, float dZoom,String sData, int nPageIndex,List<PDFText> ptArrPDFTextdata){
		 
		 // With no character list supplied, the page's characters are fetched from the library
		 // using the stored document handle; the empty ArrayList is replaced at once.
		 if(ptArrPDFTextdata == null){
			 ptArrPDFTextdata = new ArrayList<PDFText>();
			 ptArrPDFTextdata = mLib.GetCharArr(mhPDF, nPageIndex);
		 }
	
		 // Kept in fields because the private helpers take neither the zoom nor the canvas as
		 // parameters.
		 mfZoom = dZoom;
		 mCanvas = canvas;
		 nParseNoteXml = new ParseNoteXml(context);
         nParseNoteXml.ParseNoteXmlData(sData);
		 String sCatLog = "";	
		 sCatLog = nParseNoteXml.GetAttributeValue("Type");
		 // A LineWidth that is not a number throws NumberFormatException before anything is drawn.
		 nLineWidth =  Float.parseFloat(nParseNoteXml.GetAttributeValue("LineWidth")); 
		 // Color needs at least four comma-separated integers; fewer makes the array indexing
		 // throw.
		 String[] arr = nParseNoteXml.GetAttributeValue("Color").split(",");
		 PenColors[0] =  Integer.parseInt(arr[0]);
		 PenColors[1] =  Integer.parseInt(arr[1]);
		 PenColors[2] =  Integer.parseInt(arr[2]);
		 PenColors[3] =  Integer.parseInt(arr[3]);
		 // Types are compared as strings, so "9" is a highlight, "10" an underline, and every
		 // other value is handed to ShowDrawing as a shape type.
		 if(sCatLog.equals(String.valueOf(9)))//高亮笔记
		 {
			 ShowPDFHighLight(ptArrPDFTextdata, nPageIndex);
		 }else if(sCatLog.equals(String.valueOf(10))){ //下划线笔记
			 ShowPDFUnderLine(ptArrPDFTextdata, nPageIndex);
		 }else{//绘画笔记
			 ShowDrawing(sCatLog);
		 }
	 }
	  
	  
	/**
	*	函数名:ShowPDFHighLight
	*	内容摘要: 显示PDF高亮笔记
	*	@param ptArrPDFTextdata PDFTextdata数组
	*	@param nPageIndex 页索引
	*/
	private void ShowPDFHighLight (List<PDFText> ptArrPDFTextdata,int nPageIndex)
	{	
		Paint  paint = new Paint();
		paint.setAntiAlias(true);//抗锯齿
		paint.setARGB(PenColors[0],PenColors[1],PenColors[2],PenColors[3]);
	    Point pt = new Point();
	 
	    // The note text is taken from the first <Notes> tag to the end, and the last eight
	    // characters are dropped on the assumption that the XML ends with </Notes>; for
	    // "...<Notes>hi</Notes>" this gives "hi".
	    String sTemp = nParseNoteXml.GetXmlData();
		int nStartPos = sTemp.indexOf("<Notes>");
		String sContent = "";
		if(nStartPos!=-1){	 
			sContent = sTemp.substring(nStartPos, sTemp.length());
			sContent = sContent.substring("<Notes>".length(), sContent.length()- "</Notes>".length());
		}		
		// SelTextPos holds two character indexes into the page's character list, separated by a
		// comma, in either order.
		String[] arr = nParseNoteXml.GetAttributeValue("SelTextPos").split(",");
	    
	    int nLeftChar = Integer.parseInt(arr[0]);
	    int nRightChar = Integer.parseInt(arr[1]);
	    // A negative index marks a selection that cannot be placed on this page, so nothing is
	    // drawn.
	    if(nLeftChar <0 ||nRightChar < 0){
	    	return;
	    }
	    
	    // The tip anchors to the character at the second index: its left edge when that is the
	    // lower index, its right edge otherwise. The swap then leaves nLeftChar less than or equal
	    // to nRightChar for the loop.
	    if(nLeftChar>nRightChar){	    	
	    	pt.x = (int)ptArrPDFTextdata.get(nRightChar).GetTextLeft();
	    	// Vertical middle of the character box; with top 100 and bottom 121 the result is 100
	    	// + 21/2 = 110 after integer division.
	    	pt.y = (int)ptArrPDFTextdata.get(nRightChar).GetTextTop() + Math.abs((int)(ptArrPDFTextdata.get(nRightChar).GetTextTop() - ptArrPDFTextdata.get(nRightChar).GetTextBottom()))	/2;   
	    	int temp = nLeftChar;
	    	nLeftChar = nRightChar;
	    	nRightChar = temp;   	
	    }
	    else{
	    	pt.x = (int)ptArrPDFTextdata.get(nRightChar).GetTextRight();
	    	pt.y = (int)ptArrPDFTextdata.get(nRightChar).GetTextTop() + Math.abs((int)(ptArrPDFTextdata.get(nRightChar).GetTextTop() - ptArrPDFTextdata.get(nRightChar).GetTextBottom()))	/2; 
	    } 
	    int i = nLeftChar;
		List<Rect> arrRect = new ArrayList<Rect>();
		long top ,left ,right,bottom,bottom2 ,top2,left2,right2;
		top=left=right=bottom=bottom2=top2=left2=right2=0;

		// The current line is identified by the bottom of the first selected character.
		bottom2 = (long)((ptArrPDFTextdata.get(i).GetTextBottom())+0.5);  
		// 初始化第一个矩形区域
		left2 = (int) ptArrPDFTextdata.get(i).GetTextLeft();  
		top2 = (int) ptArrPDFTextdata.get(i).GetTextTop();
		right2 = (long)(ptArrPDFTextdata.get(i).GetTextRight() + 0.5);
		Region region = new Region();
		boolean bFirst = false;
		for (; i <=nRightChar; i++) {
		    PDFText temp = ptArrPDFTextdata.get(i);
	        // Left is rounded down and the other edges up, so each box grows by about half a unit
	        // on every side.
	        left = (int) (temp.GetTextLeft() - 0.5);
	        top = (int) (temp.GetTextTop() +0.5);
	        right = (int) (temp.GetTextRight() + 0.5);
	        bottom = (int) (temp.GetTextBottom() + 0.5);		       					
			// A bottom more than 4 units away from the current line's bottom starts a new line.
			// With bottoms 100, 100, 101, 120, 120 for indexes 5 to 9, chars 5 to 7 form one band
			// and 8 to 9 another.
			if(Math.abs(bottom-bottom2)>4){		 
				bottom2 = bottom;					
				bFirst = true;
			}
			// Moving left back to the previous character's right edge closes the gaps between
			// characters, so spaces inside a line are highlighted too.
			if(left - right2 >0){	 
				left = right2;
			 } 
			// At a line change the finished line is filled as one rectangle from its first box's
			// left to its last box's right, using the first box's top and bottom, before the new
			// character is added.
			if(bFirst && arrRect.size() >0)
			{	
				Rect first = arrRect.get(0);
				Rect last = arrRect.get(arrRect.size()-1);
				mCanvas.drawRect(first.left*mfZoom,first.top*mfZoom,last.right*mfZoom, first.bottom*mfZoom,paint);							
				arrRect.clear();
				bFirst = false;
			}
			// 绘制有文字的区域
			arrRect.add(new Rect((int) left, (int)top, (int)right, (int)bottom));
			region.op((int)((left*mfZoom)),(int)((top*mfZoom)),(int)((right*mfZoom)),(int)((bottom*mfZoom)),Region.Op.UNION);				
			right2 = right;
		}
		/* 绘制最后一个区域 */
		if (arrRect.size() > 0) {
			// The loop only flushes when a new line starts, so the last line is drawn here.
			Rect first  = arrRect.get(0);
			Rect last = arrRect.get(arrRect.size()-1);
			mCanvas.drawRect(first.left*mfZoom, first.top*mfZoom,last.right*mfZoom, first.bottom*mfZoom,paint);
			arrRect.clear();
		}
					// 绘制提示信息
		   if(sContent != null && !sContent.equals("")){
			   // The anchor is in page units and is scaled by zoom to match the rectangles.
			   float bx = pt.x*mfZoom,by = pt.y*mfZoom; //位图绘制坐标
			   mCanvas.drawBitmap(notetipbmp, bx,by - (notetipbmp.getHeight() /2), paintTip); //绘制笔记图标
		   }
				 
	}

	
	/**
	 *	函数名: ShowPDFUnderLine
	 *	内容摘要:显示PDF下划线笔记
	 *	@param ptArrPDFTextdata PDFTextdata数组
	 *	@param nPageIndex 页索引
	 */
	private void ShowPDFUnderLine(List<PDFText> ptArrPDFTextdata,int nPageIndex){
		
		// LineStyle selects the underline shape: "0" solid, "1" wave, "2" dashed; any other value
		// draws only the tip icon.
		String sLineStyle = nParseNoteXml.GetAttributeValue("LineStyle"); 
		Paint  paint = new Paint();
		paint.setAntiAlias(true);//抗锯齿
		paint.setStrokeWidth(nLineWidth);
		// Dashes of 20 on and 5 off need stroke style so the path in the dashed branch is outlined
		// rather than filled.
		if (sLineStyle.equalsIgnoreCase("2")) {
			paint.setStyle(Paint.Style.STROKE);
			paint.setPathEffect(new DashPathEffect(new float[] { 20, 5,20, 5 },1));
		}
		paint.setARGB(PenColors[0],PenColors[1],PenColors[2],PenColors[3]);
		Point pt = new Point();
		String sTemp = nParseNoteXml.GetXmlData();
		int nStartPos = sTemp.indexOf("<Notes>");
		String sContent = "";
		if (nStartPos != -1) {
			sContent = sTemp.substring(nStartPos, sTemp.length());
			sContent = sContent.substring("<Notes>".length(),sContent.length()- "</Notes>".length());
		}
		String[] arr = nParseNoteXml.GetAttributeValue("SelTextPos").split(",");
		int nLeftChar = Integer.parseInt(arr[0]);
		int nRightChar = Integer.parseInt(arr[1]);	
		if(nLeftChar <0 ||nRightChar < 0){
			 return;
		}	
		// Same anchor rule as the highlight, but the swap here happens in the other branch, so
		// nRightChar ends up as the lower index.
		if (nLeftChar > nRightChar) {
			pt.x = (int) ptArrPDFTextdata.get(nRightChar).GetTextLeft();
			pt.y = (int) ptArrPDFTextdata.get(nRightChar).GetTextTop()+ Math.abs((int) (ptArrPDFTextdata.get(nRightChar).GetTextTop() -ptArrPDFTextdata.get(nRightChar).GetTextBottom())) / 2;
		}else {
			pt.x = (int) ptArrPDFTextdata.get(nRightChar).GetTextRight();
			pt.y = (int) ptArrPDFTextdata.get(nRightChar).GetTextTop()+ Math.abs((int) (ptArrPDFTextdata.get(nRightChar).GetTextTop() -ptArrPDFTextdata.get(nRightChar).GetTextBottom())) / 2;
			int temp = nLeftChar;
		    nLeftChar = nRightChar;
		    nRightChar = temp;
		}		
		// nRightChar 为较小的索引，nLeftChar 为较大的索引
		int i = nRightChar;
		Vector<Point> arrBottom = new Vector<Point>();
		long top ,left ,right,bottom,bottom2 ,top2,left2,right2;
		top=left=right=bottom=bottom2=top2=left2=right2=0;
		// left2 and bottom2 mark where the current line's underline starts and at what height it
		// runs.
		bottom2 =(long) (ptArrPDFTextdata.get(i).GetTextBottom() + 0.5);
		left2  = (long)(ptArrPDFTextdata.get(i).GetTextLeft() + 0.5);
		top2 = (long)(ptArrPDFTextdata.get(i).GetTextTop() + 0.5);
		right2 = (long)(ptArrPDFTextdata.get(i).GetTextRight() + 0.5);
		for (; i <=nLeftChar; i++) 
		{
			PDFText textarr = ptArrPDFTextdata.get(i);
			left = (int) (textarr.GetTextLeft() - 0.5);
			top = (int) (textarr.GetTextTop() + 0.5);
			right = (int) (textarr.GetTextRight() + 0.5);
			bottom = (int) (textarr.GetTextBottom() + 0.5);
			// On a line change the finished line's segment is saved from its first left to the
			// previous character's right, at the bottom of its first character; the next line then
			// starts from this character.
			if (Math.abs(bottom - bottom2) > 4) 
			{
				Point point = new Point();
				point.set((int)left2, (int)bottom2);
				arrBottom.add(point);
				
				Point point2 = new Point();
				point2.set((int)right2, (int)bottom2);
				arrBottom.add(point2);				
				bottom2 = bottom;
				left2 = left;				
			}			
			// Updated after the line check so that, at a break, right2 still holds the last right
			// edge of the previous line.
			right2 = right;

		}
		// The final line never triggers a break, so its segment is added here; the list always
		// holds pairs of points.
		Point point = new Point();
		point.set((int)(left2), (int)(bottom2));
		arrBottom.add(point);
		Point point2 = new Point();
		point2.set((int)right2, (int)bottom2);
		arrBottom.add(point2);		
		int nBottem = arrBottom.size();
		// Each pair of points is one line's underline, from its left end to its right end.
		for (i = 0; i < nBottem - 1; i += 2) 
		{
			Point lt = arrBottom.get(i);
			Point rt = arrBottom.get(i + 1);
			float fx = lt.x * mfZoom, fy = lt.y * mfZoom;
			if (sLineStyle.equalsIgnoreCase("0"))
			{
				mCanvas.drawLine(lt.x * mfZoom, lt.y * mfZoom, rt.x* mfZoom, rt.y* mfZoom, paint); // 直线
			}
			else if (sLineStyle.equalsIgnoreCase("1")) 
			{				
				// Zigzag in 13-pixel steps that alternate between the baseline and 10 pixels below
				// it. For a segment from x 0 to 30 it draws to x 13, 26 and 39, stopping once x
				// passes the right end.
				int nIndex = 1;
				float py = 10;
				// The cap is written back to the shared field, so later lines of this note are
				// also drawn at most 5 wide.
				if (nLineWidth > INK_THICKNESS) {
					nLineWidth = INK_THICKNESS;
				}
				paint.setStrokeWidth(nLineWidth);
				while (nIndex != 0) {
					float nx = fx + 13;
					float ny = fy + py;
					mCanvas.drawLine((int)fx, (int)(fy), (int)nx, (int)ny, paint); // 波浪线
					// Checked after drawing, so the last zigzag step may overshoot the right end
					// by up to 13 pixels; the loop always ends because x grows by 13 each pass.
					if (nx >= rt.x* mfZoom) {
						nIndex = 0;
					}
					py = -py;
					fx = nx;
					fy = ny;
				}
			} 
			else if (sLineStyle.equalsIgnoreCase("2"))
			{
				
				// Drawn as a path with the dashed paint set up at the start of the method.
				Path path = new Path();
				path.moveTo(lt.x * mfZoom, lt.y * mfZoom);
				path.lineTo(rt.x * mfZoom, rt.y * mfZoom);
				mCanvas.drawPath(path, paint);
			}
		}		
		if (sContent != null && !sContent.equals("")) {
			float bx = pt.x*mfZoom,by = pt.y*mfZoom; //位图绘制坐标
			mCanvas.drawBitmap(notetipbmp, bx,by - (notetipbmp.getHeight() /2), paintTip); //绘制笔记图标
		}
	}
	
	/**
	 * Draws a note on a TXT page without zoom. nStartPos and nEndPos are the absolute character
	 * positions this page shows, and list index = absolute position minus nStartPos; types other
	 * than 9 and 10 draw nothing.
	 */
	public void ShowTXTBookNote(Canvas canvas, String sData,int nPageIndex, List<TextViewContent> arrTextviewcontet, int nStartPos, int nEndPos)
	{
		mCanvas = canvas;
		nParseNoteXml = new ParseNoteXml(context);
        nParseNoteXml.ParseNoteXmlData(sData);
		String sCatLog = "";	
		sCatLog = nParseNoteXml.GetAttributeValue("Type");
		nLineWidth =  Float.parseFloat(nParseNoteXml.GetAttributeValue("LineWidth")); 
		String[] arr = nParseNoteXml.GetAttributeValue("Color").split(",");
		PenColors[0] =  Integer.parseInt(arr[0]);
		PenColors[1] =  Integer.parseInt(arr[1]);
		PenColors[2] =  Integer.parseInt(arr[2]);
		PenColors[3] =  Integer.parseInt(arr[3]);
		// Parsing mirrors the PDF entry method, so the same attribute format rules apply.
		if(sCatLog.equals(String.valueOf(9)))//高亮笔记
		{
			ShowTXTHighLight(arrTextviewcontet, nPageIndex,nStartPos,nEndPos);
		}else if(sCatLog.equals(String.valueOf(10))){ //下划线笔记
			ShowTXTUnderLine(arrTextviewcontet, nPageIndex,nStartPos,nEndPos);
		}
	
	}
	
	/**
	*	函数名: ShowTXTHighLight
	*	内容摘要: 显示TXT高亮笔记
	*	@param textviewcontet  TextViewContent列表
	*	@param nPageIndex  页索引
	*	@param nStartPos  文字显示的初始位置
	*	@param nEndPos  文字显示的截至位置
	*	
	*/
	private void ShowTXTHighLight(List<TextViewContent> textviewcontet,int nPageIndex, int nStartPos, int nEndPos)
	{

		Paint paint = new Paint();
		paint.setAntiAlias(true);//抗锯齿
		paint.setARGB(PenColors[0],PenColors[1],PenColors[2],PenColors[3]);
	    Point pt = new Point();
	 
	    String sTemp = nParseNoteXml.GetXmlData();
		int nStartPosContent = sTemp.indexOf("<Notes>");
		String sContent = "";
		if(nStartPosContent !=-1){	 
			sContent = sTemp.substring(nStartPosContent, sTemp.length());
			sContent = sContent.substring("<Notes>".length(), sContent.length()- "</Notes>".length());
		}
		String[] arr = nParseNoteXml.GetAttributeValue("SelTextPos").split(",");
	    
	    int nLeftChar = Integer.parseInt(arr[0]);
	    int nRightChar = Integer.parseInt(arr[1]);

	    // Positions past the page are pulled back to the page's last character so a selection
	    // running onto the next page is cut at this page's end.
	    if(nRightChar > nEndPos){
	    	nRightChar = nEndPos - 1;
	    }
	    if(nLeftChar > nEndPos){
	    	nLeftChar = nEndPos - 1;
	    }
	    // Converts absolute positions to list indexes. With nStartPos 1000, nEndPos 1500 and
	    // SelTextPos "1490,1600", right is first capped to 1499, and the indexes become 490 and
	    // 499.
	    nLeftChar -= nStartPos;
	    nRightChar -= nStartPos;
	    if(nRightChar < 0 && nLeftChar >= 0){
	    	nRightChar = 0;
	    }
	    
	    // A selection starting on an earlier page is drawn from the page's first character. Only a
	    // selection lying wholly before this page (nRightChar still negative) returns without drawing.
	    if(nLeftChar <0 ){
	    	nLeftChar = 0;
	    }
	  
	    if(nLeftChar < 0 ||nRightChar < 0){
	    	return;
	    }
	    
	    
	    // Same anchor and swap rule as the PDF highlight, using the cell rectangles of
	    // TextViewContent.
	    if(nLeftChar>nRightChar)
	    {	    	
	    	pt.x = textviewcontet.get(nRightChar).GetRect().left;
	    	pt.y = textviewcontet.get(nRightChar).GetRect().top + Math.abs((textviewcontet.get(nRightChar).GetRect().top - textviewcontet.get(nRightChar).GetRect().bottom))	/2;   
	    	int temp = nLeftChar;
	    	nLeftChar = nRightChar;
	    	nRightChar = temp;   	
	    }
	    else
	    {
	    	pt.x = textviewcontet.get(nRightChar).GetRect().right;
	    	pt.y = textviewcontet.get(nRightChar).GetRect().top + Math.abs((textviewcontet.get(nRightChar).GetRect().top - textviewcontet.get(nRightChar).GetRect().bottom))	/2; 
	    }
	    int i = nLeftChar;
		List<Rect> arrRect = new ArrayList<Rect>();

		long top ,left ,right,bottom,bottom2 ,top2,left2,right2;
		top=left=right=bottom=bottom2=top2=left2=right2=0;

		bottom2 = (long)(textviewcontet.get(i).GetRect().bottom + 0.5);
		left2 = textviewcontet.get(i).GetRect().left;
		top2 = textviewcontet.get(i).GetRect().top;
		right2 = (long) (textviewcontet.get(i).GetRect().right + 0.5);

		Region region = new Region();
		boolean bFirst = false;
		for (; i <= nRightChar; i++)
		{
			TextViewContent textviewcontent = textviewcontet.get(i);
	         left = (int) (textviewcontent.GetRect().left - 0.5);
	         top = (int) (textviewcontent.GetRect().top +0.5);
	         right = (int) (textviewcontent.GetRect().right + 0.5);
	         bottom = (int) (textviewcontent.GetRect().bottom + 0.5);
			 // 进入新的一行
			if(Math.abs(bottom-bottom2)>4)
			{
						
				bottom2 = bottom;					
				bFirst = true;
			}
			if(left - right2 >0)
			{	 
				left = right2;
			 } 
			if(bFirst && arrRect.size() >0){				
				// Coordinates go to the canvas unscaled, since TXT layout rectangles are already
				// in view pixels.
				mCanvas.drawRect(arrRect.get(0).left,arrRect.get(0).top,arrRect.get(arrRect.size()-1).right, arrRect.get(0).bottom,paint);							
				arrRect.clear();
				bFirst = false;
				}
			 //绘制有文字的区域
			arrRect.add(new Rect((int) left, (int)top, (int)right, (int)bottom));
			region.op((int)((left)),(int)((top)),(int)((right)),(int)((bottom)),Region.Op.UNION);	
			right2 = right;
		}
		// 绘制最后一个区域
		if (arrRect.size() > 0) {	
			mCanvas.drawRect(arrRect.get(0).left,arrRect.get(0).top,arrRect.get(arrRect.size()-1).right, arrRect.get(0).bottom,paint);
			arrRect.clear();
		}
					// 绘制提示信息
		   if(sContent != null && !sContent.equals(""))
		   {    
			   // No zoom factor here, unlike the PDF variants.
			   float bx = pt.x,by = pt.y; //位图绘制坐标
			   mCanvas.drawBitmap(notetipbmp, bx,by - (notetipbmp.getHeight() /2), paintTip); //绘制笔记图标
		   }
	}
	
	
	/**
	*	函数名: ShowTXTUnderLine
	*	内容摘要: 显示TXT下划线笔记
	*	@param textviewcontet TextViewContent列表
	*	@param nPageIndex  页索引
	*	@param nStartPos 文字显示的初始位置
	*	@param nEndPos  文字显示的截至位置
	*/
	private  void ShowTXTUnderLine(List<TextViewContent> textviewcontet, int nPageIndex, int nStartPos, int nEndPos)
	{

		String sLineStyle = nParseNoteXml.GetAttributeValue("LineStyle"); 
		Paint  paint = new Paint();
		paint.setAntiAlias(true);//抗锯齿
		paint.setStrokeWidth(nLineWidth);
		if (sLineStyle.equalsIgnoreCase("2")) {
			paint.setStyle(Paint.Style.STROKE);
			paint.setPathEffect(new DashPathEffect(new float[] { 20, 5,20, 5 },1));
		}
		paint.setARGB(PenColors[0],PenColors[1],PenColors[2],PenColors[3]);
		Point pt = new Point();
		String sTemp = nParseNoteXml.GetXmlData();
		int nStartPosContent = sTemp.indexOf("<Notes>");
		String sContent = "";
		if (nStartPosContent != -1) {
			sContent = sTemp.substring(nStartPosContent, sTemp.length());
			sContent = sContent.substring("<Notes>".length(),sContent.length()- "</Notes>".length());
		}
		String[] arr = nParseNoteXml.GetAttributeValue("SelTextPos").split(",");			
		int nLeftChar = Integer.parseInt(arr[0]);
		int nRightChar = Integer.parseInt(arr[1]);
		
		// Same page clipping and index shifting as ShowTXTHighLight.
		if(nRightChar > nEndPos){
			nRightChar = nEndPos - 1;
		}
		if(nLeftChar > nEndPos){
			nLeftChar = nEndPos - 1;
		}
		nLeftChar -= nStartPos;
		nRightChar -= nStartPos;
		if(nRightChar < 0 && nLeftChar >= 0){
			nRightChar = 0;
		}
		
		if(nLeftChar <0 ){
			nLeftChar = 0;
		}
		
		if(nLeftChar <0 ||nRightChar < 0){
			return;
		}	
		
		// This variant swaps in the first branch, like the highlights, so nLeftChar is the lower
		// index for the loop.
		if (nLeftChar > nRightChar) {
			pt.x = textviewcontet.get(nRightChar).GetRect().left;
			pt.y = textviewcontet.get(nRightChar).GetRect().top + Math.abs((textviewcontet.get(nRightChar).GetRect().top -textviewcontet.get(nRightChar).GetRect().bottom)) / 2;
			int temp = nLeftChar;
		    nLeftChar = nRightChar;
		    nRightChar = temp;
		}else {
			pt.x = textviewcontet.get(nRightChar).GetRect().right;
			pt.y = textviewcontet.get(nRightChar).GetRect().top + Math.abs((textviewcontet.get(nRightChar).GetRect().top -textviewcontet.get(nRightChar).GetRect().bottom)) / 2;
			
		}		
		int i = nLeftChar;
		Vector<Point> arrBottom = new Vector<Point>();
	
		long top ,left ,right,bottom,bottom2 ,top2,left2,right2;
		top=left=right=bottom=bottom2=top2=left2=right2=0;
		
		// Current line start and height, as in the PDF underline.
		bottom2 =(long) (textviewcontet.get(i).GetRect().bottom + 0.5);
		left2  = (long)(textviewcontet.get(i).GetRect().left + 0.5);
		top2 =textviewcontet.get(i).GetRect().top;
		right2 = (long)(textviewcontet.get(i).GetRect().right + 0.5);

		for (; i <=nRightChar; i++) 
		{
			TextViewContent textarr =textviewcontet.get(i);
			left = (int) (textarr.GetRect().left - 0.5);
         	top = textarr.GetRect().top;
			right = (int) (textarr.GetRect().right + 0.5);
         	bottom = (int) (textarr.GetRect().bottom + 0.5);
			
			// At a line change the finished segment is stored and a new line begins at this
			// character.
			if (Math.abs(bottom - bottom2) > 4) 
			{
				Point point = new Point();
				point.set((int)left2, (int)bottom2); //将线 保存
				arrBottom.add(point);
					
				Point point2 = new Point();
				point2.set((int)right2, (int)bottom2);
				arrBottom.add(point2);
				bottom2 = bottom;
				left2 = left;				
			}			
			right2 = right;
		}
		Point point = new Point();
		point.set((int)(left2), (int)(bottom2));
		arrBottom.add(point);
		Point point2 = new Point();
		point2.set((int)right2, (int)bottom2);
		arrBottom.add(point2);		
		int nBottem = arrBottom.size();
		for (i = 0; i < nBottem - 1; i += 2) 
		{
			Point lt = arrBottom.get(i);
			Point rt = arrBottom.get(i + 1);
			// Points are already in view pixels, so the wave steps of 13 and 10 are unscaled here.
			float fx = lt.x , fy = lt.y ;
			if (sLineStyle.equalsIgnoreCase("0"))
			{
				mCanvas.drawLine(lt.x ,lt.y, rt.x ,rt.y, paint); // 直线
			}
			else if (sLineStyle.equalsIgnoreCase("1")) 
			{
				
				int nIndex = 1;
				float py = 10;
				if (nLineWidth > INK_THICKNESS) {
					nLineWidth = INK_THICKNESS;
				}
				paint.setStrokeWidth(nLineWidth);
				while (nIndex != 0) {
					float nx = fx + 13;
					float ny = fy + py;
					mCanvas.drawLine((int)fx, (int)(fy), (int)nx, (int)ny, paint); // 波浪线
					if (nx >= rt.x) {
						nIndex = 0;
					}
					py = -py;
					fx = nx;
					fy = ny;
				}
			} 
			else if (sLineStyle.equalsIgnoreCase("2"))
			{
				
				Path path = new Path();
				path.moveTo(lt.x , lt.y );
				path.lineTo(rt.x ,rt.y );
				mCanvas.drawPath(path, paint);
				
			}
		}		
		if (sContent != null && !sContent.equals("")) {
			float bx = pt.x,by = pt.y; //位图绘制坐标
			mCanvas.drawBitmap(notetipbmp, bx,by - (notetipbmp.getHeight() /2), paintTip); //绘制笔记图标
		}
	
	}
	 /**
	   @函数名：ShowDrawing 
	   @内容摘要：显示绘画笔记（手绘、直线、箭头、椭圆、矩形）
	   @参数：
	         [in]  String strType   类型
	 */
	 private  void ShowDrawing(String strType){

    	// This local shadows the field. It holds the icon anchor, tracked as the point with the
    	// largest y among the x,y pairs.
    	PointF ptArrPos = new PointF();
    	// Stroke-only pen with round joins and caps so freehand strokes and shape outlines have
    	// smooth corners.
    	Paint Pen = new Paint();
    	Pen.setAntiAlias(true);    //抗锯齿    
    	Pen.setDither(true);
    	Pen.setStrokeJoin(Paint.Join.ROUND); //设置笔刷转弯处的连接风格为圆弧
    	Pen.setStrokeCap(Paint.Cap.ROUND); //设置笔刷端点为圆形
    	Pen.setStyle(Paint.Style.STROKE);  //设置空心的样式
    	// Unlike the highlight and underline paints, the drawing width scales with zoom.
    	Pen.setStrokeWidth(nLineWidth * mfZoom); //画笔宽度随显示放大倍数缩放
    	Pen.setARGB(PenColors[0],PenColors[1],PenColors[2],PenColors[3]);
    	
    
    	// Text before <Notes> holds the coordinate elements; without <Notes> the whole XML is
    	// scanned for them.
    	String repValue = nParseNoteXml.GetXmlData();
    	String stringPoints = "";
    	int findInt = repValue.indexOf("<Notes>");
		String sContent = "";
		if (findInt != -1) {
			sContent = repValue.substring(findInt, repValue.length());
			
			sContent = sContent.substring("<Notes>".length() ,sContent.length()
						- "</Notes>".length());
			stringPoints = repValue.substring(0, findInt);	
		}else{
			stringPoints = repValue.substring(0, repValue.length());
		}
    		
    	Vector<Float> arr = new Vector<Float>();
    	// Captures the text of each element that contains no '<' or '/', so "<X>12.5</X><Y>40</Y>"
    	// yields 12.5 and 40 in order, read as alternating x and y values.
    	Pattern p = Pattern.compile(">([^</]+)</");
        Matcher m = p.matcher(stringPoints);
       // 查找，或许出不止能被匹配的子串，则需要循环查找，这里用while。
        while(m.find()) {
        	arr.add(Float.valueOf(m.group(1)).floatValue());
        }
    	
    	
    	// Needs at least two numbers. The icon anchor is the point with the largest y, checking y
    	// values at odd indexes; on a tie the earliest point stays.
    	ptArrPos.y = arr.get(1); //初始化
    	ptArrPos.x = arr.get(0);
	    for(int i = 3; i < arr.size(); i+=2) 
		{ 			
			if(ptArrPos.y < arr.get(i)) 
			{
				ptArrPos.y = arr.get(i);
				ptArrPos.x = arr.get(i-1);
			}
		}
	   
    					
    	// Type "13" is a freehand stroke; the other shape types need exactly four numbers.
    	if (strType.equalsIgnoreCase(String.valueOf(13))) // 普通笔
    	{
    		ArrayList<ArrayList<PointF>>data = new ArrayList<ArrayList<PointF>>();
    		
    		// All points go into a single list, since data is no longer empty after the first
    		// pair. Each pass consumes an x and a y through ++i, so an odd count of numbers
    		// throws.
    		for (int i = 0; i < arr.size(); i++) {
				if(data.size() > 0){
					data.get(data.size()-1).add(new PointF(arr.get(i),arr.get(++i)));				
				}
				
				else{
					ArrayList<PointF> points = new ArrayList<PointF>();
					points.add(new PointF(arr.get(i),arr.get(++i)));
					data.add(points);
				}
				
			}
    		
            Path path = new Path();  
            float startX = 0;  
            float startY = 0;  

            for (ArrayList<PointF> points : data) {   
            	// A single point is drawn as a circle of radius INK_THICKNESS/2 scaled by zoom, so
            	// a tap still leaves a mark.
            	if(points.size() < 2){
            	PointF ptArrPos1 = points.get(0);      
            		mCanvas.drawCircle(ptArrPos1.x*mfZoom, ptArrPos1.y*mfZoom, INK_THICKNESS*mfZoom/2, Pen);   
            	}else{
            		Iterator<PointF> iter = points.iterator();
            		PointF ptArrPos1 = iter.next();   
            		startX = ptArrPos1.x*mfZoom;
            		startY = ptArrPos1.y*mfZoom;
            		path.moveTo(startX, startY);
            		while (iter.hasNext()) {  
            			ptArrPos1 =iter.next();  
            			float endX =  ptArrPos1.x*mfZoom;  
            			float endY =  ptArrPos1.y*mfZoom;  
                 
            			// Each previous point becomes a control point and the midpoint the curve's
            			// end, smoothing the stroke. For (0,0), (10,0), (10,10) at zoom 1 this
            			// gives quadTo(0,0,5,0), quadTo(10,0,10,5), then lineTo(10,10).
            			float cX = (startX+endX)/2;  
            			float cY = (startY+endY)/2;  
                
            			path.quadTo(startX, startY, cX, cY);  
            			startX = endX;  
            			startY = endY;     
            		  }   
            			// The midpoint scheme stops half a segment short, so a straight line
            			// finishes at the last real point.
            			path.lineTo(startX, startY); 
            		  }
            		} 
    		Pen.setStyle(Paint.Style.STROKE);  
    		mCanvas.drawPath(path, Pen);   
    	}
    	else if (arr.size() == 4) 
    	{
    		// The first point is the drag start and the second its end, both scaled by zoom.
    		float x1 = (float) arr.get(0)*mfZoom;
		    float y1 = (float) arr.get(1)*mfZoom;
			float x2 = (float) arr.get(2) *mfZoom;
		    float y2 = (float) arr.get(3)*mfZoom; 
		
			if (strType.equalsIgnoreCase(String.valueOf(1))) // 直线
			{
				mCanvas.drawLine(x1, y1, x2, y2, Pen); // 直线
			}
			else if (strType.equalsIgnoreCase(String.valueOf(2))) // 箭头
			{
				  drawAL(mCanvas, x1, y1, x2, y2,Pen);
			}
			else if (strType.equalsIgnoreCase(String.valueOf(3))) // 几何椭圆
			{
				// min and max normalize the corners, so the oval and rectangle are the same
				// whichever way they were dragged.
				mCanvas.drawOval(Math.min(x1, x2),Math.min(y1, y2), Math.max(x1, x2),Math.max (y1, y2), Pen);
			} 
			else if (strType.equalsIgnoreCase(String.valueOf(4)))	// 几何矩形
			{
				mCanvas.drawRect(Math.min(x1, x2),Math.min(y1, y2), Math.max(x1, x2),Math.max (y1, y2), Pen);
			}
		}
    	
    	// The tip sits at the lowest drawn point (largest y), scaled like the shape.
    	if(sContent != null && !sContent.equals("")){
    		 float bx = ptArrPos.x*mfZoom,by =ptArrPos.y*mfZoom; //位图绘制坐标
     		 mCanvas.drawBitmap(notetipbmp,bx,by-(notetipbmp.getHeight()/2),paintTip);
     	} 	   
    }
	 
	/**
	 * Draws a line from (sx,sy) to (ex,ey) with two barbs at the end. Each barb tip is 30 units
	 * back along the line and 20 units to one side. For a line from (0,0) to (100,0), the barbs
	 * end at (70,-20) and (70,20).
	 */
	public  void drawAL(Canvas canvas, float sx, float sy, float ex, float ey,Paint Pen) { 

	      double H = 30; // 箭头高度 
	
	      double L = 20; // 底边的一半 
	
	     // About 0.588 radians, the angle between the line and each barb for a 30-long, 40-wide
	     // head.
	     double awrad = Math.atan(L / H); // 箭头角度 
	
	     double arraow_len = Math.sqrt(L * L + H * H); // 箭头的长度 
	
	      // The line's direction rotated each way by that angle and scaled to sqrt(20*20 + 30*30),
	      // about 36.06, gives the vector from each barb tip to the arrow's end point.
	      double[] arrXY_1 = rotateVec(ex - sx, ey - sy, awrad, true, arraow_len); 
	
	     double[] arrXY_2 = rotateVec(ex - sx, ey - sy, -awrad, true,arraow_len); 
	
	    
             // Subtracting the rotated vector steps back from the end point to a barb tip.
             double x_3 = ex - arrXY_1[0]; // (x3,y3)是第一端点
	
	     double y_3 = ey - arrXY_1[1]; 
	
	     double x_4 = ex - arrXY_2[0]; // (x4,y4)是第二端点
	
	     double y_4 = ey - arrXY_2[1]; 
	
	    
                 float H1 = (float) x_3; 
	
	     float I1 = (float) y_3; 
	
	     float J1 = (float) x_4;  
	
	     float K1 = (float) y_4; 
	
	    
                // The shaft is drawn first, then the two barbs from the end point.
                canvas.drawLine(sx, sy, ex, ey, Pen);
	
	    canvas.drawLine(ex, ey, H1, I1, Pen);
	
	    canvas.drawLine(ex, ey, J1, K1, Pen);
	
	    } 	
	

	 /**
	  * Rotates the vector (px,py) by ang radians using the standard rotation formula, then scales
	  * it to newLen. Results are written only when isChLen is true; otherwise the returned array
	  * holds two zeros. A zero-length vector gives d = 0, and 0/0 makes both components NaN.
	  */
	 public  double[] rotateVec(float px, float py, double ang,  
		        boolean isChLen, double newLen) {  
		      
		      double mathstr[] = new double[2];  
		      // 矢量旋转函数，参数含义分别是x分量、y分量、旋转角、是否改变长度、新长度  
		      double vx = px * Math.cos(ang) - py * Math.sin(ang);  
		      double vy = px * Math.sin(ang) + py * Math.cos(ang);  
		      if (isChLen) {  
		          double d = Math.sqrt(vx * vx + vy * vy);  
		          vx = vx / d * newLen;  
		          vy = vy / d * newLen;  
		          mathstr[0] = vx;  
		          mathstr[1] = vy;  
		       }  
		      return mathstr;  
		  } 
			
}
