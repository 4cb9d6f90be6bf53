/*
 * Shows a guide as a run of full-screen masks added to the activity's decor view, each with a hole
 * cut around a target view and a text box placed above or below it. The class plays two roles:
 * instances made with with() only carry a step, options and target, while the instance given a
 * HelpGuide drives the run through index, mask and shown. showNext advances index and shows the
 * next overlay; dismiss chains removeMask and showNext, and hide resets everything. MaskView
 * follows its target through global layout callbacks.
 */
package com.velvalix.frame.diandu.guide;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * One step of the beginners' guide: a mask over the whole screen with a hole around the target
 * view and the step's text next to it.
 * <p>
 * Build the steps with with(activity).setStep(..).setOptions(..).setTarget(view), put them in a
 * HelpGuide, and show the guide with with(activity).setGuide(guide); the overlay returned by
 * setGuide runs the guide: dismiss() closes the step shown and shows the next one (after the
 * last, the guide ends), hide() closes the guide at once.
 */
public class HelpOverlay {

    private final Activity activity;
    private HelpStep step;
    private HelpOptions options;
    private View target;

    private HelpGuide guide;
    /**
     * -1 means no step shown yet; showNext increments before reading, so the first step shown is
     * overlays[0].
     */
    private int index = -1;
    private MaskView mask;
    private HelpOverlay shown;

    private HelpOverlay(Activity activity) {
        this.activity = activity;
    }

    public static HelpOverlay with(Activity activity) {
        return new HelpOverlay(activity);
    }

    public HelpOverlay setStep(HelpStep step) {
        this.step = step;
        return this;
    }

    public HelpOverlay setOptions(HelpOptions options) {
        this.options = options;
        return this;
    }

    public HelpOverlay setTarget(View target) {
        this.target = target;
        return this;
    }

    /**
     * Starts the guide at its first step.
     */
    public HelpOverlay setGuide(HelpGuide guide) {
        // Any guide already running is dropped first, removing its mask and resetting index to -1
        // without calling its listener.
        hide();
        this.guide = guide;
        showNext();
        return this;
    }

    /**
     * The target of the step on screen, or null when none is shown.
     */
    public View getTarget() {
        return mask == null || shown == null ? null : shown.target;
    }

    /**
     * Closes the step on screen and moves to the next step of the guide.
     */
    public void dismiss() {
        removeMask();
        showNext();
    }

    /**
     * Closes the step on screen and ends the guide.
     */
    public void hide() {
        removeMask();
        guide = null;
        index = -1;
    }

    private void showNext() {
        if (guide == null) {
            return;
        }
        index++;
        // Past the last step, the state is reset before the listener runs, so a listener that
        // calls setGuide again starts cleanly. For example, with 3 overlays the fourth call sees
        // index 3 and finishes.
        if (index >= guide.overlays.length) {
            HelpGuide finished = guide;
            guide = null;
            index = -1;
            if (finished.listener != null) {
                finished.listener.onGuideFinished();
            }
            return;
        }
        HelpOverlay overlay = guide.overlays[index];
        // Options are chosen in order: the step's own, then the guide's, then a fresh default
        // (translucent black, rounded hole, not cancelable).
        HelpOptions stepOptions = overlay.options != null ? overlay.options
                : guide.options != null ? guide.options : new HelpOptions();
        show(overlay, stepOptions, guide.type);
    }

    private void show(HelpOverlay overlay, final HelpOptions stepOptions, final HelpGuide.Type type) {
        // A finishing activity gets no mask, but index has already advanced, so a later dismiss
        // moves past this step.
        if (activity.isFinishing()) {
            return;
        }
        shown = overlay;
        mask = new MaskView(activity, overlay.step, stepOptions, overlay.target);
        mask.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (type == HelpGuide.Type.OVERLAY_LISTENER && stepOptions.onClickListener != null) {
                    stepOptions.onClickListener.onClick(v);
                }
                // the listener may already have moved the guide on
                if (stepOptions.cancelable && mask == v) {
                    dismiss();
                }
            }
        });
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        decor.addView(mask, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    /**
     * Clearing shown makes getTarget return null; with no mask, the view tree is left untouched.
     */
    private void removeMask() {
        if (mask != null) {
            mask.detach();
            mask = null;
        }
        shown = null;
    }

    @SuppressLint("ViewConstructor")
    private static class MaskView extends FrameLayout implements ViewTreeObserver.OnGlobalLayoutListener {

        private final HelpOptions options;
        private final View target;
        private final TextView textView;
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Path path = new Path();
        private final RectF hole = new RectF();
        /**
         * The hole seen by the last layout pass, so relayout and redraw are requested only when
         * the target actually moved or changed size.
         */
        private final RectF lastHole = new RectF();
        private final float density;
        private final int textOffset;

        MaskView(Context context, HelpStep step, HelpOptions options, View target) {
            super(context);
            this.options = options;
            this.target = target;
            density = context.getResources().getDisplayMetrics().density;
            // The step's dp offset in pixels; for example, offset 10 at density 2 leaves 20 px
            // between the target and the text.
            textOffset = step == null ? 0 : (int) (step.offset * density);
            setWillNotDraw(false);
            setClickable(true);
            textView = new TextView(context);
            textView.setTextColor(Color.WHITE);
            textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            textView.setGravity(Gravity.CENTER);
            int pad = (int) (8 * density);
            textView.setPadding(pad, pad, pad, pad);
            if (step != null) {
                textView.setText(step.text);
                textView.setBackgroundColor(step.color);
            }
            addView(textView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        }

        @Override
        protected void onAttachedToWindow() {
            super.onAttachedToWindow();
            getViewTreeObserver().addOnGlobalLayoutListener(this);
        }

        void detach() {
            getViewTreeObserver().removeOnGlobalLayoutListener(this);
            if (getParent() != null) {
                ((ViewGroup) getParent()).removeView(this);
            }
        }

        /** Follows the target when the screen's layout changes. */
        @Override
        public void onGlobalLayout() {
            if (targetRect(hole) && !hole.equals(lastHole)) {
                lastHole.set(hole);
                requestLayout();
                invalidate();
            }
        }

        private boolean targetRect(RectF out) {
            if (target == null || target.getWindowToken() == null) {
                return false;
            }
            int[] targetPos = new int[2];
            int[] maskPos = new int[2];
            target.getLocationInWindow(targetPos);
            getLocationInWindow(maskPos);
            // Both positions are window coordinates, so subtracting the mask's own position gives
            // the target's box inside the mask. For example, a target at (100, 300) and a mask at
            // (0, 50) give a top-left corner of (100, 250).
            float left = targetPos[0] - maskPos[0];
            float top = targetPos[1] - maskPos[1];
            out.set(left, top, left + target.getWidth(), top + target.getHeight());
            return true;
        }

        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b) {
            super.onLayout(changed, l, t, r, b);
            int width = textView.getMeasuredWidth();
            int height = textView.getMeasuredHeight();
            RectF rect = new RectF();
            if (!targetRect(rect)) {
                // Without a target, a zero-size rect at the centre is used. Its centerY is not
                // above the middle, so the text is centred horizontally and its bottom sits
                // textOffset above the centre.
                rect.set(getWidth() / 2f, getHeight() / 2f, getWidth() / 2f, getHeight() / 2f);
            }
            // The text is centred on the target, then clamped inside the mask. For example, mask
            // width 1080, text width 300 and target centre 1000 give 850, which is clamped to 780.
            float left = Math.max(0, Math.min(getWidth() - width, rect.centerX() - width / 2f));
            // A target in the upper half gets the text textOffset below it, otherwise textOffset
            // above it; the result is then clamped to the mask.
            float top = rect.centerY() < getHeight() / 2f ? rect.bottom + textOffset : rect.top - textOffset - height;
            top = Math.max(0, Math.min(getHeight() - height, top));
            textView.layout((int) left, (int) top, (int) left + width, (int) top + height);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            path.reset();
            path.setFillType(Path.FillType.EVEN_ODD);
            path.addRect(0, 0, getWidth(), getHeight(), Path.Direction.CW);
            if (options.shape != HelpOptions.Shape.NO_HOLE && targetRect(hole)) {
                // The offset in dp grows the hole on every side; for example, offset 4 at density
                // 3 adds 12 px each way, and a negative offset shrinks it.
                float grow = options.offset * density;
                hole.inset(-grow, -grow);
                float radius = 8 * density;
                path.addRoundRect(hole, radius, radius, Path.Direction.CW);
            }
            paint.setColor(options.maskColor);
            canvas.drawPath(path, paint);
        }
    }
}
