/*
 * RelativeLayout that shows or hides its background child after every layout pass, depending on
 * how many children it has. The four constructors only pass through to RelativeLayout.
 */
package com.pelviro.digitallibrary.main.recyclerviewself;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

import com.pelviro.digitallibrary.R;

// 内部结构自定义的项
// 继承自RelativeLayout，这里面有一个背景View.
public class ItemFolder  extends RelativeLayout{
    // viewfolderbg作为背景
    private View viewfolderbg ;
    public ItemFolder(Context context) {
        super(context);
    }

    public ItemFolder(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ItemFolder(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public ItemFolder(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    /**
     * Runs the normal layout first, then sets the visibility. The background view counts as a
     * child, so background plus one item gives 2 and the background shows, while the background
     * alone gives 1 and it is hidden.
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        // The lookup happens once and is then cached. A child with id view_folderbg must exist, or
        // setVisibility throws.
        if (viewfolderbg == null) {
            viewfolderbg = findViewById(R.id.view_folderbg);
        }
        // 子View多于一个时显示背景，否则隐藏
        viewfolderbg.setVisibility(getChildCount() > 1 ? VISIBLE : GONE);
    }

    /**
     * Only delegates; the visibility is not recomputed here.
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
    }

}
