package com.velvalix.frame.diandu.webview.view;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

import com.velvalix.frame.log.LogManager;

/**
 * Resizes the first child of the activity's content frame to the visible window height whenever
 * the soft keyboard opens or closes.
 */
public class AndroidBug5497Workaround {

    // To use this class, simply invoke assistActivity() on an Activity that already has its content view set.

    public static void assistActivity(Activity activity) {
        new AndroidBug5497Workaround(activity);
    }

    private View contentView;
    private int lastHeight;
    private FrameLayout.LayoutParams contentParams;
    private Activity activity;
    private int statusBarHeight;

    private AndroidBug5497Workaround(Activity activity) {
        this.activity = activity;
        FrameLayout content = activity.findViewById(android.R.id.content);
        contentView = content.getChildAt(0);
        // The listener fires on every layout pass; adjustContentForKeyboard works only when the
        // height has changed.
        contentView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                adjustContentForKeyboard();
            }
        });
        // Assumes the child sits in a FrameLayout, so the cast to FrameLayout.LayoutParams holds.
        contentParams = (FrameLayout.LayoutParams) contentView.getLayoutParams();
    }


    private void adjustContentForKeyboard() {
        // 获取当前根视图在屏幕上显示的大小
        int height = computeUsableHeight();
        LogManager.info("AndroidBug5497Workaround", "有效高度：" + height);
        // 如果两次高度不一致
        if (height != lastHeight) {
            // 获取根视图的高度 totalHeight
            int totalHeight = contentView.getRootView().getHeight();
            LogManager.info("AndroidBug5497Workaround", "全屏高度：" + totalHeight);
            // 默认高度 = 总高度 - 视图高度
            int defaultHeight = totalHeight - height;
            LogManager.info("AndroidBug5497Workaround", "默认高度：" + defaultHeight);
            // 如果 默认高度 > 总高度 / 4
            if (defaultHeight > (totalHeight / 4)) {
                // 说明可能打开了键盘，因为状态栏、导航栏高度即时发生变化，高度也不会大于 totalHeight / 4
                // 那么将 根部布局可视高度 赋值给 contentParams 的 height
                contentParams.height = height;
            } else {
                // 否则，我们将 contentParams 的 height 赋值为 totalHeight - statusBarHeight
                contentParams.height = totalHeight - statusBarHeight;
            }
            // 重新请求布局
            contentView.requestLayout();
            // 记录本次的可视高度
            lastHeight = height;
        }
    }

    /**
     * Also updates statusBarHeight as a side effect; adjustContentForKeyboard relies on this
     * before it uses the value.
     */
    private int computeUsableHeight() {
        // 新建一个 Rect 类
        Rect r = new Rect();
        // 计算出当前的 View 在屏幕上显示的大小，并将数值赋值给 Rect
        contentView.getWindowVisibleDisplayFrame(r);
        // 获取状态栏高度
        statusBarHeight = r.top;
        LogManager.info("AndroidBug5497Workaround", "状态栏高度：" + statusBarHeight);
        LogManager.info("AndroidBug5497Workaround", "我的布局高度（包含状态栏）：" + r.bottom);
        // 返回可视区域的高度
        return (r.bottom - r.top);
    }
}
