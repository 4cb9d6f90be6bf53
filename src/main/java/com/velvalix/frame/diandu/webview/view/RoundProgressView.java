/*
 * Draws circular progress either as a filled pie over a grey disc or as a thin ring, and animates
 * changes between values. animateToProgress drives an ObjectAnimator on the "progress" property,
 * which calls setProgress each frame. setProgress stores the value and invalidates, and onDraw
 * turns it into a sweep angle against maxProgress. An optional Callback hears when an animation
 * starts and when one ends near full, and progress and maxProgress survive state saving through
 * SavedState.
 */
package com.velvalix.frame.diandu.webview.view;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;

import com.velvalix.frame.diandu.utils.NetworkUtils;

public class RoundProgressView extends View {

    /**
     * Opaque white in ARGB; the background default below is opaque grey.
     */
    private static final int DEFAULT_PROGRESS_COLOR = 0xffffffff;

    private static final int DEFAULT_BG_COLOR = 0xff888888;
    private int maxProgress;
    private int progress;
    private Paint paint;
    private RectF arcRect;
    private float strokeWidth;

    private int bgColor;
    private int progressColor;
    private boolean stroke;
    private ObjectAnimator animator;
    private Interpolator interpolator;
    private Callback callback;

    public RoundProgressView(Context context) {
        this(context, null);
    }

    public RoundProgressView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RoundProgressView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // 10000 steps make a full circle, so 2500 draws a quarter (90 degrees) and 5000 draws a
        // half.
        maxProgress = 10000;
        progress = 0;
        arcRect = new RectF();
        bgColor = DEFAULT_BG_COLOR;
        progressColor = DEFAULT_PROGRESS_COLOR;
        // A factor of 1.5 makes each animation start fast and slow down more strongly than the
        // default decelerate curve.
        interpolator = new DecelerateInterpolator(1.5f);
        initPaint();
    }

    private void initPaint() {
        paint = new Paint();
        paint.setColor(DEFAULT_PROGRESS_COLOR);
        paint.setStyle(Paint.Style.FILL);
        // strokeWidth is both the ring thickness and the inset onDraw uses to keep the ring inside
        // the view bounds.
        strokeWidth = NetworkUtils.dpToPx(getContext(), 1f);
        paint.setStrokeWidth(strokeWidth);
        // 抗锯齿
        paint.setAntiAlias(true);
    }

    public void animateToProgress(int progress) {
        // The range is inclusive: 0 and maxProgress are accepted, while -1 or 10001 throw before
        // any state changes.
        if (progress > maxProgress || progress < 0) {
            throw new IllegalArgumentException(String.format("Progress (%d) must be between %d and %d", progress, 0, maxProgress));
        }
        // Asking for the current value does nothing: no animation starts and no callback fires.
        if (this.progress != progress) {
            if (animator != null) {
                // Stops a running animation so two animators do not both write progress.
                // ObjectAnimator.cancel also fires onAnimationEnd for the old animation.
                animator.cancel();
            }

            // A full circle restarts from empty. At 10000, a request for 3000 sweeps up from 0 to
            // 3000 instead of shrinking back from full.
            if (this.progress == maxProgress) {
                this.progress = 0;
            }

            // The property name "progress" is resolved to setProgress(int) at run time, so
            // renaming that setter stops the animation from updating the view.
            animator = ObjectAnimator.ofPropertyValuesHolder(this, PropertyValuesHolder.ofInt("progress", this.progress, progress));
            animator.setDuration(300);
            animator.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animator) {
                    // Every started animation reports visible, including ones that move toward
                    // smaller values.
                    if (callback != null) {
                        callback.visibilityChange(true);
                    }
                }

                @Override
                public void onAnimationEnd(Animator animator) {
                    // Hides only when progress ends at 9900 or more, which is 99% of the default
                    // 10000. The threshold does not scale if maxProgress changes.
                    if (callback != null && RoundProgressView.this.progress >= 9900) {
                        callback.visibilityChange(false);
                    }
                }

                @Override
                public void onAnimationCancel(Animator animator) {

                }

                @Override
                public void onAnimationRepeat(Animator animator) {

                }
            });
            animator.setInterpolator(interpolator);
            animator.start();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (stroke) {
            // Ring mode: the rectangle is inset by half the stroke so the line isn't clipped.
            // useCenter is false, so only the outline arc is drawn, starting at 12 o'clock (-90
            // degrees) and going clockwise.
            arcRect.set(strokeWidth / 2, strokeWidth / 2, getWidth() - strokeWidth / 2, getHeight() - strokeWidth / 2);
            paint.setColor(progressColor);
            // The sweep uses integer math. Progress 27 gives 27*360/10000 = 0, so very small
            // values draw nothing, and the sweep advances in whole degrees.
            canvas.drawArc(arcRect, -90, progress * 360 / maxProgress, false, paint);
        } else {
            // Fill mode draws a full background disc first, then the progress wedge on top. Both
            // use the centre, forming pie slices.
            arcRect.set(0, 0, getWidth(), getHeight());
            paint.setColor(bgColor);
            canvas.drawArc(arcRect, 0, 360, true, paint);
            paint.setColor(progressColor);
            canvas.drawArc(arcRect, -90, progress * 360 / maxProgress, true, paint);
        }
    }

    @Override
    public void onRestoreInstanceState(Parcelable state) {
        // State of another type is passed straight to View without touching progress.
        if (!(state instanceof SavedState)) {
            super.onRestoreInstanceState(state);
            return;
        }
        SavedState ss = (SavedState) state;
        super.onRestoreInstanceState(ss.getSuperState());
        // Values are restored directly, without animation or callbacks.
        maxProgress = ss.maxProgress;
        progress = ss.progress;
    }

    @Override
    public Parcelable onSaveInstanceState() {
        Parcelable superState = super.onSaveInstanceState();
        // When saving is disabled on this view, only View's own state is returned, and progress is
        // lost on recreation.
        if (isSaveEnabled()) {
            SavedState ss = new SavedState(superState);
            ss.maxProgress = maxProgress;
            ss.progress = progress;
            return ss;
        }

        return superState;
    }

    /**
     * The colour setters do not invalidate; a change shows on the next redraw.
     */
    public void setProgressColor(int progressColor) {
        this.progressColor = progressColor;
    }

    public void setBgColor(int bgColor) {
        this.bgColor = bgColor;
    }

    /**
     * Switches the paint between outline and fill. onDraw chooses its geometry from the same flag,
     * so paint style and geometry always change together.
     */
    public void setStroke(boolean stroke) {
        this.stroke = stroke;
        if (this.stroke) {
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(strokeWidth);
        } else {
            paint.setStyle(Paint.Style.FILL);
        }
    }

    public void setProgress(int progress) {
        // Unlike animateToProgress, this does no range check; the value is used as is in the sweep
        // calculation.
        this.progress = progress;
        invalidate();
    }
    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    public interface Callback {
        public void visibilityChange(boolean visible);
    }

    public static class SavedState extends BaseSavedState {

        private int maxProgress;
        private int progress;

        private SavedState(Parcel in) {
            super(in);
            // The read order, progress then maxProgress, matches writeToParcel. Swapping one side
            // would swap the two values on restore.
            progress = in.readInt();
            maxProgress = in.readInt();
        }

        public SavedState(Parcelable superState) {
            super(superState);
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            super.writeToParcel(out, flags);
            out.writeInt(progress);
            out.writeInt(maxProgress);
        }

        public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator<SavedState>() {
            public SavedState createFromParcel(Parcel in) {
                return new SavedState(in);
            }

            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };
    }
}
