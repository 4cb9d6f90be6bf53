/*
 * RecyclerView for use inside another scrolling container. On touch-down it asks its parent to
 * stop intercepting, so the gesture stays with this list. On lift or cancel it hands control back.
 */
package com.pelviro.digitallibrary.main.recyclerviewself;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.MotionEvent;

// 子Recycler，解决滑动冲突
public class ChildRecyclerView extends RecyclerView {

    public ChildRecyclerView(Context context) {
        this(context, null);
    }

    public ChildRecyclerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ChildRecyclerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    // 按下时禁止父控件拦截触摸事件，抬起或取消时恢复
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                getParent().requestDisallowInterceptTouchEvent(true);
                break;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // UP and CANCEL fall through into the MOVE/default break, which adds nothing.
                getParent().requestDisallowInterceptTouchEvent(false);
            case MotionEvent.ACTION_MOVE:
            default:
                break;
        }
        // The list's own interception decision still applies, so its scrolling works as usual.
        return super.onInterceptTouchEvent(ev);
    }

}
