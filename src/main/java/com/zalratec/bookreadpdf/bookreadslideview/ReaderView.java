package com.zalratec.bookreadpdf.bookreadslideview;

import android.content.Context;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.Scroller;

import java.util.LinkedList;

/**
 * Shows the adapter's pages one at a time in a horizontal strip: the current page with its two
 * neighbours beside it. A drag moves the strip (and a zoomed page inside the screen); once the
 * current page is less than half on screen its neighbour becomes current. A pinch zooms the
 * current page. When the user lets go the page slides back into the screen and is "settled".
 * Subclasses hear about this through the on* hooks.
 */
public class ReaderView extends AdapterView<Adapter>
		implements GestureDetector.OnGestureListener, ScaleGestureDetector.OnScaleGestureListener {
	/**
	 * Pixels between neighbouring pages. A page changes over when its edge plus half the gap
	 * passes the screen middle.
	 */
	private static final int GAP = 20;
	/**
	 * Zoom is clamped to 1–5 times the page's fitted size.
	 */
	private static final float MIN_SCALE = 1.0f;
	private static final float MAX_SCALE = 5.0f;
	/**
	 * Milliseconds for sliding back into the screen, and for sliding to a neighbour page or the
	 * next screenful.
	 */
	private static final int SETTLE_TIME = 250;
	private static final int PAGE_SLIDE_TIME = 400;
	/**
	 * Pixels per second. A slower sideways fling only throws the page and never turns it.
	 */
	private static final int FLING_PAGE_VELOCITY = 1000;

	private Adapter mAdapter;
	private int mCurrent;
	/**
	 * Keyed by page index. After each layout it holds only the current page and its two
	 * neighbours.
	 */
	private final SparseArray<View> mChildViews = new SparseArray<View>(3);
	/**
	 * Views taken out of use, handed back to the adapter as convertView.
	 */
	private final LinkedList<View> mViewCache = new LinkedList<View>();
	private boolean mResetLayout;
	private float mScale = 1.0f;
	/**
	 * Drag offset not yet applied. onLayout adds it to the current page and resets it to 0.
	 */
	private int mXScroll, mYScroll;
	private boolean mUserInteracting;
	private boolean mScaling;
	private boolean mSettled;
	private GestureDetector mGestureDetector;
	private ScaleGestureDetector mScaleGestureDetector;
	private Scroller mScroller;
	private int mScrollerLastX, mScrollerLastY;
	/**
	 * Page asked for by slideToPage, or -1 for none. The next layout uses it up.
	 */
	private int mSlideTo = -1;

	/**
	 * The scroller starts each run at (0,0), so its movement is applied as deltas. The stepper
	 * reposts itself until the scroller finishes, and the final layout lets the page settle.
	 */
	private final Runnable mStepper = new Runnable() {
		public void run() {
			if (mScroller.computeScrollOffset()) {
				int x = mScroller.getCurrX();
				int y = mScroller.getCurrY();
				mXScroll += x - mScrollerLastX;
				mYScroll += y - mScrollerLastY;
				mScrollerLastX = x;
				mScrollerLastY = y;
				requestLayout();
				post(this);
			} else {
				requestLayout();
			}
		}
	};

	public abstract static class ViewMapper {
		abstract void applyToView(View view);
	}

	public ReaderView(Context context) {
		super(context);
		init(context);
	}

	public ReaderView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(Context context) {
		mGestureDetector = new GestureDetector(context, this);
		mScaleGestureDetector = new ScaleGestureDetector(context, this);
		mScroller = new Scroller(context);
	}

	public int getDisplayedViewIndex() {
		return mCurrent;
	}

	/**
	 * Jumps to page i (0-based) at normal zoom.
	 */
	public void setDisplayedViewIndex(int i) {
		// Without an adapter, or with an index out of range, the call is ignored.
		if (mAdapter == null || i < 0 || i >= mAdapter.getCount())
			return;
		// Also runs when the same page has no view yet, such as right after setAdapter.
		if (i != mCurrent || getDisplayedView() == null) {
			moveTo(i);
			// Every page is recycled and the new one is centred at the next layout.
			mResetLayout = true;
		}
		requestLayout();
	}

	public View getDisplayedView() {
		return mChildViews.get(mCurrent);
	}

	public View getView(int i) {
		return mChildViews.get(i);
	}

	/**
	 * Shows the next screenful: further down a zoomed page, else the next page.
	 */
	public void smartMoveForwards() {
		View v = getDisplayedView();
		if (v == null)
			return;
		// A zoomed page moves by at most 90% of the screen, keeping a strip of the old view. For
		// example, screen 1000 with 400 still below moves 400.
		if (v.getBottom() > getHeight())
			slideBy(0, -Math.min(v.getBottom() - getHeight(), getHeight() * 9 / 10));
		else if (v.getRight() > getWidth())
			slideBy(-Math.min(v.getRight() - getWidth(), getWidth() * 9 / 10), -(v.getTop() < 0 ? v.getTop() : 0));
		else if (mAdapter != null && mCurrent + 1 < mAdapter.getCount())
			slideToPage(mCurrent + 1);
	}

	/**
	 * Shows the previous screenful: further up a zoomed page, else the previous page.
	 */
	public void smartMoveBackwards() {
		View v = getDisplayedView();
		if (v == null)
			return;
		// The mirror of smartMoveForwards: up first, then left, then the previous page.
		if (v.getTop() < 0)
			slideBy(0, Math.min(-v.getTop(), getHeight() * 9 / 10));
		else if (v.getLeft() < 0)
			slideBy(Math.min(-v.getLeft(), getWidth() * 9 / 10), 0);
		else if (mCurrent > 0)
			slideToPage(mCurrent - 1);
	}

	/**
	 * Runs onChildSetup again for every page in use.
	 */
	public void resetupChildren() {
		for (int i = 0; i < mChildViews.size(); i++)
			onChildSetup(mChildViews.keyAt(i), mChildViews.valueAt(i));
	}

	public void applyToChildren(ViewMapper mapper) {
		for (int i = 0; i < mChildViews.size(); i++)
			mapper.applyToView(mChildViews.valueAt(i));
	}

	protected void onChildSetup(int i, View v) {
	}

	protected void onMoveToChild(int i) {
	}

	protected void onMoveOffChild(int i) {
	}

	protected void onSettle(View v) {
	}

	protected void onUnsettle(View v) {
	}

	protected void onNotInUse(View v) {
	}

	protected void onScaleChild(View v, Float scale) {
	}

	@Override
	public Adapter getAdapter() {
		return mAdapter;
	}

	@Override
	public void setAdapter(Adapter adapter) {
		mAdapter = adapter;
		// Old pages are told they are out of use. The cache is cleared too, since its views came
		// from the old adapter.
		for (int i = 0; i < mChildViews.size(); i++)
			onNotInUse(mChildViews.valueAt(i));
		mChildViews.clear();
		mViewCache.clear();
		removeAllViewsInLayout();
		mResetLayout = true;
		requestLayout();
	}

	@Override
	public View getSelectedView() {
		return getDisplayedView();
	}

	@Override
	public void setSelection(int position) {
		setDisplayedViewIndex(position);
	}

	// --- gestures ---

	public boolean onDown(MotionEvent e) {
		// A finger down stops any fling or slide, so the page stays under the finger.
		mScroller.forceFinished(true);
		return true;
	}

	public void onShowPress(MotionEvent e) {
	}

	public boolean onSingleTapUp(MotionEvent e) {
		return false;
	}

	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
		// Ignored while pinching, because onScale moves the page itself.
		if (!mScaling) {
			unsettle();
			// The distance is opposite to the finger's movement, hence the minus. It builds up
			// until onLayout applies it.
			mXScroll -= distanceX;
			mYScroll -= distanceY;
			requestLayout();
		}
		return true;
	}

	public void onLongPress(MotionEvent e) {
	}

	/**
	 * A fast sideways fling at the edge of the page turns the page; otherwise it throws a zoomed
	 * page around inside the screen.
	 */
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		View v = getDisplayedView();
		if (mScaling || v == null)
			return true;
		// Mostly horizontal and faster than FLING_PAGE_VELOCITY.
		boolean sideways = Math.abs(velocityX) > Math.abs(velocityY) && Math.abs(velocityX) > FLING_PAGE_VELOCITY;
		// Drag steps not laid out yet still count.
		if (sideways && velocityX < 0 && v.getRight() + mXScroll <= getWidth() && mCurrent + 1 < mAdapter.getCount()) {
			// Turns only once the right edge is on screen, so a zoomed page is first panned to its
			// edge.
			slideToPage(mCurrent + 1);
		} else if (sideways && velocityX > 0 && v.getLeft() + mXScroll >= 0 && mCurrent > 0) {
			slideToPage(mCurrent - 1);
		} else {
			mScrollerLastX = mScrollerLastY = 0;
			// Bounds stop the page once its edges reach the screen's. For example, a page 1500
			// wide at left 0 on a 1000 screen gives x from -500 to 0.
			mScroller.fling(0, 0, (int) velocityX, (int) velocityY,
					Math.min(0, getWidth() - v.getRight()), Math.max(0, -v.getLeft()),
					Math.min(0, getHeight() - v.getBottom()), Math.max(0, -v.getTop()));
			post(mStepper);
		}
		return true;
	}

	public boolean onScaleBegin(ScaleGestureDetector detector) {
		mScaling = true;
		// The pending drag is dropped, so the pinch starts from the laid-out position.
		mXScroll = mYScroll = 0;
		unsettle();
		return true;
	}

	/**
	 * Zooms about the pinch's focus point, which stays where it is on the screen.
	 */
	public boolean onScale(ScaleGestureDetector detector) {
		View v = getDisplayedView();
		// For example, mScale 4 with factor 1.5 gives 6, clamped to 5.
		float scale = Math.min(Math.max(mScale * detector.getScaleFactor(), MIN_SCALE), MAX_SCALE);
		if (v != null && scale != mScale) {
			float factor = scale / mScale;
			mScale = scale;
			// Keeps the focus point still on screen. For example, a focus 100 px right of the left
			// edge, zooming from 1 to 2, moves the left edge by -100.
			mXScroll += (int) ((detector.getFocusX() - v.getLeft()) * (1 - factor));
			mYScroll += (int) ((detector.getFocusY() - v.getTop()) * (1 - factor));
			onScaleChild(v, mScale);
			requestLayout();
		}
		return true;
	}

	public void onScaleEnd(ScaleGestureDetector detector) {
		mScaling = false;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Both detectors see every event. The scale detector goes first, so mScaling is set before
		// onScroll runs.
		mScaleGestureDetector.onTouchEvent(event);
		mGestureDetector.onTouchEvent(event);

		int action = event.getActionMasked();
		if (action == MotionEvent.ACTION_DOWN) {
			mUserInteracting = true;
		} else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
			// On release, a layout lets the page slide back and settle.
			mUserInteracting = false;
			requestLayout();
		}
		return true;
	}

	// --- layout ---

	private void moveTo(int i) {
		// Nothing changes when page i is already current with its view in place.
		if (i == mCurrent && mChildViews.get(i) != null)
			return;
		onMoveOffChild(mCurrent);
		mCurrent = i;
		// A new page always starts at normal zoom.
		mScale = 1.0f;
		mSettled = false;
		onMoveToChild(i);
		// The page counter follows the page shown.
		PDFViewShowActivity.ShowCurPagePop(i);
	}

	private void unsettle() {
		View v = getDisplayedView();
		// onUnsettle is called only for a page that was settled, once per settle.
		if (mSettled && v != null) {
			mSettled = false;
			onUnsettle(v);
		}
	}

	private void slideBy(int dx, int dy) {
		unsettle();
		// The scroller runs from (0,0) and mStepper adds deltas, so dx and dy are relative moves.
		mScrollerLastX = mScrollerLastY = 0;
		mScroller.startScroll(0, 0, dx, dy, PAGE_SLIDE_TIME);
		post(mStepper);
	}

	/**
	 * Slides the neighbour page i into its resting place, from where the next layout finds it.
	 */
	private void slideToPage(int i) {
		unsettle();
		// The page is not moved here; the layout does it once the neighbour has a view and a
		// place.
		mSlideTo = i;
		requestLayout();
	}

	private void recycle(int i) {
		View v = mChildViews.get(i);
		if (v == null)
			return;
		// The view is told it is out of use, then removed and kept for reuse.
		onNotInUse(v);
		removeViewInLayout(v);
		mChildViews.remove(i);
		mViewCache.add(v);
	}

	private View getOrCreateChild(int i) {
		View v = mChildViews.get(i);
		if (v == null) {
			// Reuses a cached view if there is one; poll gives null when the cache is empty.
			v = mAdapter.getView(i, mViewCache.poll(), this);
			LayoutParams params = v.getLayoutParams();
			if (params == null)
				params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			// Added without requesting a new layout, since this runs inside onLayout.
			addViewInLayout(v, 0, params, true);
			mChildViews.put(i, v);
			onChildSetup(i, v);
		}
		return v;
	}

	/**
	 * Pages measure themselves at their fitted size; the current one is then scaled by the zoom.
	 */
	private void measureChild(View v, float scale) {
		// UNSPECIFIED lets the page choose its fitted size, and the zoom multiplies it. For
		// example, 800x1200 at 1.5 becomes 1200x1800.
		v.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);
		if (scale != 1.0f)
			v.measure(MeasureSpec.EXACTLY | (int) (v.getMeasuredWidth() * scale),
					MeasureSpec.EXACTLY | (int) (v.getMeasuredHeight() * scale));
	}

	/** Where an edge must lie so that a side of this size fills or is centred in the screen. */
	private static int clamp(int pos, int size, int screen) {
		// For example, screen 1000 and page 600 gives 200. A 1500 page at 100 gives 0, and at -800
		// it gives -500.
		if (size <= screen)
			return (screen - size) / 2;
		return Math.min(0, Math.max(screen - size, pos));
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		int w = getWidth(), h = getHeight();
		// With no adapter, or before the view is sized, there is nothing to lay out.
		if (mAdapter == null || w == 0 || h == 0)
			return;
		int count = mAdapter.getCount();
		if (count == 0)
			return;
		// If the adapter shrank, the last page becomes current.
		if (mCurrent >= count)
			mCurrent = count - 1;

		if (mResetLayout) {
			mResetLayout = false;
			// Drops every page and any motion, so the current page is rebuilt centred.
			while (mChildViews.size() > 0)
				recycle(mChildViews.keyAt(0));
			mXScroll = mYScroll = 0;
			mScroller.forceFinished(true);
		}

		View cv = mChildViews.get(mCurrent);
		int cvLeft, cvTop;
		if (cv != null) {
			// An existing page keeps its laid-out place plus the pending drag.
			cvLeft = cv.getLeft() + mXScroll;
			cvTop = cv.getTop() + mYScroll;
			// Measured after its old left and top are read, since the new size only takes effect
			// at layout.
			measureChild(cv, mScale);
		} else {
			cv = getOrCreateChild(mCurrent);
			measureChild(cv, mScale);
			// A new page is centred.
			cvLeft = (w - cv.getMeasuredWidth()) / 2;
			cvTop = (h - cv.getMeasuredHeight()) / 2;
		}
		// The drag is now part of cvLeft and cvTop.
		mXScroll = mYScroll = 0;

		// A page narrower than the screen stays centred vertically while it is dragged.
		if (cv.getMeasuredHeight() <= h)
			cvTop = (h - cv.getMeasuredHeight()) / 2;

		// Less than half of the current page on screen: its neighbour takes over.
		if (cvLeft + cv.getMeasuredWidth() + GAP / 2 < w / 2 && mCurrent + 1 < count) {
			// The next page starts GAP past the old page's right edge, so the strip does not jump.
			// For example, w 1000 with a 900 page at -500: 410 < 500, so next is at 420.
			int nextLeft = cvLeft + cv.getMeasuredWidth() + GAP;
			moveTo(mCurrent + 1);
			cv = getOrCreateChild(mCurrent);
			measureChild(cv, mScale);
			cvLeft = nextLeft;
			cvTop = (h - cv.getMeasuredHeight()) / 2;
		} else if (cvLeft - GAP / 2 > w / 2 && mCurrent > 0) {
			moveTo(mCurrent - 1);
			cv = getOrCreateChild(mCurrent);
			measureChild(cv, mScale);
			// The previous page ends GAP before the old current page's left edge.
			cvLeft = cvLeft - GAP - cv.getMeasuredWidth();
			cvTop = (h - cv.getMeasuredHeight()) / 2;
		}

		// Only the current page and its neighbours stay in use.
		for (int k = mChildViews.size() - 1; k >= 0; k--) {
			int i = mChildViews.keyAt(k);
			if (i < mCurrent - 1 || i > mCurrent + 1)
				recycle(i);
		}

		int cvW = cv.getMeasuredWidth(), cvH = cv.getMeasuredHeight();
		cv.layout(cvLeft, cvTop, cvLeft + cvW, cvTop + cvH);

		if (mCurrent > 0) {
			View pv = getOrCreateChild(mCurrent - 1);
			// Neighbours are always laid out at zoom 1, centred vertically.
			measureChild(pv, 1.0f);
			int pw = pv.getMeasuredWidth(), ph = pv.getMeasuredHeight();
			int pTop = (h - ph) / 2;
			pv.layout(cvLeft - GAP - pw, pTop, cvLeft - GAP, pTop + ph);
		}
		if (mCurrent + 1 < count) {
			View nv = getOrCreateChild(mCurrent + 1);
			measureChild(nv, 1.0f);
			int nw = nv.getMeasuredWidth(), nh = nv.getMeasuredHeight();
			int nTop = (h - nh) / 2;
			nv.layout(cvLeft + cvW + GAP, nTop, cvLeft + cvW + GAP + nw, nTop + nh);
		}

		// A page asked for by a fling or smartMove slides in; if the drag already made it current,
		// settling below brings it in.
		if (mSlideTo >= 0) {
			View n = mChildViews.get(mSlideTo);
			// Cleared before use, so each request slides only once.
			mSlideTo = -1;
			// If a drag already made it current, settling brings it in instead.
			if (n != null && n != cv) {
				// Stops any fling, so the slide starts from where the strip is now.
				mScroller.forceFinished(true);
				// Centres the neighbour horizontally. The current page moves with it, and a later
				// layout makes the neighbour current.
				slideBy((w - n.getMeasuredWidth()) / 2 - n.getLeft(), 0);
			}
		}

		// Once the user has let go and nothing moves any more, the page slides back into the
		// screen, and when it rests there it is settled.
		if (!mUserInteracting && !mScaling && mScroller.isFinished()) {
			// How far each edge must move to get back inside the screen, as clamp gives it.
			int dx = clamp(cvLeft, cvW, w) - cvLeft;
			int dy = clamp(cvTop, cvH, h) - cvTop;
			if (dx != 0 || dy != 0) {
				mScrollerLastX = mScrollerLastY = 0;
				mScroller.startScroll(0, 0, dx, dy, SETTLE_TIME);
				post(mStepper);
			} else if (!mSettled) {
				mSettled = true;
				final View settled = cv;
				post(new Runnable() {
					public void run() {
						if (mSettled && settled == getDisplayedView())
							onSettle(settled);
					}
				});
			}
		}
		invalidate();
	}
}
