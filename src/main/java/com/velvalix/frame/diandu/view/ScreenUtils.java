/*
 * Static helpers that return the screen width, height and density. Each value is read once from
 * the default display and then kept in a static field, where 0 means it has not been read yet.
 */
package com.velvalix.frame.diandu.view;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.WindowManager;

public class ScreenUtils {

    private static int screenWidth = 0;
    private static int screenHeight = 0;
    private static float density = 0;

    /**
     * 获取屏幕宽度
     */
    public static int getScreenWidth(Context context) {
        // Only the first call reads the display, so the context passed on that call fixes the
        // value returned by later calls.
        if (screenWidth == 0) {
            WindowManager wm = (WindowManager) context
                    .getSystemService(Context.WINDOW_SERVICE);
            screenWidth = wm.getDefaultDisplay().getWidth();
        }
        return screenWidth;
    }

    /**
     * 获取屏幕高度
     */
    public static int getScreenHeight(Context context) {
        if (screenHeight == 0) {
            WindowManager wm = (WindowManager) context
                    .getSystemService(Context.WINDOW_SERVICE);
            screenHeight = wm.getDefaultDisplay().getHeight();
        }
        return screenHeight;
    }

    public static int dpToPx(Context context, float dp) {
        // Adding 0.5 before the cast rounds to the nearest pixel: 10 dp at density 2.75 gives 27.5
        // + 0.5 = 28 px.
        return (int) (dp * getDensity(context) + 0.5f);
    }


    /**
     * 获得屏幕密度
     */
    public static float getDensity(Context context) {
        if (density == 0) {
            try {
                DisplayMetrics displayMetrics = new DisplayMetrics();
                WindowManager wm = (WindowManager) context
                        .getSystemService(Context.WINDOW_SERVICE);
                wm.getDefaultDisplay().getMetrics(displayMetrics);
                density = displayMetrics.density;
            } catch (Exception e) {
                density = 1;
                e.printStackTrace();
            }
        }

        return density;
    }


}
