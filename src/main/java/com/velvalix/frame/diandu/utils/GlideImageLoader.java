/*
 * Loads a URL into an ImageView through Glide with center-crop or center-inside scaling, a
 * cross-fade and disk caching of the decoded resource, skipping the request when the hosting
 * Activity is null, finishing or destroyed.
 */
package com.velvalix.frame.diandu.utils;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Priority;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestOptions;

public class GlideImageLoader {
    public static void loadCenterCropImage(Context context, ImageView imageView, String url, int defaultImg, int errorImg) {
        // The context must be an Activity, since it is cast before the check; requests for a
        // closing screen are dropped.
        if (isActivityInvalid((Activity) context)) {
            return;
        }
        RequestOptions requestOptions = new RequestOptions()
                .priority(Priority.NORMAL)
                .placeholder(defaultImg)
                .error(errorImg)
                .diskCacheStrategy(DiskCacheStrategy.RESOURCE)
                .centerCrop();
        Glide.with(context)
                .load(url)
                .apply(requestOptions)
                .transition(new DrawableTransitionOptions().crossFade())
                .into(imageView);
    }


    public static boolean isActivityInvalid(Activity activity) {
        if (activity == null || activity.isFinishing()) {
            return true;
        }

        // Activity.isDestroyed exists only from API 17, so older versions rely on the isFinishing
        // test alone.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && activity.isDestroyed()) {
            return true;
        }

        return false;
    }

    public static void loadCenterInsideImage(Context context, ImageView imageView, String url, int defaultImg, int errorImg) {
        if (isActivityInvalid((Activity) context)) {
            return;
        }
        // Unlike the center-crop loader, no placeholder is set, so the view keeps its current
        // content until the image or error image arrives.
        RequestOptions requestOptions = new RequestOptions()
                .priority(Priority.NORMAL)
                .error(errorImg)
                .diskCacheStrategy(DiskCacheStrategy.RESOURCE)
                .centerInside();
        Glide.with(context)
                .load(url)
                .apply(requestOptions)
                .transition(new DrawableTransitionOptions().crossFade())
                .into(imageView);
    }
}
