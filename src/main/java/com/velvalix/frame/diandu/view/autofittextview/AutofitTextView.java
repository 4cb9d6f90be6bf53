/*
 * Shrinks the shown text size in 1 px steps from the requested size toward an 8sp floor, until a
 * StaticLayout of the text fits the content width, maxLines and, unless the height is
 * wrap_content, the content height. refit runs when the text, the view size or the requested size
 * changes. maxTextSize keeps the requested size, while fitting marks the view's own size changes
 * so they are not taken as a new maximum.
 */
package com.velvalix.frame.diandu.view.autofittextview;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.AppCompatTextView;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.ViewGroup;

/**
 * A TextView that shrinks its text (down to 8sp) until it fits its width, its height and its
 * maxLines; the size set in the layout is the largest it uses.
 */
public class AutofitTextView extends AppCompatTextView {

    private float maxTextSize;
    private float minTextSize;
    /**
     * True only while refit applies its chosen size; while it is set, refit returns at once and
     * setTextSize leaves maxTextSize alone.
     */
    private boolean fitting;

    public AutofitTextView(Context context) {
        this(context, null);
    }

    public AutofitTextView(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.textViewStyle);
    }

    public AutofitTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        maxTextSize = getTextSize();
        minTextSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 8, getResources().getDisplayMetrics());
    }

    @Override
    public void setTextSize(int unit, float size) {
        super.setTextSize(unit, size);
        if (!fitting) {
            maxTextSize = getTextSize();
            refit();
        }
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter);
        refit();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (w != oldw || h != oldh) {
            refit();
        }
    }

    private void refit() {
        // maxTextSize is still 0 while the super constructor sets the first text
        int width = getWidth() - getCompoundPaddingLeft() - getCompoundPaddingRight();
        // Before the first layout the width is 0, so there is nothing to fit yet; onSizeChanged
        // calls refit once the view has a size.
        if (width <= 0 || maxTextSize <= 0 || fitting) {
            return;
        }
        int height = getHeight() - getCompoundPaddingTop() - getCompoundPaddingBottom();
        // A wrap_content height grows with the text, so a height of 0 turns the height check off.
        if (getLayoutParams() != null && getLayoutParams().height == ViewGroup.LayoutParams.WRAP_CONTENT) {
            height = 0;
        }
        int maxLines = Build.VERSION.SDK_INT >= 16 ? getMaxLines() : Integer.MAX_VALUE;
        CharSequence text = getText();
        TextPaint paint = new TextPaint(getPaint());
        float size = maxTextSize;
        while (size > minTextSize) {
            paint.setTextSize(size);
            StaticLayout layout = new StaticLayout(text, paint, width, Layout.Alignment.ALIGN_NORMAL,
                    getLineSpacingMultiplier(), getLineSpacingExtra(), getIncludeFontPadding());
            boolean linesFit = maxLines <= 0 || layout.getLineCount() <= maxLines;
            boolean heightFits = height <= 0 || layout.getHeight() <= height;
            if (linesFit && heightFits) {
                break;
            }
            // For example, 48 px with 8sp being 24 px tries at most 24 layouts (48 down to 25).
            size -= 1;
        }
        // When nothing fits above the floor, the loop stops at or below it and the floor is used.
        size = Math.max(size, minTextSize);
        if (size != getTextSize()) {
            fitting = true;
            super.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
            fitting = false;
        }
    }
}
