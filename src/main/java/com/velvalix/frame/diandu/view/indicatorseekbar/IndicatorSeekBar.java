/*
 * Draws a track, a progress line, labelled ticks and a thumb, and turns touches into progress.
 * Both track ends are inset by the larger of the thumb radius and half the widest label, so
 * neither is clipped; onDraw, onMeasure and progressAt all take their geometry from the same
 * helpers. Every progress change passes through updateProgress, which clamps to 0..max, ignores
 * changes that change nothing and notifies the listener. A release can first snap to a tick.
 */
package com.velvalix.frame.diandu.view.indicatorseekbar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

/**
 * A horizontal seek bar (0..max) with evenly spaced ticks, each labelled with one of the tick
 * texts below the track. With scrollToNear on, a released thumb moves to the nearest tick.
 */
public class IndicatorSeekBar extends View {

    private static final int TRACK_COLOR = 0xFFDDDDDD;
    private static final int PROGRESS_COLOR = 0xFF3FA2F7;
    private static final int TEXT_COLOR = 0xFF666666;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Pixels per dp; converts the thumb radius, stroke widths and label gap.
     */
    private final float density;
    private float max = 100f;
    /**
     * Kept as a float from 0 to max; getProgress rounds it for callers.
     */
    private float progress;
    private boolean scrollToNear = true;
    private String[] tickTexts = new String[0];
    private OnSeekChangeListener listener;

    public IndicatorSeekBar(Context context) {
        this(context, null);
    }

    public IndicatorSeekBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public IndicatorSeekBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        density = getResources().getDisplayMetrics().density;
        // 12sp converted to pixels for the tick labels.
        paint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 12, getResources().getDisplayMetrics()));
        // Centre alignment makes the x passed to drawText the tick's centre.
        paint.setTextAlign(Paint.Align.CENTER);
    }

    public void setMax(float max) {
        // Zero or negative becomes 1, so max is never zero when onDraw and progressAt divide by
        // it. Progress is clamped here without notifying the listener.
        this.max = max > 0 ? max : 1;
        if (progress > this.max) {
            progress = this.max;
        }
        invalidate();
    }

    public void setProgress(int progress) {
        // Goes through updateProgress with fromUser false, so the listener still hears of the
        // change.
        updateProgress(progress, false);
    }

    public int getProgress() {
        // Rounds half up: 49.5 becomes 50.
        return Math.round(progress);
    }

    public void setScrollToNear(boolean scrollToNear) {
        this.scrollToNear = scrollToNear;
    }

    public void setTickTexts(String[] tickTexts) {
        // null becomes an empty array, so the loops over tickTexts need no null check. Layout is
        // requested again because the label row height and the track insets depend on the texts.
        this.tickTexts = tickTexts == null ? new String[0] : tickTexts;
        requestLayout();
        invalidate();
    }

    public void setOnSeekChangeListener(OnSeekChangeListener listener) {
        this.listener = listener;
    }

    private float thumbRadius() {
        return 8 * density;
    }

    private float trackLeft() {
        // Example at density 2: the thumb radius is 16px. If the widest label is 60px, the inset
        // is 30px, so left = paddingLeft + 30.
        return getPaddingLeft() + Math.max(thumbRadius(), textHalfWidth());
    }

    private float trackRight() {
        return getWidth() - getPaddingRight() - Math.max(thumbRadius(), textHalfWidth());
    }

    private float textHalfWidth() {
        float half = 0;
        for (String text : tickTexts) {
            half = Math.max(half, paint.measureText(text) / 2);
        }
        return half;
    }

    private float trackY() {
        return getPaddingTop() + thumbRadius();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        Paint.FontMetrics fm = paint.getFontMetrics();
        // The label row is the font height plus a 6dp gap, and is left out when there are no
        // ticks.
        float textHeight = tickTexts.length > 0 ? (fm.descent - fm.ascent) + 6 * density : 0;
        int height = (int) Math.ceil(getPaddingTop() + thumbRadius() * 2 + textHeight + getPaddingBottom());
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float left = trackLeft();
        float right = trackRight();
        float y = trackY();
        // Example: left 30, right 530 and progress 25 of 100 give thumbX = 30 + 500 * 0.25 = 155.
        float thumbX = left + (right - left) * (progress / max);

        paint.setStrokeWidth(3 * density);
        paint.setColor(TRACK_COLOR);
        canvas.drawLine(left, y, right, y, paint);
        paint.setColor(PROGRESS_COLOR);
        canvas.drawLine(left, y, thumbX, y, paint);

        int ticks = tickTexts.length;
        Paint.FontMetrics fm = paint.getFontMetrics();
        for (int i = 0; i < ticks; i++) {
            // Ticks are spread evenly from left to right; a single tick sits at the left end. Five
            // ticks on a 500px track are 125px apart.
            float x = ticks == 1 ? left : left + (right - left) * i / (ticks - 1);
            paint.setColor(x <= thumbX ? PROGRESS_COLOR : TRACK_COLOR);
            canvas.drawCircle(x, y, 3 * density, paint);
            paint.setColor(TEXT_COLOR);
            // Adds -ascent (ascent is negative), so the label's top lies 6dp below the thumb's
            // bottom, which matches the height onMeasure reserved.
            canvas.drawText(tickTexts[i], x, y + thumbRadius() + 6 * density - fm.ascent, paint);
        }
        paint.setColor(PROGRESS_COLOR);
        canvas.drawCircle(thumbX, y, thumbRadius(), paint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Keeps a scrolling parent from taking over the gesture once the drag has started
                // here.
                getParent().requestDisallowInterceptTouchEvent(true);
                if (listener != null) {
                    listener.onStartTrackingTouch(this);
                }
                // A press jumps the thumb straight to the touch point.
                updateProgress(progressAt(event.getX()), true);
                return true;
            case MotionEvent.ACTION_MOVE:
                updateProgress(progressAt(event.getX()), true);
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Cancel takes the same path as release, snapping from the x of the cancel event.
                float value = progressAt(event.getX());
                if (scrollToNear && tickTexts.length > 1) {
                    float step = max / (tickTexts.length - 1);
                    // Example: max 100 and five labels give a step of 25. A release at 61 becomes
                    // round(2.44) * 25 = 50.
                    value = Math.round(value / step) * step;
                }
                updateProgress(value, true);
                if (listener != null) {
                    listener.onStopTrackingTouch(this);
                }
                // Called on release so click listeners and accessibility click events fire.
                performClick();
                return true;
        }
        return super.onTouchEvent(event);
    }

    @Override
    public boolean performClick() {
        // Overridden together with onTouchEvent, which calls it on release; it only delegates.
        return super.performClick();
    }

    private float progressAt(float x) {
        float left = trackLeft();
        float right = trackRight();
        // With zero or negative track width (too narrow, or not yet laid out), progress stays
        // where it is instead of dividing by zero.
        if (right <= left) {
            return progress;
        }
        // Not clamped here; updateProgress does that. x 280 on a 30..530 track with max 100 gives
        // 50.
        return (x - left) / (right - left) * max;
    }

    private void updateProgress(float value, boolean fromUser) {
        value = Math.max(0, Math.min(max, value));
        // Moves that land on the same value neither redraw nor call the listener.
        if (value == progress) {
            return;
        }
        progress = value;
        invalidate();
        if (listener != null) {
            // A new SeekParams is built for each change, so a listener may keep it.
            SeekParams params = new SeekParams(this);
            params.progress = getProgress();
            params.progressFloat = progress;
            params.fromUser = fromUser;
            listener.onSeeking(params);
        }
    }
}
