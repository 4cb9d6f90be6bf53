/*
 * Keeps three adapter views as children and positions them by translationX from a single offset,
 * so one drag moves all three together. When a slide animation ends, the views are rotated rather
 * than rebuilt, and only the recycled view is refilled through the adapter. Touch handling is a
 * small state machine over bMoving, bLongPressed, nSelStart and nDragHandle: an existing selection
 * takes priority over sliding, then horizontal drags, then taps. Selection rectangles come from
 * the cache's current page text list and are drawn over the children in dispatchDraw, with the
 * handles drawn by Func.
 */
package com.zalratec.bookreadtxt.bookslidview;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.RelativeLayout;

import com.jalriria.Func;
import com.pelviro.digitallibrary.data.dao.BookNoteDao;
import com.zalratec.booknotes.ParseNoteXml;
import com.zalratec.bookreadtxt.TextViewContent;

import java.util.List;
import java.util.Map;
import java.util.Vector;

/**
 * The TXT slide-to-turn page view: holds the previous, current and next page views of ScanViewAdapter side by side
 * and slides them with the finger. Codes passed to addContent: -1/0/1 move to the previous page,
 * open, move to the next page; 2/3/4 redraw the previous, current and next page.
 * Tap: the middle third toggles the menu, the side thirds turn the page, a note opens its bar.
 * Long press selects text (page-relative character indexes), its handles can then be dragged.
 */
public class ScanView extends RelativeLayout {
	/**
	 * Set by setAdapter; refreshPage, invalidateSelectText, getPageText and onTouchEvent do
	 * nothing useful while it is null.
	 */
	private ScanViewAdapter adapter = null;
	/**
	 * moveNext and movePrev swap the three pages among these fields, so each field names a role,
	 * not a fixed child view.
	 */
	private View prevPage = null;
	private View currPage = null;
	private View nextPage = null;

	/** 当前页的水平偏移：小于 0 时下一页从右边滑入，大于 0 时上一页从左边滑入 */
	private float mOffset = 0;
	private ValueAnimator mAnimator = null;

	/**
	 * Position of the last ACTION_DOWN; drag offsets and the long-press hit test are measured from
	 * it.
	 */
	private float downX = 0, downY = 0;
	/**
	 * True once a horizontal move passes the touch slop in this gesture; from then on moves slide
	 * the pages, and ACTION_UP settles the slide instead of tapping.
	 */
	private boolean bMoving = false;
	/**
	 * Set by LongPressRun so that the ACTION_UP ending the same gesture shows the selection bar
	 * instead of clearing the selection.
	 */
	private boolean bLongPressed = false;
	private int mTouchSlop = 0;
	/**
	 * Main-looper handler that runs LongPressRun after the long-press timeout, unless a move or
	 * ACTION_UP removes it first.
	 */
	private Handler mHandler = new Handler(Looper.getMainLooper());

	/** 选中文字在当前页中的字符索引，-1 表示没有选中 */
	private int nSelStart = -1, nSelEnd = -1;
	/** 正在拖动的选择柄：1 起点，2 终点 */
	private int nDragHandle = 0;
	private Paint mSelectPaint = null;
	private Func mFunc = null;

	public ScanView(Context context) {
		super(context);
		init(context);
	}

	public ScanView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(Context context) {
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		mSelectPaint = new Paint();
		// Translucent blue (alpha 100 of 255), so text stays readable under the highlight.
		mSelectPaint.setARGB(100, 0x1e, 0x90, 0xff);
		setWillNotDraw(false);
	}

	public void setAdapter(ScanViewAdapter adapter) {
		this.adapter = adapter;
		removeAllViews();
		prevPage = adapter.getView();
		currPage = adapter.getView();
		nextPage = adapter.getView();
		// The current page is added last so it sits above the other two; moveNext and movePrev
		// keep this with bringToFront.
		addView(prevPage, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		addView(nextPage, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		addView(currPage, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		adapter.addContent(currPage, 0);
		adapter.addContent(nextPage, 1);
		// The activity stores the reading position with setPrevStartPoss; the book opens there.
		adapter.mTextReadCache.setCurStartPos(String.valueOf(adapter.mTextReadCache.GetPrevPageFirstWordPos()));
		// refreshPage then lays out all three pages again from the restored start position and
		// resets the offset.
		refreshPage();
	}

	/** 重新排版并绘制三页（字体、颜色、跳转之后） */
	public void refreshPage() {
		if (adapter == null) {
			return;
		}
		clearSelect();
		adapter.addContent(currPage, 3);
		adapter.addContent(nextPage, 4);
		adapter.addContent(prevPage, 2);
		// Whatever a drag left behind, this puts the three views back at -width, 0 and +width.
		setOffset(0);
		invalidate();
	}

	/** 取消选中，重画当前页（笔记增删改之后） */
	public void invalidateSelectText() {
		if (adapter == null) {
			return;
		}
		clearSelect();
		adapter.HideSelectTextPop();
		adapter.addContent(currPage, 3);
		invalidate();
	}

	/** 选中文字的起点 (左, 上) 和终点 (右, 下)，没有选中时为空 */
	public Vector<Float> GetSelectTextPoint() {
		Vector<Float> points = new Vector<Float>();
		List<TextViewContent> arr = getPageText();
		if (nSelStart < 0 || arr == null) {
			return points;
		}
		// nSelEnd can be below nSelStart after the start handle is dragged past the end, so min
		// and max pick the first and last character rectangles.
		Rect start = arr.get(Math.min(nSelStart, nSelEnd)).GetRect();
		Rect end = arr.get(Math.max(nSelStart, nSelEnd)).GetRect();
		points.add((float) start.left);
		points.add((float) start.top);
		points.add((float) end.right);
		points.add((float) end.bottom);
		return points;
	}

	/** 选中文字在当前页中的起止索引（起点在前），没有选中时为空 */
	public Vector<Integer> GetSelectTextIndex() {
		Vector<Integer> index = new Vector<Integer>();
		if (nSelStart >= 0) {
			index.add(Math.min(nSelStart, nSelEnd));
			index.add(Math.max(nSelStart, nSelEnd));
		}
		return index;
	}

	/** 当前页中索引 index[0]..index[1] 的文字 */
	public String getNoteSelText(Vector<Integer> index, String type) {
		List<TextViewContent> arr = getPageText();
		StringBuilder text = new StringBuilder();
		if (arr == null || index.size() != 2) {
			return "";
		}
		// The range is inclusive and stops at the page length, so an index past the page end just
		// shortens the text; section marks are stripped afterwards.
		for (int i = index.get(0); i <= index.get(1) && i < arr.size(); i++) {
			text.append(arr.get(i).GetStrText());
		}
		return text.toString().replaceAll("§", "");
	}

	/**
	 * Text cells of the page that starts at the cache's current first word position; selection
	 * indexes are positions in this list, not in the book.
	 */
	private List<TextViewContent> getPageText() {
		if (adapter == null) {
			return null;
		}
		TextReadCache cache = adapter.mTextReadCache;
		return cache.GetCurPageTextArry(cache.GetCurPageFirstWordPos());
	}

	/**
	 * There is a previous page unless the current page starts at the beginning of the buffer, and
	 * a next page while it ends before the buffer length.
	 */
	private boolean hasPrev() {
		return adapter.mTextReadCache.GetCurPageFirstWordPos() > 0;
	}

	private boolean hasNext() {
		TextReadCache cache = adapter.mTextReadCache;
		return cache.GetCurPageLastWordPos() < cache.GetBufLen();
	}

	private int pageWidth() {
		// Before the first layout getWidth is 0, so the screen width is used instead.
		int w = getWidth();
		return w > 0 ? w : getResources().getDisplayMetrics().widthPixels;
	}

	/**
	 * Example: with width 1080 and offset -300, the current page sits at -300, the previous at
	 * -1380 and the next at 780, so the next page shows on the right.
	 */
	private void setOffset(float offset) {
		mOffset = offset;
		int w = pageWidth();
		currPage.setTranslationX(offset);
		prevPage.setTranslationX(offset - w);
		nextPage.setTranslationX(offset + w);
	}

	/** 滑到下一页（-1）、上一页（1）或回到当前页（0） */
	private void slideTo(final int direction) {
		if (mAnimator != null) {
			mAnimator.cancel();
		}
		// Direction 1 animates to -width and ends in moveNext, -1 animates to +width and ends in
		// movePrev, and 0 animates back to 0. The start is the current offset, so a half-done drag
		// or slide continues from where it is.
		mAnimator = ValueAnimator.ofFloat(mOffset, -direction * pageWidth());
		mAnimator.setDuration(200);
		mAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				setOffset((Float) animation.getAnimatedValue());
			}
		});
		mAnimator.addListener(new AnimatorListenerAdapter() {
			// A cancelled animator still gets onAnimationEnd; this flag keeps it from rotating the
			// pages or resetting the offset under the animation that replaced it.
			private boolean bCancel = false;

			@Override
			public void onAnimationCancel(Animator animation) {
				bCancel = true;
			}

			@Override
			public void onAnimationEnd(Animator animation) {
				mAnimator = null;
				if (bCancel) {
					return;
				}
				if (direction == 1) {
					moveNext();
				} else if (direction == -1) {
					movePrev();
				}
				// After the rotation, the page shown at the end position has become current, so
				// resetting to 0 leaves it where it was.
				setOffset(0);
			}
		});
		mAnimator.start();
	}

	/**
	 * The old previous view is reused as the new next page and refilled with code 1; only that one
	 * view is laid out again.
	 */
	private void moveNext() {
		View tmp = prevPage;
		prevPage = currPage;
		currPage = nextPage;
		nextPage = tmp;
		adapter.addContent(nextPage, 1);
		currPage.bringToFront();
	}

	private void movePrev() {
		View tmp = nextPage;
		nextPage = currPage;
		currPage = prevPage;
		prevPage = tmp;
		adapter.addContent(prevPage, -1);
		currPage.bringToFront();
	}

	/** 下一页（true）或上一页（false），没有时不动 */
	private void turnPage(boolean bNext) {
		// Taps need this check because, unlike drags, they have no offset clamp to stop a slide
		// toward a missing page.
		if (bNext ? hasNext() : hasPrev()) {
			slideTo(bNext ? 1 : -1);
		}
	}

	private void clearSelect() {
		nSelStart = -1;
		nSelEnd = -1;
		nDragHandle = 0;
	}

	/** 坐标处的字符在当前页中的索引，-1 表示没有 */
	private int charAt(float x, float y, boolean bNearest) {
		// Returns the first cell whose rectangle holds the point. With bNearest it otherwise falls
		// back to the closest cell. It returns -1 when there is no page text or nothing matches.
		List<TextViewContent> arr = getPageText();
		if (arr == null) {
			return -1;
		}
		int nearest = -1;
		float best = Float.MAX_VALUE;
		for (int i = 0; i < arr.size(); i++) {
			Rect r = arr.get(i).GetRect();
			if (r.contains((int) x, (int) y)) {
				return i;
			}
			if (bNearest) {
				float dx = x < r.left ? r.left - x : (x > r.right ? x - r.right : 0);
				float dy = y < r.top ? r.top - y : (y > r.bottom ? y - r.bottom : 0);
				// Vertical distance is weighted by 10000 so the nearest line wins before
				// horizontal distance counts. For example, a point 5 px below a line and 300 px
				// past its end scores 50300, while a cell 40 px away on another line with no
				// horizontal gap scores 400000.
				float d = dy * 10000 + dx;
				if (d < best) {
					best = d;
					nearest = i;
				}
			}
		}
		return nearest;
	}

	private Vector<Float> rectVector(Rect r) {
		Vector<Float> v = new Vector<Float>();
		v.add((float) r.left);
		v.add((float) r.top);
		v.add((float) r.right);
		v.add((float) r.bottom);
		return v;
	}

	private Func getFunc() {
		if (mFunc == null) {
			mFunc = new Func(getContext());
		}
		return mFunc;
	}

	private Runnable LongPressRun = new Runnable() {
		@Override
		public void run() {
			// A point outside every character cell selects nothing and leaves the gesture as it
			// was.
			int index = charAt(downX, downY, false);
			if (index < 0) {
				return;
			}
			bLongPressed = true;
			nSelStart = index;
			nSelEnd = index;
			// Starts a one-character selection and makes the end handle the dragged one, so moves
			// in the same gesture extend it.
			nDragHandle = 2;
			adapter.HideMenu();
			adapter.PalyShock();
			invalidate();
		}
	};

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (adapter == null) {
			return super.onTouchEvent(event);
		}
		float x = event.getX();
		float y = event.getY();
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			adapter.onTouchTimeListen();
			downX = x;
			downY = y;
			bMoving = false;
			bLongPressed = false;
			// With a selection shown, a press on a handle starts dragging it. Func returns 0 when
			// neither handle is hit, and ACTION_UP then clears the selection.
			if (nSelStart >= 0) {
				List<TextViewContent> arr = getPageText();
				nDragHandle = getFunc().onClickSelectPic(rectVector(arr.get(Math.min(nSelStart, nSelEnd)).GetRect()),
						rectVector(arr.get(Math.max(nSelStart, nSelEnd)).GetRect()), x, y);
				if (nDragHandle != 0) {
					// The handles are kept in order, so the dragged one is start or end.
					int s = Math.min(nSelStart, nSelEnd);
					int e = Math.max(nSelStart, nSelEnd);
					nSelStart = s;
					nSelEnd = e;
					adapter.HideSelectTextPop();
				}
			} else {
				// Without a selection, a press held past the long-press timeout starts one through
				// LongPressRun.
				mHandler.postDelayed(LongPressRun, ViewConfiguration.getLongPressTimeout());
			}
			return true;
		case MotionEvent.ACTION_MOVE:
			// The nearest-character search lets the handle follow the finger between lines or past
			// the end of the text.
			if (nSelStart >= 0 && nDragHandle != 0) {
				int index = charAt(x, y, true);
				if (index >= 0) {
					if (nDragHandle == 1) {
						nSelStart = index;
					} else {
						nSelEnd = index;
					}
					invalidate();
				}
				return true;
			}
			// While a selection is shown, other moves are swallowed so the page cannot slide under
			// it.
			if (nSelStart >= 0) {
				return true;
			}
			// Only horizontal motion beyond the slop starts a slide; vertical motion beyond it
			// just cancels the pending long press.
			if (!bMoving && Math.abs(x - downX) > mTouchSlop) {
				bMoving = true;
				mHandler.removeCallbacks(LongPressRun);
				adapter.HideMenu();
			}
			if (!bMoving && Math.abs(y - downY) > mTouchSlop) {
				mHandler.removeCallbacks(LongPressRun);
			}
			if (bMoving) {
				float offset = x - downX;
				// With the offset clamped to 0 where there is no page, ACTION_UP can never pass
				// the slide threshold toward a missing page.
				if ((offset < 0 && !hasNext()) || (offset > 0 && !hasPrev())) {
					offset = 0;
				}
				setOffset(offset);
			}
			return true;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			mHandler.removeCallbacks(LongPressRun);
			if (nSelStart >= 0) {
				// A finished handle drag or a fresh long press shows the selection bar at the
				// first and last character; any other tap while text is selected clears the
				// selection.
				if (nDragHandle != 0 || bLongPressed) {
					nDragHandle = 0;
					Vector<Float> p = GetSelectTextPoint();
					Vector<Float> start = new Vector<Float>(p.subList(0, 2));
					Vector<Float> end = new Vector<Float>(p.subList(2, 4));
					adapter.onSelectTextBar(start, end, true);
				} else {
					invalidateSelectText();
				}
				return true;
			}
			if (bMoving) {
				int w = pageWidth();
				// A drag past a fifth of the width turns the page, otherwise it springs back. With
				// width 1080 the threshold is 216, so an offset of -300 slides to the next page.
				if (mOffset < -w / 5f) {
					slideTo(1);
				} else if (mOffset > w / 5f) {
					slideTo(-1);
				} else {
					slideTo(0);
				}
				return true;
			}
			// A cancelled gesture never counts as a tap.
			if (event.getAction() == MotionEvent.ACTION_UP) {
				onTap(x, y);
			}
			return true;
		}
		return super.onTouchEvent(event);
	}

	private void onTap(float x, float y) {
		String hit = adapter.GetCommentByPoint(x, y, adapter.getBookId());
		// A hit is an id, an at-sign and a suffix. indexOf greater than 0 requires a non-empty id,
		// and the suffix @notetip selects the tip bar.
		if (hit != null && hit.indexOf("@") > 0) {
			showNote(hit.substring(0, hit.indexOf("@")), hit.endsWith("@notetip"), x, y);
			return;
		}
		int w = pageWidth();
		// With width 1080, x below 360 goes back, x above 720 goes forward, and the middle toggles
		// the menu.
		if (x < w / 3f) {
			adapter.HideMenu();
			turnPage(false);
		} else if (x > w * 2 / 3f) {
			adapter.HideMenu();
			turnPage(true);
		} else {
			adapter.MenuControl();
		}
	}

	/** 显示点中的笔记：笔记提示图标打开提示条，笔记文字打开笔记条 */
	private void showNote(String noteId, boolean bTip, float x, float y) {
		// Loads every note of the book and parses each one's XML until a NoteID matches, ignoring
		// case; with no match nothing is shown.
		List<Map<String, Object>> notes = new BookNoteDao(getContext()).findist(adapter.getBookId());
		if (notes == null) {
			return;
		}
		ParseNoteXml parse = new ParseNoteXml(getContext());
		for (Map<String, Object> note : notes) {
			parse.ParseNoteXmlData(note.get("context").toString());
			if (!noteId.equalsIgnoreCase(parse.GetAttributeValue("NoteID"))) {
				continue;
			}
			String data = parse.GetXmlData();
			String notesText = "";
			// The notes text runs from after <Notes> to the end of the data minus the length of
			// </Notes>, so that closing tag is expected to end the data.
			int pos = data.indexOf("<Notes>");
			if (pos != -1) {
				notesText = data.substring(pos + "<Notes>".length(), data.length() - "</Notes>".length());
			}
			String selText = parse.GetAttributeValue("SelText");
			String daoId = note.get("id").toString();
			if (bTip) {
				Vector<Float> point = new Vector<Float>();
				point.add(x);
				point.add(y);
				adapter.onClickNoteTipBar(noteId, notesText, selText, daoId, point);
			} else {
				float sx = x, sy = y, ex = x, ey = y;
				List<TextViewContent> arr = getPageText();
				// Without a usable position pair, the bar is anchored at the tap point.
				String[] sel = parse.GetAttributeValue("SelTextPos").split(",");
				if (arr != null && arr.size() > 0 && sel.length == 2) {
					int first = adapter.mTextReadCache.GetCurPageFirstWordPos();
					// SelTextPos holds book positions. Subtracting the page's first word position
					// makes them page indexes, clamped into the page. For example, first 1200 and
					// positions 1190,1215 on a 500-cell page give 0 and 15.
					int s = Math.max(0, Math.min(arr.size() - 1, Integer.parseInt(sel[0]) - first));
					int e = Math.max(0, Math.min(arr.size() - 1, Integer.parseInt(sel[1]) - first));
					Rect rs = arr.get(Math.min(s, e)).GetRect();
					Rect re = arr.get(Math.max(s, e)).GetRect();
					sx = rs.left;
					sy = rs.top;
					ex = re.right;
					ey = re.bottom;
				}
				adapter.ShowCompleteNoteBar(noteId, notesText, selText, daoId, parse.GetAttributeValue("Color"), sx, sy, ex, ey);
			}
			return;
		}
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		// Children are drawn first, so the highlight and handles lie on top of the page text.
		super.dispatchDraw(canvas);
		List<TextViewContent> arr = nSelStart >= 0 ? getPageText() : null;
		if (arr == null) {
			return;
		}
		int s = Math.min(nSelStart, nSelEnd);
		int e = Math.max(nSelStart, nSelEnd);
		for (int i = s; i <= e && i < arr.size(); i++) {
			canvas.drawRect(arr.get(i).GetRect(), mSelectPaint);
		}
		getFunc().AddBookNoteSelectPic(canvas, rectVector(arr.get(s).GetRect()), rectVector(arr.get(e).GetRect()));
	}
}
