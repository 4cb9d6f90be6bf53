/*
 * Builds custom Toast objects from view_toast_layout, with a tinted frame, an optional icon and
 * shared static text styling. Every makeToast overload ends in buildToast with the normalColor
 * frame, white text and tinting turned on. buildToast returns the toast without showing it, so the
 * caller must call show(). When allowStacking is off, it also cancels the toast it built before.
 */
package com.velvalix.frame.diandu.view;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.support.annotation.StringRes;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.velvalix.frame.diandu.R;

// 用于通知
public class ToastUtils {
    private static final Typeface condensedTypeface =
            Typeface.create("sans-serif-condensed", Typeface.NORMAL);

    /**
     * Shared by every toast. textSize is in sp, and tintIcon and allowStacking both start true, so
     * by default the icon is tinted and earlier toasts are not cancelled.
     */
    private static Typeface typeface = ToastUtils.condensedTypeface;
    private static int textSize = 16; // in SP

    private static boolean tintIcon = true;
    private static boolean allowStacking = true;

    private static Toast lastToast = null;


    /**
     * The string resource is resolved with the given context before the toast is built.
     */
    public static Toast makeToast(Context context, @StringRes int resId, int duration) {
        return makeToast(context, context.getString(resId), duration, null, false);
    }

    public static Toast makeToast(Context context, CharSequence msg) {
        return makeToast(context, msg, Toast.LENGTH_SHORT, null, false);
    }

    public static Toast makeToast(Context context, CharSequence msg, int duration) {
        return makeToast(context, msg, duration, null, false);
    }

    public static Toast makeToast(Context context, CharSequence msg, int duration, Drawable icon,
                                  boolean withIcon) {
        return buildToast(context, msg, icon, ViewUtils.getColorCompat(context, R.color.normalColor),
                ViewUtils.getColorCompat(context, R.color.white), duration, withIcon, true);
    }

    public static Toast buildToast(Context context, CharSequence msg, Drawable icon, int frameColor,
                                   int textColor,
                                   int duration, boolean withIcon, boolean shouldTint) {
        // The toast is created with empty text only to carry the duration; its view is replaced
        // with the custom layout below.
        Toast currentToast = Toast.makeText(context, "", duration);
        View toastLayout = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                .inflate(R.layout.view_toast_layout, null);
        ImageView toastIcon = (ImageView) toastLayout.findViewById(R.id.toast_icon);
        TextView toastTextView = (TextView) toastLayout.findViewById(R.id.toast_text);
        Drawable drawableFrame;

        // With tinting, the frame is filled with frameColor; without it, the plain toast_frame
        // drawable is used.
        if (shouldTint) {
            drawableFrame = ViewUtils.getTintedFrame(context, frameColor);
        } else {
            drawableFrame = ViewUtils.getDrawableCompat(context, R.drawable.toast_frame);
        }
        ViewUtils.setBackgroundCompat(toastLayout, drawableFrame);
        // withIcon set to true requires a non-null icon; a null icon throws
        // IllegalArgumentException instead of showing an empty icon.
        if (withIcon) {
            if (icon == null) {
                throw new IllegalArgumentException("Avoid passing 'icon' as null if 'withIcon' is set " +
                        "to true");
            }
            // The icon is set as the image view's background and tinted to the text color when
            // tintIcon is true.
            ViewUtils.setBackgroundCompat(toastIcon, tintIcon ? ViewUtils.tint(icon, textColor) : icon);
        } else {
            toastIcon.setVisibility(View.GONE);
        }
        toastTextView.setText(msg);
        toastTextView.setTextColor(textColor);
        toastTextView.setTypeface(typeface);
        toastTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
        currentToast.setView(toastLayout);
        // lastToast is tracked only when stacking is off; the previous toast is then cancelled, so
        // only the newest one remains.
        if (!allowStacking) {
            if (lastToast != null) {
                lastToast.cancel();
            }
            lastToast = currentToast;
        }

        return currentToast;

    }


}
