/*
 * Package-level helpers for ToastUtils that load drawables and colors through ContextCompat, tint
 * drawables and set view backgrounds across platform versions.
 */
package com.velvalix.frame.diandu.view;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.NinePatchDrawable;
import android.os.Build;
import android.support.annotation.ColorInt;
import android.support.annotation.ColorRes;
import android.support.annotation.DrawableRes;
import android.support.v4.content.ContextCompat;
import android.view.View;

import com.velvalix.frame.diandu.R;

final class ViewUtils {

    static Drawable getTintedFrame(Context context, @ColorInt int color) {
        // The cast requires toast_frame to resolve to a NinePatchDrawable; any other drawable type
        // makes it throw ClassCastException.
        NinePatchDrawable frame = (NinePatchDrawable)
                getDrawableCompat(context, R.drawable.toast_frame);
        return tint(frame, color);
    }

    static Drawable tint(Drawable input, int tint) {
        // SRC_IN keeps the drawable's alpha shape and fills it with the tint color. The drawable
        // passed in is changed and returned as the same object.
        input.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
        return input;
    }


    @SuppressWarnings("deprecation")
    static void setBackgroundCompat(View v, Drawable d) {
        // setBackground exists only from Jelly Bean; older versions use setBackgroundDrawable.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            v.setBackground(d);
        } else {
            v.setBackgroundDrawable(d);
        }
    }

    static Drawable getDrawableCompat(Context context, @DrawableRes int res) {
        return ContextCompat.getDrawable(context, res);
    }

    @ColorInt
    static int getColorCompat(Context context, @ColorRes int resId) {
        return ContextCompat.getColor(context, resId);
    }
}
