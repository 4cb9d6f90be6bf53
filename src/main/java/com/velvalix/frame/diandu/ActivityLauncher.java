/*
 * Starts the reader's secondary screens: web pages shown in RJBaseWebViewActivity and the
 * evaluation flow, whose target activity depends on device type and group count. Every web launch
 * goes through the static ten-argument startWebActivity, which packs its arguments into intent
 * extras; the instance methods only fix the title and type. openEvaluate reads AppConfig fields
 * (view mode, title pages, book id, pad flag), so these must be set before it is called.
 */
package com.velvalix.frame.diandu;

import android.content.Context;
import android.content.Intent;

import com.velvalix.frame.analytics.core.EventLogger;
import com.velvalix.frame.diandu.activity.ChooseGroupActivity;
import com.velvalix.frame.diandu.activity.EvaluateGroupActivity;
import com.velvalix.frame.diandu.activity.GuideReadActivity;
import com.velvalix.frame.diandu.bean.EvaluateGroup;
import com.velvalix.frame.diandu.config.AppConfig;
import com.velvalix.frame.diandu.evaluate.EvaluateActivityHD;
import com.velvalix.frame.diandu.webview.RJBaseWebViewActivity;

import java.io.Serializable;
import java.util.List;

public class ActivityLauncher {
    private static ActivityLauncher instance;


    public static ActivityLauncher getInstance() {
        if (instance == null) {
            synchronized (ActivityLauncher.class) {
                if (instance == null) {
                    instance = new ActivityLauncher();
                }
            }
        }
        return instance;
    }

    /**
     * 跳转 网页接口
     */
    public static void startWebActivity(Context activity, String uploadUrl, String channel, float isLandscape, String title, String eventId, int curPage, int totalPage, int type, boolean bookSelect) {
        // Only uploadUrl, title, eventId, curPage, totalPage, type and bookSelect are written to
        // the intent; curPage goes under keep_light and totalPage under lightness.
        Intent intent = new Intent(activity, RJBaseWebViewActivity.class);
        intent.putExtra("uploadUrl", uploadUrl);
        intent.putExtra("view_name", title);
        intent.putExtra("parent_view_name", eventId);
        intent.putExtra("keep_light", curPage);
        intent.putExtra("lightness", totalPage);
        intent.putExtra("time_type", type);
        intent.putExtra("book_select", bookSelect);
        activity.startActivity(intent);
    }

    public static void startWebActivity(Context activity, String uploadUrl, String title, int type, boolean bookSelect) {
        // Passes null for eventId and 0 for both page counts, so the launched page sees
        // parent_view_name as null and keep_light and lightness as 0.
        startWebActivity(activity, uploadUrl, null, 0, title, null, 0, 0, type, bookSelect);
    }


    /**
     * 跳转 网页接口（生字）
     */
    public void openCharacterPractice(Context activity, String uploadUrl) {
        // Type 1 with the catalogue flag off; the practice title doubles as the view_name extra.
        startWebActivity(activity, uploadUrl, "生字练", 1, false);
    }

    /**
     * 跳转 网页接口（单词）
     */
    public void openWordPractice(Context activity, String uploadUrl) {
        startWebActivity(activity, uploadUrl, "单词练", 1, false);
    }

    /**
     * 跳转 网页接口（练习）
     */
    public void openPracticeByType(Context activity, String uploadUrl, String practiceType, boolean is_show_catalog) {
        // practiceType must not be null, because equals is called on it. Only the two known titles
        // log an analytics event, tagged with AppConfig.channel; any other title opens the page
        // without logging.
        if (practiceType.equals("单词练")) {
            EventLogger.onEvent("dd010001", AppConfig.channel);
        } else if (practiceType.equals("生字练")) {
            EventLogger.onEvent("dd010003", AppConfig.channel);

        }
        startWebActivity(activity, uploadUrl, practiceType, 3, is_show_catalog);
    }


    /**
     * 跳转 评测
     */
    public void openEvaluate(Context activity, String bookInfo, int book_index, String chapterId, String chapterName, List<EvaluateGroup> groups) {
        // Nothing is started for a null or empty group list, and the caller gets no signal of it.
        if (groups == null || groups.size() == 0) {
            return;
        }
        Intent i = new Intent();

        // Page is converted with viewMode and titlePages, for example viewMode 1, book_index 10,
        // titlePages 4 gives page 7.
        int page = AppConfig.viewMode + book_index - AppConfig.titlePages;
        i.putExtra("currentPage", book_index);
        i.putExtra("chapter_id", chapterId);
        i.putExtra("chapter_name", chapterName);
        i.putExtra("book_ID", AppConfig.bookId);
        i.putExtra("book_info", bookInfo);
        i.putExtra("page", page);
        // The list must be Serializable at runtime (an ArrayList is), or this cast throws
        // ClassCastException.
        i.putExtra("groups", (Serializable) groups);
        // Phones go to GuideReadActivity for a single group and to ChooseGroupActivity otherwise;
        // pads go to EvaluateActivityHD or EvaluateGroupActivity by the same one-group test.
        if (!AppConfig.isPad) {
            if (groups.size() == 1) {
                i.setClass(activity, GuideReadActivity.class);
            } else {
                i.setClass(activity, ChooseGroupActivity.class);
            }
        } else {
            if (groups.size() == 1) {
                i.setClass(activity, EvaluateActivityHD.class);
            } else {
                i.putExtra("groups", (Serializable) groups);
                i.setClass(activity, EvaluateGroupActivity.class);
            }
        }
        activity.startActivity(i);
    }
}
