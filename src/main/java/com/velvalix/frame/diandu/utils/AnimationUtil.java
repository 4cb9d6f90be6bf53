/*
 * Fades views in or out with ViewCompat property animators over a duration given in milliseconds.
 * Fade-in makes the view visible at alpha 0 and animates it to 1; fade-out animates to 0 and then
 * hides it with GONE. An optional AnimListener can take over start and end handling: when
 * isStartHandled or isEndHandled returns true, the default drawing-cache and visibility steps are
 * skipped.
 */
package com.velvalix.frame.diandu.utils;

import android.support.v4.view.ViewCompat;
import android.support.v4.view.ViewPropertyAnimatorListener;
import android.view.View;

public class AnimationUtil {
    public static void fadeIn(final View view, int i) {
        fadeIn(view, i, null);
    }

    public static void fadeIn(View view, int i, final AnimListener animListener) {
        // Shown at alpha 0 first so the view appears and animates up from fully transparent.
        view.setVisibility(View.VISIBLE);
        view.setAlpha(0.0f);
        // Stays null without a listener, so the animator's listener is cleared and no
        // drawing-cache toggling happens.
        ViewPropertyAnimatorListener viewPropertyAnimatorListener = null;
        if (animListener != null) {
            viewPropertyAnimatorListener = new ViewPropertyAnimatorListener() {
                @Override
                public void onAnimationCancel(View view) {
                    animListener.onCancelled(view);
                }

                @Override
                public void onAnimationEnd(View view) {
                    if (!animListener.isEndHandled(view)) {
                        view.setDrawingCacheEnabled(false);
                    }
                }

                @Override
                public void onAnimationStart(View view) {
                    if (!animListener.isStartHandled(view)) {
                        view.setDrawingCacheEnabled(true);
                    }
                }
            };
        }
        ViewCompat.animate(view).alpha(1.0f).setDuration((long) i).setListener(viewPropertyAnimatorListener);
    }

    public static void fadeOut(final View view, int i) {
        fadeOut(view, i, null);
    }

    public static void fadeOut(final View view, int i, final AnimListener animListener) {
        ViewCompat.animate(view).alpha(0.0f).setDuration((long) i).setListener(new ViewPropertyAnimatorListener() {
            @Override
            public void onAnimationCancel(View view) {
                if (animListener != null) {
                    animListener.onCancelled(view);
                }
            }

            @Override
            public void onAnimationEnd(View view) {
                // The view is set to GONE only when the fade ends, unless the listener reports
                // that it handled the end itself.
                if (animListener == null || !animListener.isEndHandled(view)) {
                    view.setVisibility(View.GONE);
                    view.setDrawingCacheEnabled(false);
                }
            }

            @Override
            public void onAnimationStart(View view) {
                if (animListener == null || !animListener.isStartHandled(view)) {
                    view.setDrawingCacheEnabled(true);
                }
            }
        });
    }

    public interface AnimListener {
        boolean isEndHandled(View view);

        boolean isStartHandled(View view);

        /**
         * The boolean result is ignored by both callers.
         */
        boolean onCancelled(View view);
    }
}
