/*
 * Defines string codes for analytics events plus two text labels, and forwards event data that
 * arrives as JSON text to EventLogger. uploadData is the only method: it parses the text, picks
 * out three keys and logs one event, so callers supply the whole event as a single JSON string.
 */
package com.velvalix.frame.diandu.webview.bean;

import com.velvalix.frame.analytics.core.EventLogger;

import org.json.JSONException;
import org.json.JSONObject;

public class SdkDataAction {
    /**
     * Code values are not kept in numeric order. For example, ACTIONG_PC_PCBG_SHARE (dd010014)
     * sits among the dd0100 3x–4x codes, so check the whole list for clashes before adding a new
     * one.
     */
    public static final String ACTIONG_OPEN_BOOK = "dd100001";
    public static final String ACTIONG_CLOSE_BOOK = "dd100002";

    public static final String ACTIONG_OPEN_RESOURCE = "dd100003";

    public static final String ACTIONG_CLOSE_RESOURCE = "dd100004";
    public static final String ACTIONG_DCL_START = "dd010001";
    public static final String ACTIONG_DCL_STOP = "dd010002";

    /**
     * These two are display text labels, not dd-prefixed codes.
     */
    public static final String character_practice = "生字练";
    public static final String word_practice = "单词练";
    public static final String ACTIONG_SZL_START = "dd010003";
    public static final String ACTIONG_SZL_STOP = "dd010004";
    public static final String ACTIONG_CATALOG = "dd100005";
    public static final String ACTIONG_CATALOG_SELECT = "dd100006";
    public static final String ACTIONG_PAGE_TURNING = "dd100007";
    /**
     * PRODUCT_ID and LOG_VERSION are stored as strings, not numbers.
     */
    public static final String PRODUCT_ID = "1213";
    public static final String LOG_VERSION = "2";
    public static final String ACTIONG_CLICK_READ = "dd010050";
    public static final String ACTIONG_CLICK_LX = "dd010051";
    public static final String ACTIONG_CLICK_SLT = "dd010052";
    public static final String ACTIONG_CLICK_YS = "dd010053";
    public static final String ACTIONG_CLICK_FY = "dd010054";
    public static final String ACTIONG_CLICK_DDK = "dd010055";
    public static final String ACTIONG_CLICK_FEEDBACK = "dd010056";
    public static final String ACTIONG_CLICK_HELP = "dd010057";


    public static final String ACTIONG_READING = "dd100008";
    public static final String ACTIONG_DOWNLOAD_START = "dd100009";
    public static final String ACTIONG_DOWNLOAD_EDN = "dd100010";
    //点击拍照
    public static final String ACTIONG_CLICK_PHOTO = "dd100011";
    //模式切换
    public static final String ACTIONG_MODEL_CONTUNE = "dd010032";
    public static final String ACTIONG_MODEL_REPEAT = "dd010033";
    public static final String ACTIONG_MODEL_TEST = "dd010034";
    public static final String ACTIONG_TEST_START = "dd010035";
    public static final String ACTIONG_TEST_END = "dd010036";
    public static final String ACTIONG_PC_AUDIO_ONLINE = "dd010037";
    public static final String ACTIONG_PC_AUDIO_MINE = "dd010038";
    public static final String ACTIONG_PC_RECORD = "dd010039";
    public static final String ACTIONG_PC_WPC = "dd010040";
    public static final String ACTIONG_PC_SHARE = "dd010041";

    public static final String ACTIONG_PC_PCBG_SHARE = "dd010014";


    public static final String ACTIONG_BOOK_CATALOG = "dd010030";
    public static final String ACTIONG_BOOK_SETTING = "dd010031";

    //埋点上传
    public static void uploadData(String sdkParam) {
        // For example, {"id":"dd100001","object":"book","param":"p"} logs id dd100001 with object
        // "book" and param "p". optString turns an absent key into an empty string, so a missing
        // field still logs instead of failing.
        try {
            JSONObject jsonObject = new JSONObject(sdkParam);
            String id = jsonObject.optString("id");
            String object = jsonObject.optString("object");
            String param = jsonObject.optString("param");
            EventLogger.logEvent(id, object, "", param);

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
