/*
 * Shows one page of a document as an Android ViewGroup with several stacked child views. setPage
 * sizes the page to fit the parent and renders it in the background into a full-page bitmap. When
 * the page is zoomed, updateHq renders a sharper patch for just the visible area. An overlay view
 * draws search boxes, the text selection, strokes being drawn, bookmarks and annotations, and a
 * magnifier view shows a capture around the selected character. Page text and stored strokes are
 * in page units; they become view pixels through scale = mSourceScale * width / mSize.x, and touch
 * points become view-relative by subtracting getLeft()/getTop(). setPage must run before layout,
 * drawing, selection or hit-testing, because it sets mSize and mSourceScale and creates the
 * overlay views these depend on.
 */
package com.zalratec.bookreadpdf.bookreadslideview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.pelviro.digitallibrary.data.dao.BookNoteDao;
import com.zalratec.booknotes.BookNoteType;
import com.zalratec.booknotes.OnDrawBookNotes;
import com.zalratec.booknotes.ParseNoteXml;
import com.zalratec.ycanbookreader.R;
import com.pelviro.PDFText;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Subclasses supply the tasks that render a page region into a bitmap, the page's character boxes,
 * and hooks that draw bookmarks, annotations, selection handles and the magnifier; everything else
 * here is shared.
 */
public abstract class PageView extends ViewGroup {
	protected final Context mContext;
	protected int mPageNumber;
	protected Point mSize;   // Size of page at minimum zoom
	/**
	 * Page units to pixels at minimum zoom. Example: a 600x800 page in a 1080x1920 parent gives
	 * min(1.8, 2.4) = 1.8, so mSize becomes 1080x1440.
	 */
	protected float mSourceScale;

	private View mBigGlassView;				//放大镜字符视图
	private ImageView mEntire;            // Image rendered at minimum zoom
	private Bitmap mEntireBm;
	/**
	 * Scales mEntireBm, which is rendered at mSize, up to the current view size; it is recomputed
	 * in onLayout whenever the view size changes.
	 */
	private Matrix mEntireMat;
	private CancellableAsyncTask<Void,Void> mDrawEntire;

	private int mselDirRection = 0;			//选择文字方向，默认为0
	/**
	 * Indexes into mText for the two ends of the selection; -1 means unset. Either end may be the
	 * larger one, because drawing uses their min and max.
	 */
	private int mSelTextLeftIndex = -1;		//字符选择的index
	private int mSelTextRightIndex = -1;		
	private RectF mItemSelectBox;
	/**
	 * Last touch point relative to this view; -1 in either coordinate stops the magnifier from
	 * drawing.
	 */
	private float mMousePtx = -1;
	private float mMousePty = -1;

	/**
	 * Bound to the thread that builds the view; it runs the delayed step that shows the busy
	 * indicator.
	 */
	private final Handler mHandler = new Handler();

	/**
	 * Screen mode read in the overlay's onDraw: 2 puts a translucent black background on the
	 * overlay, 0 clears it, and any other value leaves the last background as it was.
	 */
	protected long m_lmode= -1;

	private ImageView mPatch;
	private Point mPatchViewSize; // View size on the basis of which the patch was created
	private Rect mPatchArea;
	/**
	 * Bitmap passed in by the caller; each patch render writes into it, and it is shown in mPatch
	 * once the render finishes.
	 */
	private Bitmap mPatchBm;
	private CancellableAsyncTask<Void,Void> mDrawPatch;
	private View mSearchView;
	/**
	 * True from reinit until setPage; search boxes are drawn only while this is false.
	 */
	private boolean mIsBlank;
	private ImageView mBusyIndicator;
	private Point mParentSize;
	private List<Rect> mSearchBoxes;
	private static final int HIGHLIGHT_COLOR = 0x802572AC;
	private static final int BACKGROUND_COLOR = 0xFFFFFFFF;
	private static final int PROGRESS_DIALOG_DELAY = 200;
	/**
	 * Shape being drawn, read in the overlay's onDraw: 13 is freehand, 1 line, 2 arrow, 3 oval, 4
	 * rectangle.
	 */
	protected long m_ldrawmode = -1;
	private boolean mHighlightLinks;
	private BookNoteDao mBookNoteDao =null;	
	protected  OnDrawBookNotes mDrawBookNote = null;	
	/**
	 * Strokes in page units, one inner list per stroke; each list starts with the point given to
	 * startDraw.
	 */
	protected ArrayList<ArrayList<PointF>> mDrawing;
	private BookNoteType mBookNoteType = null;
	private Bitmap mCurPageBmpChace = null;
	/**
	 * Gives the anonymous View subclasses below a handle on this page, since inside them `this` is
	 * the inner view.
	 */
	private PageView mPageView = this;
	/**
	 * Page offset in the parent, captured in selectText; the magnifier adds it to character
	 * positions.
	 */
	private int pageLeft = -1;
	private int pageTop = -1;
	/**
	 * Cached character boxes; it is reloaded through getText in selectText, getcharposfromptarr
	 * and GetCommentByPoint.
	 */
	private List<PDFText> mText;
	/**
	 * Character index found by selectText; the magnifier reads mText at this index.
	 */
	private int newindex = -1;
	private boolean bDrawGlass = false;
	/**
	 * Static, so it is shared by all instances: each setPage adds one and each completed full-page
	 * render removes one.
	 */
	protected static int loadpagecomplete =0;

	/**
	 * mEntireBm is sized to the parent because the page at minimum zoom always fits inside it. The
	 * null checks always pass here, since the fields start as null, so each instance builds its
	 * own note helpers.
	 */
	public PageView(Context context,
					Point parentSize,
					Bitmap sharedHqBm) {
		super(context);
		mContext = context;
		mParentSize = parentSize;
		setBackgroundColor(BACKGROUND_COLOR);
		mEntireBm = Bitmap.createBitmap(parentSize.x, parentSize.y, Bitmap.Config.ARGB_8888);
		mPatchBm = sharedHqBm;
		mEntireMat = new Matrix();
		if(null == mBookNoteDao)
		{
			mBookNoteDao = new BookNoteDao(mContext);
		}
		if(null == mDrawBookNote)
		{
			mDrawBookNote = new OnDrawBookNotes(mContext);
		}
		if(null == mBookNoteType)
		{
			mBookNoteType = new BookNoteType(mContext);
		}
	}

	/**
	 * Returns the view to a blank state. Pending render tasks are stopped before the images are
	 * cleared, and a known mSize is kept so layout can still size the page; only a page that was
	 * never set falls back to the parent size.
	 */
	private void reinit() {
		// Cancel pending render task
		if (mDrawEntire != null) {
			mDrawEntire.cancelAndWait();
			mDrawEntire = null;
		}

		if (mDrawPatch != null) {
			mDrawPatch.cancelAndWait();
			mDrawPatch = null;
		}

		mIsBlank = true;
		mPageNumber = 0;

		if (mSize == null)
			mSize = mParentSize;

		if (mEntire != null) {
			mEntire.setImageBitmap(null);
			mEntire.invalidate();
		}

		if (mPatch != null) {
			mPatch.setImageBitmap(null);
			mPatch.invalidate();
		}

		mPatchViewSize = null;
		mPatchArea = null;

		mSearchBoxes = null;

		mSelTextLeftIndex = -1;
		mSelTextRightIndex = -1;
		mItemSelectBox = null;
	}

	/**
	 * Resets the page like reinit and also removes the busy indicator that blank or setPage added.
	 */
	public void releaseResources() {
		reinit();

		if (mBusyIndicator != null) {
			removeView(mBusyIndicator);
			mBusyIndicator = null;
		}
	}

	/**
	 * reinit stops the tasks that render into these bitmaps before the references are dropped.
	 */
	public void releaseBitmaps() {
		reinit();
		mEntireBm = null;
		mPatchBm = null;
	}

	/**
	 * Shows the busy indicator at once and keeps it; setPage's render task sees it is already
	 * present and adds no second one.
	 */
	public void blank(int page) {
		reinit();
		mPageNumber = page;

		if (mBusyIndicator == null) {
			mBusyIndicator = new ImageView(mContext);
			mBusyIndicator.setBackgroundResource(R.drawable.loadingfile);
			addView(mBusyIndicator);
		}

		setBackgroundColor(BACKGROUND_COLOR);
	}

	/**
	 * Starts a new full-page render, computes the page size at minimum zoom, and creates the
	 * image, magnifier and overlay views the first time it runs. Adding them in that order stacks
	 * the overlay above the magnifier and the image.
	 */
	public void setPage(int page, PointF size) {
		// Counted before any early work so that the render callback's decrement balances it.
		loadpagecomplete++;
		// Cancel pending render task
		if (mDrawEntire != null) {
			mDrawEntire.cancelAndWait();
			mDrawEntire = null;
		}

		mIsBlank = false;

		// Highlights may be missing because mIsBlank was true on last draw
		if(mSearchView!=null)
		{
			mSearchView.invalidate();
		}

		mPageNumber = page;
		if (mEntire == null) {
			mEntire = new OpaqueImageView(mContext);
			mEntire.setScaleType(ImageView.ScaleType.MATRIX);
			addView(mEntire);
		}

		// Calculate scaled size that fits within the screen limits
		// This is the size at minimum zoom
		mSourceScale = Math.min(mParentSize.x/size.x, mParentSize.y/size.y);
		Point newSize = new Point((int)(size.x*mSourceScale), (int)(size.y*mSourceScale));
		mSize = newSize;

		mEntire.setImageBitmap(null);
		mEntire.invalidate();

		{
			// Render the page in the background
			mDrawEntire = new CancellableAsyncTask<Void,Void>(getDrawPageTask(mEntireBm, mSize.x, mSize.y, 0, 0, mSize.x, mSize.y)) {

				public void onPreExecute() {
					setBackgroundColor(BACKGROUND_COLOR);
					mEntire.setImageBitmap(null);
					mEntire.invalidate();

					// If the page has been blanked then a progress dialog will already have been set
					// up to appear after a delay. If we set up another one here we will have two
					// dialogs. So skip starting the timer.
					if (mBusyIndicator == null) {
						// Delay showing the busy indicator so it only appears if there is a
						// significant delay
						mBusyIndicator = new ImageView(mContext);
						mBusyIndicator.setBackgroundResource(R.drawable.loadingfile);
						addView(mBusyIndicator);
						mBusyIndicator.setVisibility(INVISIBLE);
						mHandler.postDelayed(new Runnable() {
							public void run() {
								if (mBusyIndicator != null)
									mBusyIndicator.setVisibility(VISIBLE);
							}
						}, PROGRESS_DIALOG_DELAY);
					}
				}

				public void onPostExecute(Void result) {
					removeView(mBusyIndicator);
					mBusyIndicator = null;
					mEntire.setImageBitmap(mEntireBm);
					mEntire.invalidate();
					// Once the image is in place the view background is cleared, so only the image
					// shows.
					setBackgroundColor(Color.TRANSPARENT);
					loadpagecomplete--;
					if(mSearchView!=null)
					{
						mSearchView.invalidate();
					}
				}
			};
			mDrawEntire.execute();
		}

		// The magnifier is created once per instance and later setPage calls reuse it.
		if(mBigGlassView == null)
		{
			mBigGlassView = new View(mContext) {
				@Override
				protected void onDraw(final Canvas canvas) 
				{
					super.onDraw(canvas);

					//画图
					if(mMousePtx == -1 || mMousePty == -1)
					{
						return;
					}

					if(bDrawGlass)
					{
						// Current pixels per page unit. Example: mSourceScale 1.8, width 2160
						// after a 2x zoom, mSize.x 1080 gives 3.6.
						final float scale = mSourceScale*(float)getWidth()/(float)mSize.x;
						
						View mainrootview = mPageView.getRootView();

						// The magnifier detaches itself while GetBigglassBmp captures from the
						// root view, then re-attaches. addView appends, so afterwards it is the
						// last child.
						mPageView.removeView(mBigGlassView);

						// newindex must be a valid index into mText here, as set by selectText
						// when it finds a character.
						PDFText textinfo = mText.get(newindex);
						double dbTempRal = textinfo.GetTextLeft()*scale;
						// Character left edge in view pixels plus the page's left offset in its
						// parent, so the capture is placed in parent coordinates.
						long textX =  (long)dbTempRal + (long)pageLeft;

						dbTempRal = textinfo.GetTextTop()*scale;
						long textY =  (long)pageTop + (long)dbTempRal;

						mCurPageBmpChace = GetBigglassBmp(mainrootview,textX,textY);
						mPageView.addView(mBigGlassView);
						if(null != mCurPageBmpChace)
						{
							AddBookNoteSelectBigglass(canvas,mCurPageBmpChace,mMousePtx,mMousePty,pageLeft,pageTop);
						}
					}
				}
			};

			addView(mBigGlassView);
		}

		// The overlay is created once and redrawn through invalidate by every setter that changes
		// what it shows.
		if (mSearchView == null) {
			mSearchView = new View(mContext) {
				@Override
				protected void onDraw(final Canvas canvas) {
					super.onDraw(canvas);
					// Work out current total scale factor
					// from source to view
					final float scale = mSourceScale*(float)getWidth()/(float)mSize.x;
					final Paint paint = new Paint();
					if (!mIsBlank && mSearchBoxes != null) {
						// Brown fill at alpha 100 of 255, so the page text shows through the
						// search boxes.
						paint.setARGB(100, 139, 69, 19); //棕色

						//Draw search box
						for (int i = 0; i < mSearchBoxes.size(); ++i) {
							Rect mbox = mSearchBoxes.get(i);
							canvas.drawRect(mbox.left*scale, mbox.top*scale, 
											mbox.right*scale, mbox.bottom*scale, paint);
						} 
					}

					// Highlights every character from the lower to the higher index, inclusive, so
					// the selection draws the same whichever handle was dragged past the other.
					if(mSelTextLeftIndex != -1 && mSelTextRightIndex != -1 && null != mText)
					{
						paint.setColor(HIGHLIGHT_COLOR);
					    //change color
						int maxIndex = Math.max(mSelTextLeftIndex,mSelTextRightIndex);
						int minIndex = Math.min(mSelTextLeftIndex,mSelTextRightIndex);
					
						for(int nTempIndex = minIndex; nTempIndex <= maxIndex; ++nTempIndex)
						{
							PDFText selInfo = mText.get(nTempIndex);
							canvas.drawRect((float)selInfo.GetTextLeft()*scale, (float)selInfo.GetTextTop()*scale, 
												(float)selInfo.GetTextRight()*scale, (float)selInfo.GetTextBottom()*scale, paint);
						}
					}
					
					// Passes the first and last selected character boxes as [left, top, right,
					// bottom] in view pixels, so the subclass can place the selection handles.
					// This expects mSelTextRightIndex to be set whenever the left index is.
					if (mText != null && mSelTextLeftIndex != -1) {
						PDFText firstSelInfo = mText.get(mSelTextLeftIndex);
						Vector<Float> leftPoints = new Vector<Float>(4);

						leftPoints.add((float)firstSelInfo.GetTextLeft()*scale);
						leftPoints.add((float)firstSelInfo.GetTextTop()*scale); 
						leftPoints.add((float)firstSelInfo.GetTextRight()*scale); 
						leftPoints.add((float)firstSelInfo.GetTextBottom()*scale); 

						PDFText lastSelInfo = mText.get(mSelTextRightIndex);
						Vector<Float> rightPoints = new Vector<Float>(4);
						rightPoints.add((float)lastSelInfo.GetTextLeft()*scale); 
						rightPoints.add((float)lastSelInfo.GetTextTop()*scale); 
						rightPoints.add((float)lastSelInfo.GetTextRight()*scale); 
						rightPoints.add((float)lastSelInfo.GetTextBottom()*scale); 
						drawBookNoteSelectPic(canvas,leftPoints,rightPoints);

						//change big glass view's data
						if(null != mBigGlassView)
						{
							// Redraws the magnifier so it follows the selection as it changes.
							mBigGlassView.invalidate();
						}
					}


					if(mDrawing != null)
					{
					    paint.setAntiAlias(true);
					    paint.setDither(true);				
					    paint.setStrokeJoin(Paint.Join.ROUND);
					    paint.setStrokeCap(Paint.Cap.ROUND);					
					    paint.setStyle(Paint.Style.STROKE);
					    // The stroke is 5 page units wide, so it thickens as the page is zoomed.
					    paint.setStrokeWidth(5.0f*scale);
					    String sztemp = "130,145,44,238";
					    // The split yields four integers in order alpha, red, green, blue,
					    // matching setARGB.
					    String[] szcolorarr = sztemp.split("[,]{1}");
					    paint.setARGB(Integer.parseInt(szcolorarr[0]), 
											Integer.parseInt(szcolorarr[1]), 
											Integer.parseInt(szcolorarr[2]), 
											Integer.parseInt(szcolorarr[3]));

					    // Each stroke is smoothed with quadTo: the previous point is the control
					    // point and the midpoint to the next point is the end. Example at scale 1
					    // with points (0,0),(10,0),(20,10): moveTo(0,0), quadTo(0,0,5,0),
					    // quadTo(10,0,15,5), then lineTo(20,10) reaches the last point.
					    if(m_ldrawmode == 13) // freehand
					    {
					        Path  mPath=new Path(); 
						    for(ArrayList<PointF> arrList : mDrawing) 
						    { 
								if(arrList.size()>=2) 
								{ 
							      	float mX=0,mY=0; 
							      	//移动的开始位置 
							      	Iterator<PointF> iter=arrList.iterator(); 
							      	PointF cp=iter.next(); 
								    mPath.moveTo(cp.x*scale, cp.y*scale); 
								    mX=cp.x*scale; 
								    mY=cp.y*scale; 
								    //循环遍历PointF进行Path的绘制 
								    while(iter.hasNext()) 
								    { 
								      	PointF cp2=iter.next(); 
								      	float x=cp2.x*scale; 
								      	float y=cp2.y*scale; 
								      	mPath.quadTo(mX, mY, (x+mX)/2, (y+mY)/2); 
								      	mX=x; 
								      	mY=y; 
								    } 
								    mPath.lineTo(mX, mY); 
								} 
								else
								{
									// A stroke with one point is drawn as a dot whose radius is
									// half the stroke width.
									PointF pt = arrList.get(0);
									float fptCircleX = pt.x*scale;
									float fptCircleY = pt.y*scale;
									float fRadius = 5.0f*scale/2;
									canvas.drawCircle(fptCircleX,fptCircleY,fRadius,paint); 
								}
					     } 
					     paint.setStyle(Paint.Style.STROKE); 
					     // All multi-point strokes share one Path, which is drawn in one call
					     // after the loop.
					     canvas.drawPath(mPath, paint); 
					 }
					 else
					 {
						// Shapes use only the first stroke, from its first to its last point;
						// later strokes are ignored and a single-point stroke draws nothing.
						ArrayList<PointF> arrList = mDrawing.get(0);
						if(arrList.size() >= 2)
						{
							PointF knownStart = arrList.get(0);
							float fStartX = knownStart.x*scale;
							float fStartY = knownStart.y*scale;

							PointF knownEnd = arrList.get(arrList.size()-1);
							float fEndX = knownEnd.x*scale;
							float fEndY = knownEnd.y*scale;
							
							if(m_ldrawmode == 1) // line
								canvas.drawLine(fStartX,fStartY,fEndX,fEndY,paint);
							else if(m_ldrawmode == 2) // arrow
								mDrawBookNote.drawAL(canvas,fStartX,fStartY,fEndX,fEndY,paint);
							else if(m_ldrawmode == 3) // oval
							{
								// Sorting the corners lets the user drag in any direction;
								// otherwise a right-to-left drag would give an inverted rectangle.
								float fRLeft = Math.min(fStartX,fEndX);
								float fRTop = Math.min(fStartY,fEndY);
								float fRRight = Math.max(fStartX,fEndX);
								float fRBottom = Math.max(fStartY,fEndY);
								RectF oval = new RectF(fRLeft,fRTop,fRRight,fRBottom); 
					        	canvas.drawOval(oval,paint); 
							}
							else if(m_ldrawmode == 4) // rectangle
							{
								float fRLeft = Math.min(fStartX,fEndX);
								float fRTop = Math.min(fStartY,fEndY);
								float fRRight = Math.max(fStartX,fEndX);
								float fRBottom = Math.max(fStartY,fEndY);
								canvas.drawRect(fRLeft,fRTop,fRRight,fRBottom,paint); 
							}
						}
					 }
					}

					// Drawn after the selection and strokes, so bookmarks and annotations sit
					// above them.
					drawBookMark(canvas);
					drawAnnotations(canvas,scale);
					
					if(m_lmode == 2)
					{
                         mSearchView.setBackgroundColor(0x88000000);
						}else if(m_lmode == 0){
							mSearchView.setBackgroundColor(Color.TRANSPARENT);
						 }
					
				}

			};
		
			addView(mSearchView);
		}
		requestLayout();
	}

	public void SetBigGlassViewVisble(boolean bDraw)
	{
		bDrawGlass = bDraw;
	}


  /**
   * Returns the index of the character under the point, or else the nearest one. startX/startY are
   * in parent coordinates. The method expects getText to return a list, and returns -1 if the list
   * is empty.
   */
  public int selectText(float startX, float startY)
  {
	  final float scale = mSourceScale*(float)getWidth()/(float)mSize.x;
	  PDFText firstSelInfo = null;
	  PDFText lastSelInfo = null;

	  mText = getText();
	  newindex = getcharposfromptarr(startX,startY);

	  int leftIndex = -1;
	  int rightIndex = -1;

	 double drawX1 = 0.0f;
	 double drawY1 = 0.0f;
	 double drawX2 = 0.0f;
	 double drawY2 = 0.0f;
	 
	 // Fallback search. A character whose vertical span, padded by 4 px, contains the point is on
	 // the same line, and the one whose left edge is nearest in x wins. Any same-line match beats
	 // the nearest-line candidate.
	 if(newindex == -1)
		{
		float tempstartX = startX-getLeft();
		float tempstartY = startY-getTop();
			 
	   PointF startPt = new PointF(tempstartX,tempstartY);
	   //对于所选的点，判断该点到矩阵距离
	   for(int nIndex=0; nIndex < mText.size(); ++nIndex)
	   {
		 final PDFText textInfo = mText.get(nIndex);
		 //从左向右，从上到下
		 drawX1 = textInfo.GetTextLeft()*scale;
		 drawY1 = textInfo.GetTextTop()*scale;
		 drawX2 = textInfo.GetTextRight()*scale;
		 drawY2 = textInfo.GetTextBottom()*scale;
		 
		 if(drawY1-4 <= startPt.y
		 	&& drawY2+4 >= startPt.y) // 同一行，选着距离start点最近的字符
		 {
		 	if(null != firstSelInfo) //找到第一个同一行的字符信息
			{
				double dbFirstLeft = firstSelInfo.GetTextLeft()*scale;
				if(Math.abs(dbFirstLeft-startPt.x) > Math.abs(drawX1-startPt.x))
				{
				   firstSelInfo = textInfo;
				   leftIndex = nIndex;
				}
			}
			else
			{
			   firstSelInfo = textInfo;
			   leftIndex = nIndex;
			}
		 }
		 else //选着离start点距离最近的行
		 {
		   if(null != lastSelInfo)
		   {			
				// 行距相差不足4个像素时再比较水平距离
				if(!(Math.abs(lastSelInfo.GetTextBottom()*scale-startPt.y) > 
						Math.abs(drawY2-startPt.y)+4))
				{
					if(!(Math.abs(lastSelInfo.GetTextBottom()*scale-startPt.y) > 
							Math.abs(drawY2-startPt.y)-4))
						continue;

					if(!(Math.abs(lastSelInfo.GetTextLeft()*scale-startPt.x) > Math.abs(drawX1-startPt.x)))
						continue;
				}
		   }
		   lastSelInfo = textInfo;
		   rightIndex = nIndex;
		 }
	  }
	 if(null == firstSelInfo)
	 	leftIndex = rightIndex;
		
		newindex = leftIndex;
	}
	 // Saved for the magnifier, which needs the page offset that applied when the selection was
	 // made.
	 pageLeft = getLeft();
	 pageTop = getTop();
	
	 return newindex;
  }

	public void SetSelectdirection( int selDirection ) 
	{
		mselDirRection = selDirection;
	}
	
	public int getSelTextDir()
	{
	   return mselDirRection;
	}

	/**
	 * Records the handle index and the touch point relative to this view; the magnifier draws at
	 * that point.
	 */
	public void refreshLeftIndex(int left,float nx,float ny)
	{
		mSelTextLeftIndex = left;
		mMousePtx = nx-getLeft();
		mMousePty = ny-getTop();
	}

	public int getLeftIndex()
	{
		return mSelTextLeftIndex;
	}

	public void refreshRightIndex(int rightIndex,float nx,float ny)
	{
		mSelTextRightIndex = rightIndex;
		mMousePtx = nx-getLeft();
		mMousePty = ny-getTop();
	}

	public int getRightIndex()
	{
		return mSelTextRightIndex;
	}

	/**
	 * Character box in current view pixels; the text is loaded on first use.
	 */
	public RectF getTextIndexRect(int textIndex)
	{
		float scale = mSourceScale*(float)getWidth()/(float)mSize.x;
		
		if(null == mText)
			mText = getText();
		
		PDFText selInfo = mText.get(textIndex);
		return new RectF((float)selInfo.GetTextLeft()*scale,(float)selInfo.GetTextTop()*scale,
							(float)selInfo.GetTextRight()*scale,(float)selInfo.GetTextBottom()*scale);
	}

	public void setSearchBoxes(List<Rect> searchBoxes) 
	{
		mSearchBoxes = searchBoxes;
		if (mSearchView != null)
		{
			mSearchView.invalidate();
		}
	}

  public void setAddBookMark()
  {
	 if (mSearchView != null)
	 {
		mSearchView.invalidate();
	 }
  }

	/**
	 * Hit-tests the selection handles: the point is made view-relative, and ClickSelectPic gets
	 * both end boxes. Returns 0 when there is no selection.
	 */
	public int GetSelectPicPos(float x, float y) 
	{
		Vector<Float> pagePtv = ClientToPage(x,y);
		if(null != mText && mSelTextLeftIndex != -1)
		{
		  final float scale = mSourceScale*(float)getWidth()/(float)mSize.x;
		  final PDFText selInfo = mText.get(mSelTextLeftIndex);

        Vector<Float> leftPoints = new Vector<Float>(4);
		leftPoints.add((float)selInfo.GetTextLeft()*scale); 
		leftPoints.add((float)selInfo.GetTextTop()*scale); 
		leftPoints.add((float)selInfo.GetTextRight()*scale); 
		leftPoints.add((float)selInfo.GetTextBottom()*scale);   


		final PDFText lastSelInfo = mText.get(mSelTextRightIndex);
		Vector<Float> rightPoints = new Vector<Float>(4);
		rightPoints.add((float)lastSelInfo.GetTextLeft()*scale); 
		rightPoints.add((float)lastSelInfo.GetTextTop()*scale); 
		rightPoints.add((float)lastSelInfo.GetTextRight()*scale); 
		rightPoints.add((float)lastSelInfo.GetTextBottom()*scale); 
		return ClickSelectPic(leftPoints,rightPoints,pagePtv.get(0),pagePtv.get(1));
		}

		return 0;
	}

	//fileKey 和 pageNum 用于查找存储的笔记
	public String GetCommentByPoint(float x, float y,String fileKey) 
	{
		int pageNumber = getPage();
	 
		//查找该页面的批注
		List<Map<String, Object>> bookNote = null;
		bookNote = mBookNoteDao.findPageNumList(fileKey,String.valueOf(pageNumber));
		if(null == bookNote || bookNote.size() == 0)
			return "";
			
  	    final float scale = mSourceScale*(float)getWidth()/(float)mSize.x;
		Vector<Float> pagePtv = ClientToPage(x,y);

		float mouseX = pagePtv.get(0);
		float mouseY = pagePtv.get(1);
	
  		Map<String,String> spanexp = new HashMap<String,String>();
		int curpagebooknoteobjectcount = bookNote.size();
		Map<String,Object> temp = null; 
		int ntemppagenum;
		String szBookNote = null;
		ParseNoteXml noteXml = null;
		String szBookNoteType = null;
    
   		for(int nptr=0;nptr<curpagebooknoteobjectcount;nptr++)
		{
			temp = bookNote.get(nptr);
			ntemppagenum = Integer.parseInt(String.valueOf(temp.get("pageNum"))); 
			// Records are filtered by page again, comparing the stored pageNum as an integer.
			if(ntemppagenum == pageNumber)
			{
			    szBookNote = temp.get("context").toString(); 
				noteXml = new ParseNoteXml(getContext());
				noteXml.ParseNoteXmlData(szBookNote);
				szBookNoteType = noteXml.GetAttributeValue("Type");
				String szBookNoteID = noteXml.GetAttributeValue("NoteID");
				String szBookNoteData = noteXml.GetXmlData();

				// 图形批注（9、10 为文字选择类批注）
				if(Integer.parseInt(szBookNoteType) != 9 &&
						 Integer.parseInt(szBookNoteType) != 10)
				{
					  // The shape's coordinates are the part before <Notes>; when there is no
					  // <Notes>, the whole data is used.
					  int nBeginPos = szBookNoteData.indexOf("<Notes>");
					  String szTemp1 = nBeginPos != -1
							  ? szBookNoteData.substring(0,nBeginPos)
							  : szBookNoteData.substring(0,szBookNoteData.length());

					  //取y坐标点最大的位置，文字为空不显示
					  Vector<Float> vDrawPos = new Vector<Float>();
					  // Collects every element text into a flat list x0, y0, x1, y1 and so on.
					  // Example: "<a>10</a><b>20</b>" gives 10, 20. Each element text must parse
					  // as a float.
					  Pattern pag = Pattern.compile(">([^</]+)</");
					  Matcher matcher = pag.matcher(szTemp1);
					  while(matcher.find())
					  {
						   vDrawPos.add(Float.valueOf(matcher.group(1)));
					  }

					  PointF pMax = new PointF();
			
		               // Finds the point with the largest y; the bubble is anchored there,
		               // extending right by the bitmap width and centred vertically.
		               pMax.y = vDrawPos.get(1).floatValue();
		               pMax.x = vDrawPos.get(0).floatValue();
			
					  for(int i=3;i<vDrawPos.size();i+=2)
					  {
						  if(pMax.y < vDrawPos.get(i).floatValue())
						  {
							pMax.y = vDrawPos.get(i).floatValue(); 
							pMax.x = vDrawPos.get(i-1).floatValue(); 
						  }
					  }
			
					  // The text between <Notes> and </Notes> is the comment. When it is empty or
					  // missing, no bubble is drawn or hit-tested.
					  String szTemp3 = "";
					  if(nBeginPos != -1)
					  {
						  String szTemp2 = szBookNoteData.substring(nBeginPos,szBookNoteData.length());
						  // Strips the opening and closing tag lengths, assuming the data ends
						  // with </Notes>.
						  szTemp3 = szTemp2.substring("<Notes>".length(),szTemp2.length() - "</Notes>".length());
					  }
					  if(null != szTemp3 && szTemp3.length() != 0)
					  {
                           // The bubble's size is the bitmap's pixel size and is not scaled; only
                           // its anchor point is multiplied by scale.
                           Bitmap bmBookNoteBmp = BitmapFactory.decodeResource(getContext().getResources(),R.drawable.notetip); //气泡
						   long dwBookNoteCommentWidth = bmBookNoteBmp.getWidth();
						   int dwBookNoteCommentHeight = bmBookNoteBmp.getHeight();
						   RectF commentBox = new RectF(pMax.x*scale,
												   pMax.y*scale-dwBookNoteCommentHeight/2,
												   pMax.x*scale+dwBookNoteCommentWidth,
												   pMax.y*scale+dwBookNoteCommentHeight/2);
					   		 if(commentBox.contains(mouseX,mouseY))
							 {
								 return szBookNoteID+"@"+"notetip";
							 }
					  }

					// Line and arrow: a point outside the endpoints' bounding box, padded by
					// 4*scale, moves on to the next note. Vertical and horizontal lines are tested
					// directly, before the slope division.
					if(Integer.parseInt(szBookNoteType) == 1 || 
						Integer.parseInt(szBookNoteType) == 2) // line, arrow
					{
						PointF startPoint = new PointF(vDrawPos.get(0).floatValue()*scale,vDrawPos.get(1).floatValue()*scale);
						PointF endPoint = new PointF(vDrawPos.get(2).floatValue()*scale,vDrawPos.get(3).floatValue()*scale);
						if (startPoint .x < endPoint .x)
						{
							if (mouseX + 4 * scale < startPoint .x || mouseX -4 * scale > endPoint.x)
							{
								continue;
							}
						}
						else
						{
							if (mouseX -4 * scale > startPoint .x || mouseX + 4*scale < endPoint.x)
							{
								continue;
							}
						}
						if (startPoint .y < endPoint.y)
						{
							if (mouseY + 4 * scale < startPoint .y || mouseY - 4 * scale > endPoint.y )
							{
								continue;
							}
						}
						else
						{
							if (mouseY -4 * scale > startPoint .y || mouseY + 4 * scale < endPoint.y )
							{
								continue;
							}
						}
						if (startPoint .x == endPoint .x && Math.abs(startPoint .x - mouseX ) < 4 * scale)
						{
							return  szBookNoteID + "@" + "notebook";
						}
						if (startPoint.y == endPoint.y && Math.abs(startPoint.y - mouseY) < 4 * scale)
						{
							return  szBookNoteID + "@" + "notebook";
						}
						float dbTemp2 = startPoint .y - endPoint .y;
						float dbTemp1 = startPoint .x - endPoint .x;
						// Perpendicular distance to the line through start with slope k. Example
						// at scale 1: start (0,0), end (100,100), mouse (50,52) gives k=1 and
						// |50-52|/sqrt(2) = 1.41 < 4, so it is a hit.
						double dbTemp3 = dbTemp2/dbTemp1;
						if (Math.abs(dbTemp3*(mouseX - startPoint .x) - mouseY + startPoint .y)/Math.sqrt(1+dbTemp3*dbTemp3) < 4.0*scale )
						{
							return   szBookNoteID + "@" + "notebook";
						}
					}
					else if(Integer.parseInt(szBookNoteType) == 3 ||
							Integer.parseInt(szBookNoteType) == 4) // oval, rectangle
					{ 
					   // An oval is hit-tested by its bounding rectangle, so points just outside
					   // the ellipse but inside its corners also count.
					   RectF tmprect = new RectF(Math.min(vDrawPos.get(0).floatValue()*scale,vDrawPos.get(2).floatValue()*scale),
						   						Math.min(vDrawPos.get(1).floatValue()*scale,vDrawPos.get(3).floatValue()*scale),
						   						Math.max(vDrawPos.get(0).floatValue()*scale,vDrawPos.get(2).floatValue()*scale),
						   						Math.max(vDrawPos.get(1).floatValue()*scale,vDrawPos.get(3).floatValue()*scale));
				    	if(tmprect.contains(mouseX,mouseY))
						{
							return  szBookNoteID + "@" + "notebook";
						}
					}
					else if(Integer.parseInt(szBookNoteType) == 13) // freehand
					{
						// 计算所有点的外接矩形
						float fMaxX = vDrawPos.get(0);
						float fMinX = vDrawPos.get(0);
						float fMaxY = vDrawPos.get(1);
						float fMinY = vDrawPos.get(1);
						int nPosCount = vDrawPos.size();
						for(int i=2;i<nPosCount;i+=2)
						{
							float fValue = vDrawPos.get(i);
							if(fValue > fMaxX)
								fMaxX = fValue;
							else if(fValue < fMinX)
								fMinX = fValue;
						}
						for(int i=3;i<nPosCount;i+=2)
						{
							float fValue = vDrawPos.get(i);
							if(fValue > fMaxY)
								fMaxY = fValue;
							else if(fValue < fMinY)
								fMinY = fValue;
						}
						if(new RectF(fMinX*scale,fMinY*scale,fMaxX*scale,fMaxY*scale).contains(mouseX,mouseY))
						{
							return  szBookNoteID + "@" + "notebook";
						}
					}
				} 
				else
				{
						// Types 9 and 10 are text notes. SelTextPos holds "start,end" character
						// indices, and a negative index ends the whole search with "".
						String szNotes = "";		
						int nBeginPos = szBookNoteData.indexOf("<Notes>");
						if(nBeginPos != -1)
						{
							String szTemptemp = szBookNoteData.substring(nBeginPos,szBookNoteData.length());
							szNotes = szTemptemp.substring("<Notes>".length(),szTemptemp.length()-"</Notes>".length());
						}

						String[] startandend = noteXml.GetAttributeValue("SelTextPos").split("[,]{1}");
						int startindex = Integer.parseInt(startandend[0]);
						int endindex = Integer.parseInt(startandend[1]);
						if(startindex < 0 || endindex < 0)
							return "";
			
						Point drawPos = new Point();

						mText = getText();
						if(null == mText)
							return "";
			
						// The bubble sits at mid-height of the end character: at its left edge if
						// the selection ran backwards, or at its right edge otherwise, after which
						// the indices are swapped.
						if(startindex > endindex)
						{
							 drawPos.x = (int)mText.get(endindex).GetTextLeft();
							 drawPos.y = (int)mText.get(endindex).GetTextTop()
			 								+Math.abs((int)(mText.get(endindex).GetTextTop()-mText.get(endindex).GetTextBottom())/2);
						}
						else
						{
							 drawPos.x = (int)mText.get(endindex).GetTextRight();
			 				 drawPos.y = (int)mText.get(endindex).GetTextTop() 
			 				 			+Math.abs((int)(mText.get(endindex).GetTextTop()-mText.get(endindex).GetTextBottom())/2);
			   
							 int ntemp = startindex;
							 startindex = endindex;
							 endindex = ntemp;
						}

						if(null != szNotes && szNotes.length() != 0)
						{
                            Bitmap bmBookNoteBmp = BitmapFactory.decodeResource(getContext().getResources(),R.drawable.notetip); //气泡
							long dwBookNoteCommentWidth = bmBookNoteBmp.getWidth();
							int dwBookNoteCommentHeight = bmBookNoteBmp.getHeight();
							RectF commentBox = new RectF(drawPos.x*scale,drawPos.y*scale-dwBookNoteCommentHeight/2,
							 		drawPos.x*scale+dwBookNoteCommentWidth,drawPos.y*scale+dwBookNoteCommentHeight/2);

						   	 if(commentBox.contains(mouseX,mouseY))
						   	 {
						   		return szBookNoteID + "@" + "notetip";
						   	 }
			 			}
			 
			
						// Builds the hit region as the union of the selected character boxes,
						// rounded in page units and then scaled. A bottom edge that moves by more
						// than 4 units starts a new line.
						Region selRegion = new Region();

						PDFText selInfo = null; 
			
						// endindex 为较小的索引，startindex 为较大的索引
						long oldBottom = (long)( mText.get(endindex).GetTextBottom() + 0.5 );
						long currentLeft = (long)( mText.get(endindex).GetTextLeft() + 0.5 );
						long currentTop = (long)( mText.get(endindex).GetTextTop() + 0.5 );
						long currentRight = (long)( mText.get(endindex).GetTextRight() + 0.5 );
						long currentBottom = (long)( mText.get(endindex).GetTextBottom() + 0.5 );

						Vector<Point> points = new Vector<Point>();
						for(int i= endindex; i<=startindex; ++i)
						{
							//下划线显示计算部分
							selInfo = mText.get(i); 
				
							int left  =  (int)( selInfo.GetTextLeft() - 0.5);
							int top = (int)(selInfo.GetTextTop() + 0.5);
							int right = (int)( selInfo.GetTextRight() + 0.5 );
							int bottom = (int)( selInfo.GetTextBottom() + 0.5 );
			 		     
			 			   	if(Math.abs(bottom - oldBottom) > 4)
			 	  		 	{
			 				    if(Integer.parseInt(szBookNoteType) == 9)
			 					{
			 						currentLeft = currentRight;
									oldBottom = bottom;	
			 					}
								else if(Integer.parseInt(szBookNoteType) != 10)
								{
									currentLeft = currentRight;
								}
								else
								{ 
								    Point linePoint = new Point();
								    linePoint.set((int)currentLeft, (int)oldBottom);
									points.add(linePoint);
								    Point linePoint2 = new Point(); 
									currentLeft = currentRight;
									linePoint2.set((int)currentLeft, (int)oldBottom);
 									points.add(linePoint2);
			
									oldBottom = bottom;
								} 
			 	  		 	}
							else
							{
								currentLeft = currentRight;
							}
							
			 			   	// For type 9 on the same line, a gap after the previous character
			 			   	// keeps currentLeft at that character's right edge, so the region
			 			   	// spans the gap; other types always start each box at the character's
			 			   	// own left edge.
			 			   	if(Integer.parseInt(szBookNoteType) != 9 || left - currentLeft <= 0)
								currentLeft = left;
				
							selRegion.op((int)(currentLeft*scale),
								(int)(top*scale),
								(int)(right*scale),
								(int)(bottom*scale), Region.Op.UNION);
							currentRight = right;
		  	 		  	}
			
						// Region hit-testing uses integer pixels, so the mouse point is truncated.
						if(selRegion.contains((int)mouseX,(int)mouseY))
						{
							return  szBookNoteID + "@" + "notebook";
						}
				}

			}
		}
		
	   return "";
	}

	
	  /**
	   * Linear scan for the first character box, in view pixels, that contains the
	   * parent-coordinate point. Returns -1 when there is no text or no box contains it.
	   */
	  public int getcharposfromptarr(float nx, float ny)
	  {
		mText = getText();
		if(null == mText)
			return -1;
  
		int nCharCount = mText.size();
		final float scale = mSourceScale*(float)getWidth()/(float)mSize.x;

		float tempstartX = nx-getLeft();
		float tempstartY = ny-getTop();
		
		RectF tempRect = new RectF();
		for(int nIndex=0;nIndex<nCharCount;++nIndex)
		{
			final PDFText textInfo = mText.get(nIndex);

			tempRect.left = (float)(textInfo.GetTextLeft()*scale);
			tempRect.right = (float)(textInfo.GetTextRight()*scale);
			tempRect.top = (float)(textInfo.GetTextTop()*scale);
			tempRect.bottom = (float)(textInfo.GetTextBottom()*scale);
			
			if(tempRect.contains(tempstartX,tempstartY))
			{
				return nIndex;
			}			
		}

		return -1;
	  }

	  /**
	   * Despite the name, this only shifts parent coordinates to view-relative pixels; no zoom
	   * scale is applied.
	   */
	  public Vector<Float> ClientToPage(float x, float y)
	  {
	 	   float pagex;
	 	   float pagey;
	 	   Vector<Float> pagePtv = new Vector<Float>();
		   
	 	   pagex = x-getLeft();
	 	   pagey = y-getTop();
		   
	 	   pagePtv.add(pagex);
	 	   pagePtv.add(pagey); 
		   
	 	   return pagePtv;
	  }

 /**
  * Inverse of ClientToPage: adds the view's offset back to get parent coordinates.
  */
 public Vector<Float> PageToClient(float x, float y) 
 {
 	 float clientx;
 	 float clienty;

 	 Vector<Float> clientPtv = new Vector<Float>();
 	
 	 clientx = x+getLeft();
 	 clienty = y+getTop(); 
 	 clientPtv.add(clientx);
 	 clientPtv.add(clienty); 
 	
 	 return clientPtv;
 }

  public void initsearchview() 
  {
		if (mSearchView != null)
		{
			mSearchView.invalidate();
		}
  }

    /**
     * The overlay applies the mode as its background colour on its next draw, hence the
     * invalidate.
     */
    public void setCsreenMode( long mode )
    {
		 m_lmode = mode;
     	if (mSearchView != null)
		{
			mSearchView.invalidate();
		}
	}

	public void setdrawMode( int mode )
	{
		 m_ldrawmode = mode;
		 if (mSearchView != null)
		 {
			mSearchView.invalidate();
		 }
	}

	/**
	 * Clears the selection and magnifier state; this needs setPage to have created both overlay
	 * views.
	 */
	public void deselectText() {
		bDrawGlass = false;
		newindex = -1;
		mSelTextLeftIndex = -1;
		mSelTextRightIndex = -1;
		mCurPageBmpChace = null;
		mMousePtx = -1;
		mMousePty = -1;
		mSearchView.invalidate();
		mBigGlassView.invalidate();
	} 


	/**
	 * Stores the start point in page units. Example: scale 2, x 300, left 100 gives 100, so the
	 * stroke stays in place when the zoom changes later.
	 */
	public void startDraw(float x, float y) {
		final float scale = mSourceScale*(float)getWidth()/(float)mSize.x;
		float beginPointX = (x - getLeft()) / scale;
		float beginPointY = (y - getTop()) / scale;
		
		if(mDrawing == null) {
			mDrawing = new ArrayList<ArrayList<PointF>>();
		}
		
		ArrayList<PointF> arc = new ArrayList<PointF>();
		arc.add(new PointF(beginPointX, beginPointY));
		mDrawing.add(arc);
		mSearchView.invalidate();
	}

	/**
	 * Appends to the most recent stroke; the point is ignored when no stroke has been started.
	 */
	public void continueDraw(float x, float y) {
		final float scale = mSourceScale*(float)getWidth()/(float)mSize.x;
		float linePointX = (x - getLeft()) / scale;
		float linePointY = (y - getTop()) / scale;
		
		if(mDrawing!=null&&mDrawing.size()>0)
		{
			mDrawing.get(mDrawing.size()-1).add(new PointF(linePointX, linePointY));
		}else return;
		mSearchView.invalidate();
	}

	public void cancelDraw() {
		mDrawing = null;
		mSearchView.invalidate();
	}

	/**
	 * Copies the strokes into arrays; the PointF objects themselves are shared with mDrawing.
	 */
	protected PointF[][] getDraw() {
		if (mDrawing == null) return null;
		PointF[][] mDrawingArray = new PointF[mDrawing.size()][];
		for (int i = 0; i < mDrawing.size(); i++) {
			ArrayList<PointF> arc = mDrawing.get(i);
			mDrawingArray[i] = arc.toArray(new PointF[arc.size()]);
		}
		return mDrawingArray;
	}

	/**
	 * Takes the parent's size unless the spec is UNSPECIFIED, in which case mSize is used. The
	 * busy indicator is limited to half of the parent's smaller side.
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int w, h;
		switch (View.MeasureSpec.getMode(widthMeasureSpec)) {
			case View.MeasureSpec.UNSPECIFIED:
				w = mSize.x;
				break;
			default:
				w = View.MeasureSpec.getSize(widthMeasureSpec);
				break;
		}
		switch (View.MeasureSpec.getMode(heightMeasureSpec)) {
			case View.MeasureSpec.UNSPECIFIED:
				h = mSize.y;
				break;
			default:
				h = View.MeasureSpec.getSize(heightMeasureSpec);
				break;
		}
		
		setMeasuredDimension(w, h);
	
		if (mBusyIndicator != null) {
			final int d = Math.min(mParentSize.x, mParentSize.y)/2;
			mBusyIndicator.measure(View.MeasureSpec.AT_MOST | d, View.MeasureSpec.AT_MOST | d);
		}
	}

	/**
	 * Every overlay child fills the view. The patch keeps its own area, and the busy indicator is
	 * centred.
	 */
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int w = r-l;
		int h = b-t;
		
		if (mEntire != null) {
			if (mEntire.getWidth() != w || mEntire.getHeight() != h) {
				// Maps the bitmap rendered at mSize onto the laid-out size. Example: mSize
				// 1080x1440 laid out at 2160x2880 gives a 2x scale.
				mEntireMat.setScale(w/(float)mSize.x, h/(float)mSize.y);
				mEntire.setImageMatrix(mEntireMat);
				mEntire.invalidate();
			}
			mEntire.layout(0, 0, w, h);
		}

		if (mSearchView != null) {
			mSearchView.layout(0, 0, w, h);
		}
		
		if (mBigGlassView != null) {
			mBigGlassView.layout(0, 0, w, h);
		}
		if (mPatchViewSize != null) {
			// A patch rendered for another view size, meaning another zoom, would be misplaced, so
			// it is discarded until updateHq renders a new one.
			if (mPatchViewSize.x != w || mPatchViewSize.y != h) {
				// Zoomed since patch was created
				mPatchViewSize = null;
				mPatchArea = null;
				if (mPatch != null) {
					mPatch.setImageBitmap(null);
					mPatch.invalidate();
				}
			} else {
				mPatch.layout(mPatchArea.left, mPatchArea.top, mPatchArea.right, mPatchArea.bottom);
			}
		}

		if (mBusyIndicator != null) {
			final int bw = mBusyIndicator.getMeasuredWidth();
			final int bh = mBusyIndicator.getMeasuredHeight();
		
			mBusyIndicator.layout((w-bw)/2, (h-bh)/2, (w+bw)/2, (h+bh)/2);
		}
	}

	@Override
	public boolean isOpaque() {
		return true;
	}
		
	/**
	 * Renders a sharper patch for the visible part of a zoomed page. A view whose width or height
	 * equals the unzoomed size counts as not zoomed, and only the patch image is cleared.
	 */
	public void updateHq(boolean update) {
		Rect viewArea = new Rect(getLeft(),getTop(),getRight(),getBottom());
		if (viewArea.width() == mSize.x || viewArea.height() == mSize.y) {
			// If the viewArea's size matches the unzoomed size, there is no need for an hq patch
			if (mPatch != null) {
				mPatch.setImageBitmap(null);
				mPatch.invalidate();
			}
		} else {
			final Point patchViewSize = new Point(viewArea.width(), viewArea.height());
			// Visible area is the parent's rectangle intersected with the view. Example: a view at
			// (-500,-200) sized 2160x2880 in a 1080x1920 parent gives (0,0,1080,1920), which is
			// offset to (500,200,1580,2120).
			final Rect patchArea = new Rect(0, 0, mParentSize.x, mParentSize.y);
			
			// Intersect and test that there is an intersection
			if (!patchArea.intersect(viewArea))
				return;
			
			// Offset patch area to be relative to the view top left
			patchArea.offset(-viewArea.left, -viewArea.top);
			
			boolean area_unchanged = patchArea.equals(mPatchArea) && patchViewSize.equals(mPatchViewSize);

			// If being asked for the same area as last time and not because of an update then nothing to do
			if (area_unchanged && !update)
				return;
			
			// The same area with update set uses the update task; any new area or size gets a full
			// render.
			boolean completeRedraw = !(area_unchanged && update);
			
			// Stop the drawing of previous patch if still going
			if (mDrawPatch != null) {
				mDrawPatch.cancelAndWait();
				mDrawPatch = null;
			}
	
			// Create and add the image view if not already done
			if (mPatch == null) {
				mPatch = new OpaqueImageView(mContext);
				mPatch.setScaleType(ImageView.ScaleType.MATRIX);
				addView(mPatch);
				// Keeps the overlay above the newly added patch so selections and notes stay
				// visible.
				mSearchView.bringToFront();
			}
			
			CancellableTaskDefinition<Void, Void> task;
			if (completeRedraw)
				task = getDrawPageTask(mPatchBm, patchViewSize.x, patchViewSize.y,
									patchArea.left, patchArea.top,
									patchArea.width(), patchArea.height());
			else
	        	task = getUpdatePageTask(mPatchBm, patchViewSize.x, patchViewSize.y,
									patchArea.left, patchArea.top,
									patchArea.width(), patchArea.height());
	
			mDrawPatch = new CancellableAsyncTask<Void, Void>(task) {

				public void onPostExecute(Void result) {
					// The area is recorded only after the render completes, so onLayout never
					// positions the patch around content rendered for another area.
					mPatchViewSize = patchViewSize;
					mPatchArea = patchArea;
					mPatch.setImageBitmap(mPatchBm);
					mPatch.invalidate();
					// Lay out the patch directly at its new area
					mPatch.layout(mPatchArea.left, mPatchArea.top, mPatchArea.right, mPatchArea.bottom);
				}
			};

			mDrawPatch.execute();
		}
	}
	/**
	 * Refreshes the page in place: both renders are stopped, the full image is redone with the
	 * update task, and the patch is refreshed through updateHq(true).
	 */
	public void update() {
		// Cancel pending render task
		if (mDrawEntire != null) {
			mDrawEntire.cancelAndWait();
			mDrawEntire = null;
		}

		if (mDrawPatch != null) {
			mDrawPatch.cancelAndWait();
			mDrawPatch = null;
		}

		// Render the page in the background
		mDrawEntire = new CancellableAsyncTask<Void,Void>(getUpdatePageTask(mEntireBm, mSize.x, mSize.y, 0, 0, mSize.x, mSize.y)) {

			public void onPostExecute(Void result) {
				mEntire.setImageBitmap(mEntireBm);
				mEntire.invalidate();
			}
		};

		mDrawEntire.execute();

		updateHq(true);
	}

	/**
	 * Stops and drops the patch; the minimum-zoom image stays.
	 */
	public void removeHq() {
		// Stop the drawing of the patch if still going
		if (mDrawPatch != null) {
			mDrawPatch.cancelAndWait();
			mDrawPatch = null;
		}

		// And get rid of it
		mPatchViewSize = null;
		mPatchArea = null;
		if (mPatch != null) {
			mPatch.setImageBitmap(null);
			mPatch.invalidate();
		}
	}
	
	public int getPage() {
		return mPageNumber;
	}

	/**
	 * Current pixels per page unit, the same formula used for every coordinate conversion here.
	 */
	public float GetZoom() {
		return mSourceScale*(float)getWidth()/(float)mSize.x;
	}
	/**
	 * As called here, wPu and hPu are the whole page size in target pixels, and l, t, pageW and
	 * pageH give the region of it to render into bmp.
	 */
	protected abstract CancellableTaskDefinition<Void, Void> getUpdatePageTask(Bitmap bmp, int wPu, int hPu, int l, int t, int pageW, int pageH);
	protected abstract CancellableTaskDefinition<Void, Void> getDrawPageTask(Bitmap bmp, int wPu, int hPu, int l, int t, int pageW, int pageH);

	/**
	 * Character boxes in page units; callers check for null.
	 */
	protected abstract List<PDFText> getText();
	
	protected abstract void drawBookMark(final Canvas canvas);
	protected abstract void drawBookNoteSelectPic(final Canvas canvas,Vector<Float> leftPoints,Vector<Float> rightPoints);
	protected abstract void AddBookNoteSelectBigglass(final Canvas canvas,Bitmap bitmap,float mousex,float mousey,float fLeft,float fTop);
	/**
	 * fdocMousex and fdocMousey are view-relative pixels from ClientToPage.
	 */
	protected abstract int ClickSelectPic(Vector<Float> leftPoints,Vector<Float> rightPoints,float fdocMousex,float fdocMousey); 
	protected abstract void drawAnnotations(final Canvas canvas,float scale); 
	protected abstract Bitmap GetBigglassBmp(View view,long x,long y);
}
