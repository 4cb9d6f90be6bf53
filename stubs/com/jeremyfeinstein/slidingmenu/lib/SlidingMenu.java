/*
 * Small working replacement for the SlidingMenu library (com.jeremyfeinstein.slidingmenu.lib), which no
 * registry serves. Written from MainFragmentActivity and the users of its static `sm`, with only the
 * members they call: a FrameLayout that takes the activity's content view, puts the menu layout behind it
 * (on the left) and slides the content aside on toggle; with TOUCHMODE_MARGIN a drag from the left edge
 * opens the menu, and a tap on the pushed-aside content closes it.
 */
package com.jeremyfeinstein.slidingmenu.lib;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class SlidingMenu extends FrameLayout {

    /** attachToActivity: the menu slides the activity's content view (below the title/action bar). */
    public static final int SLIDING_CONTENT = 1;
    /** setTouchModeAbove: the menu can be dragged open from the left margin of the content. */
    public static final int TOUCHMODE_MARGIN = 0;

    public interface OnOpenListener {
        void onOpen();
    }

    private final FrameLayout menuHolder;
    private final FrameLayout contentHolder;
    private int shadowWidth;
    private Drawable shadow;
    private int behindOffset;
    private float fadeDegree;
    private int touchModeAbove = -1;
    private boolean menuShowing;
    private OnOpenListener onOpenListener;
    private final int margin;
    private final int touchSlop;
    private float downX;
    private boolean dragging;

    public SlidingMenu(Activity activity) {
        super(activity);
        menuHolder = new FrameLayout(activity);
        menuHolder.setVisibility(View.INVISIBLE);
        contentHolder = new FrameLayout(activity);
        addView(menuHolder, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        addView(contentHolder, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        margin = (int) (48 * getResources().getDisplayMetrics().density);
        touchSlop = ViewConfiguration.get(activity).getScaledTouchSlop();
        setWillNotDraw(false);
    }

    public void setShadowWidthRes(int resId) {
        shadowWidth = getResources().getDimensionPixelSize(resId);
        invalidate();
    }

    public void setShadowDrawable(int resId) {
        shadow = getContext().getResources().getDrawable(resId, getContext().getTheme());
        invalidate();
    }

    /** The part of the content that stays visible when the menu is open. */
    public void setBehindOffsetRes(int resId) {
        behindOffset = getResources().getDimensionPixelSize(resId);
        requestLayout();
    }

    /** How dark (0..1) the menu is drawn while it is still closed; it brightens as it opens. */
    public void setFadeDegree(float degree) {
        fadeDegree = degree;
    }

    public void setTouchModeAbove(int mode) {
        touchModeAbove = mode;
    }

    /** Moves the activity's content view into this layout and puts this layout in its place. */
    public void attachToActivity(Activity activity, int slideStyle) {
        // slideStyle is not read: only the content view ever slides, unlike the library's
        // SLIDING_WINDOW, which moves the title bar too.
        ViewGroup contentParent = (ViewGroup) activity.findViewById(android.R.id.content);
        while (contentParent.getChildCount() > 0) {
            View child = contentParent.getChildAt(0);
            contentParent.removeViewAt(0);
            contentHolder.addView(child);
        }
        contentParent.addView(this, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setMenu(int layoutRes) {
        menuHolder.removeAllViews();
        LayoutInflater.from(getContext()).inflate(layoutRes, menuHolder, true);
    }

    public void setOnOpenListener(OnOpenListener listener) {
        onOpenListener = listener;
    }

    public boolean isMenuShowing() {
        return menuShowing;
    }

    public void toggle() {
        if (menuShowing) {
            showContent();
        } else {
            showMenu();
        }
    }

    private void showMenu() {
        menuShowing = true;
        menuHolder.setVisibility(View.VISIBLE);
        slideTo(menuWidth());
        if (onOpenListener != null) {
            onOpenListener.onOpen();
        }
    }

    private void showContent() {
        menuShowing = false;
        slideTo(0);
    }

    private void slideTo(final float x) {
        contentHolder.animate().cancel();
        contentHolder.animate().translationX(x).setDuration(250).setUpdateListener(
                new android.animation.ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(android.animation.ValueAnimator animation) {
                        invalidate();
                    }
                }).withEndAction(new Runnable() {
                    @Override
                    public void run() {
                        if (!menuShowing) {
                            menuHolder.setVisibility(View.INVISIBLE);
                        }
                        invalidate();
                    }
                }).start();
    }

    private int menuWidth() {
        int width = getWidth() > 0 ? getWidth() : getResources().getDisplayMetrics().widthPixels;
        return Math.max(0, width - behindOffset);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        menuHolder.getLayoutParams().width = Math.max(0, width - behindOffset);
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        float left = contentHolder.getLeft() + contentHolder.getTranslationX();
        if (left <= 0) {
            return;
        }
        int width = menuWidth();
        if (fadeDegree > 0 && width > 0) {
            float open = Math.min(1f, left / width);
            int alpha = (int) (fadeDegree * 255 * (1f - open));
            canvas.save();
            canvas.clipRect(0, 0, left, getHeight());
            canvas.drawColor(Color.argb(alpha, 0, 0, 0));
            canvas.restore();
        }
        if (shadow != null && shadowWidth > 0) {
            shadow.setBounds((int) left - shadowWidth, 0, (int) left, getHeight());
            shadow.draw(canvas);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            downX = ev.getX();
            dragging = false;
            // While open, a touch on the content can only tap it shut; unlike the library,
            // dragging the content back is not followed.
            if (menuShowing && downX >= contentHolder.getTranslationX()) {
                return true;        // a tap on the content closes the menu
            }
        } else if (ev.getAction() == MotionEvent.ACTION_MOVE && !menuShowing
                && touchModeAbove == TOUCHMODE_MARGIN && downX <= margin && ev.getX() - downX > touchSlop) {
            dragging = true;
            menuHolder.setVisibility(View.VISIBLE);
            return true;
        }
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                return menuShowing;
            case MotionEvent.ACTION_MOVE:
                if (dragging) {
                    contentHolder.setTranslationX(Math.max(0, Math.min(menuWidth(), ev.getX() - downX)));
                    invalidate();
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (dragging) {
                    dragging = false;
                    // Settles by position alone: past half the menu width it opens, otherwise it
                    // closes; the library also weighs fling speed.
                    if (contentHolder.getTranslationX() > menuWidth() / 2f) {
                        showMenu();
                    } else {
                        showContent();
                    }
                } else if (menuShowing) {
                    showContent();
                }
                return true;
            default:
                return true;
        }
    }
}
