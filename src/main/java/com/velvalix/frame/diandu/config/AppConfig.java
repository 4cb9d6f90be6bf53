package com.velvalix.frame.diandu.config;

import com.velvalix.frame.file.StringUtils2;
import com.velvalix.frame.diandu.bean.MathPractice;
import com.velvalix.frame.diandu.bean.MathVideoBean;
import com.velvalix.frame.pepbook.api.ViewConfig;

import java.util.ArrayList;
import java.util.List;

/**
 * Static mutable fields shared across the whole process, with no synchronization.
 */
public class AppConfig
{
    public static String basePath = "";
    public static String xunfeiAppId = Settings.key("YOUR_APP_ID");
    public static float playSpeed = 1;
    public static String bookDir;
    public static String bookId;
    // Test server with the "jx_click_api/" routes (the legacy API switch).
    public static boolean hasFlagF = false;
    public static boolean hasFlagG = false;
    public static boolean hasFlagH = false;
    // Pad (landscape screens); set by PRSDKManager.setIsPad.
    public static boolean isPad = false;
    // May rotate; set by PRSDKManager.setCanRotate.
    public static boolean canRotate = false;
    public static String channel;
    public static String subjectId;
    public static boolean hasFlagM;
    public static boolean hasFlagN;
    public static boolean hasFlagO;
    public static int columnCount = 4;
    public static int viewMode = 1;
    public static int titlePages = 0;
    public static String cacheDir;
    public static List<MathVideoBean> videoList = new ArrayList<>();
    public static List<MathPractice> practiceList = new ArrayList<>();
    public static String modifyTime = "";
    /**
     * Fixed default subject code, passed on as it stands.
     */
    public static String subjectCode = "1212001301125010000";
    public static boolean needLoadSo = false;
    public static boolean analyticsDisabled = false;
    /**
     * The one purchase flag of the open book, set only by PRViewActivity from PRSDKManager.hasBuy.
     */
    public static boolean isBuy = false;
    public static boolean isStandalone = false;
    /**
     * The host shows its own buy prompt (SdkEvent 8); set by PRSDKManager.setIsShowCustomBuyTip.
     */
    public static boolean externalPurchase = false;
    /**
     * Set by PRSDKManager.setShowPractice.
     */
    public static boolean practiceOpen = false;
    public static boolean useTitleMenu = false;
    public static boolean feedbackEnabled = false;
    public static boolean hdEnabled = false;
    /**
     * Passed as it stands to HttpClientHolder.init; nothing sets it yet.
     */
    public static ViewConfig readerInitOption;

    // 渠道为空时返回默认渠道
    public static String getChannel() {
        // Covers both null and an empty channel, returning the fixed default in either case.
        if (StringUtils2.isEmpty(channel)) {
            return "pr_android";
        } else {
            return channel;
        }
    }
}
