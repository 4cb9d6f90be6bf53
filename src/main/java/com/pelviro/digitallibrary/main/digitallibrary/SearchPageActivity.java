/*
 * Provides a search screen that shows bundled HTML pages in a WebView and, for a chosen textbook,
 * runs a chain of signed HTTP requests before opening the book in the reader. onCreate picks the
 * asset folder from the "type" extra and the page variant from "viewindex". It then loads either
 * the search page or, when a "searchWord" extra is present, the results page, and fills the search
 * box. OpenDianduBook copies a stored book row into mtextbooksBeanCur and starts a background
 * check. Each background Runnable reports a fixed message string to handler, and handler's string
 * matching picks the next step: open the book, request a download, or sync the order. EventBus
 * events sent when the reader closes fill the mclose* fields, save the read page locally and start
 * a usage upload.
 */
package com.pelviro.digitallibrary.main.digitallibrary;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.pelviro.digitallibrary.utils.MessageUtil;
import com.pelviro.digitallibrary.utils.StringUtils;
import com.galtevik.main.QrCodeCapture;
import com.velvalix.frame.diandu.PRSDKManager;
import com.velvalix.frame.diandu.PRViewManager;
import com.velvalix.frame.diandu.bean.BookList;
import com.velvalix.frame.diandu.bean.CloseInfo;
import com.velvalix.frame.diandu.bean.PlayTrackInfo;
import com.velvalix.frame.diandu.callback.ReqCallBack;
import com.velvalix.frame.diandu.utils.DeviceUuidFactory;
import com.pelviro.digitallibrary.R;
import com.pelviro.digitallibrary.data.dao.BaseDianDuBookInfoDao;
import com.pelviro.digitallibrary.data.dao.SysConfigDao;
import com.pelviro.digitallibrary.data.dao.SysSettingDao;
import com.pelviro.digitallibrary.utils.Base64Encoder;
import com.pelviro.digitallibrary.utils.GloabFunc;
import com.pelviro.digitallibrary.utils.HttpUtil;
import com.pelviro.digitallibrary.utils.PhoneUtil;
import com.pelviro.digitallibrary.utils.WebViewUtil;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import com.velvalix.frame.diandu.config.Settings;

public class SearchPageActivity extends Activity {
    private GloabFunc gloabFunc = null;
    private String pagePath = null;
    private WebView webView = null;
    private View mainView = null;
    private String KeyWord = "";
    private EditText Editsearch = null;
    private int searchViewIndex = 0;
    private RelativeLayout rlyrestitlebar = null;

    private ImageView ivtitlebarleft = null;
    private ImageView ivtitlebarright = null;

    /**
     * Only 0 selects the book city folder; any other value from the intent selects the bookshelf
     * folder.
     */
    private int  type = 0;//0表示图书城打开，1表示图书书架打开
    private String path = null;
    private BaseDianDuBookInfoDao baseDianDuBookInfoDao = null;
    /**
     * Set on the main thread by OpenDianduBook, then read by the check and download runnables on
     * worker threads and by handler and syncOrder. A second OpenDianduBook before the chain
     * finishes replaces the book the later steps act on.
     */
    private BookList.TextbooksBean mtextbooksBeanCur = null;
    /**
     * The mclose* fields are filled by the two EventBus subscribers. syncUsedDataRun serializes
     * them into the upload, and handler writes mstrclosebookId and mclosePage back to the DAO once
     * the upload reports success.
     */
    private String   mstrclosebookId = null;
    private String   mstrcloseTime = null;
    private String   mstrcloseOpenTime = null;
    /**
     * -1 means no CloseInfo event has been received yet.
     */
    private int   mclosePage = -1;
    private int   mclosereadingTime = -1;
    private String   mstrclosetitle = null;
    private String   mstrcloseunit = null;
    /**
     * True only when the stored system colour equals #f8f8ff, ignoring case. It switches the title
     * bar to white and the widgets to their ink drawables.
     */
    private boolean inkscreen = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_searchpage);
        // The isRegistered guard is needed because EventBus throws if the same subscriber is
        // registered twice. The matching unregister is in onDestroy.
        if(!EventBus.getDefault().isRegistered(this)){
            EventBus.getDefault().register(this);
        }
        if (gloabFunc == null) {
            gloabFunc = new GloabFunc(getApplicationContext());
        }
        if (baseDianDuBookInfoDao == null) {
            baseDianDuBookInfoDao = new BaseDianDuBookInfoDao(getApplicationContext());
        }

        // This separately inflated view is passed to WebViewUtil together with the WebView found
        // in the layout set by setContentView.
        mainView = getLayoutInflater().inflate(R.layout.activity_searchpage,null);

        webView = (WebView) this.findViewById(R.id.list_webview);
        Intent intent = getIntent();
        searchViewIndex = intent.getIntExtra("viewindex",0);
        type = intent.getIntExtra("type",0);
        // The folder is chosen before the URL builders run, because they prefix every page with
        // path.
        if(type == 0)
        {
            path = "file:///android_asset/pages/bookcity/";
        }
        else
        {
            path = "file:///android_asset/pages/bookshelf/";
        }
        // Must run before setKeyWord and before onResume's SetWidgetStyle, since both use the
        // views bound here.
        initSearchWord();
        String strSearchWord = intent.getStringExtra("searchWord");
        // A null or empty extra opens the plain search page. Any other value is taken as the
        // keyword and opens the results page directly.
        if(strSearchWord == null || strSearchWord.length() <= 0)
        {
            getSearchURL();
            WebViewUtil.initWebView(SearchPageActivity.this,mainView,webView,pagePath);
        }
        else
        {
            KeyWord = strSearchWord;
            getSearchResultURL();
            WebViewUtil.initWebView(SearchPageActivity.this,mainView,webView,pagePath);
            // setKeyWord posts through handlers, so the text is set in a later message after
            // initWebView returns. A non-blank text does not make textWatcher reload the page.
            setKeyWord(KeyWord);
        }
    }

    private void initSearchWord() {
        ivtitlebarleft = (ImageView) this.findViewById(R.id.iv_titlebarleft);
        ivtitlebarleft.setOnClickListener(listener);

        rlyrestitlebar = (RelativeLayout)this.findViewById(R.id.rly_searchtitlebar);
        ivtitlebarright = (ImageView) this.findViewById(R.id.iv_titlebarright);

        Editsearch = (EditText) this.findViewById(R.id.editSearWord);
        ivtitlebarright.setOnClickListener(listener);
        Editsearch.setOnClickListener(listener);
        // The listener returns true, so it consumes every editor action, including those
        // searchWordAction ignores.
        Editsearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                searchWordAction(actionId);
                return true;
            }
        });
        //让 search键，将显示为搜索键
        Editsearch.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        //让编辑框一开始可以自动弹出软键盘
        InputMethodManager imm = (InputMethodManager)this.getSystemService(Context.INPUT_METHOD_SERVICE);
        // SHOW_FORCED asks the keyboard to open as soon as the screen is built, without waiting
        // for a tap on the box.
        imm.showSoftInput(findViewById(R.id.editSearWord), InputMethodManager.SHOW_FORCED);
        Editsearch.addTextChangedListener(textWatcher);
    }

    private void searchWordAction(int actionId) {
        // IME_ACTION_UNSPECIFIED has the value 0, the same as the IME_NULL reported for an Enter
        // key. So both Enter and the keyboard's search key start a search.
        if(actionId == EditorInfo.IME_ACTION_UNSPECIFIED ||actionId==EditorInfo.IME_ACTION_SEARCH)
        {
            KeyWord = Editsearch.getText().toString();
            // Only a length of 0 is rejected. A keyword of spaces still goes to the results page.
            if(KeyWord.length() == 0)
            {
                Toast.makeText(getApplicationContext(),"请输入所要查询书目关键字",Toast.LENGTH_SHORT).show();
                return;
            }
            // pagePath must be rebuilt from the new KeyWord before navigating, or the previous
            // page would load again.
            getSearchResultURL();
            // 转义引号和反斜杠，避免关键字破坏脚本字符串
            webView.loadUrl("javascript:" + "location.href='" + pagePath.replace("\\", "\\\\").replace("'", "\\'") + "'");
            InputMethodManager imm = (InputMethodManager)this.getSystemService(Context.INPUT_METHOD_SERVICE);
            // The keyboard is hidden after submitting so the results page is not covered.
            imm.hideSoftInputFromWindow(Editsearch.getWindowToken(), 0);
        }
    }

    private void setSarchBookPopListData() {
    }

    @Override
    public void onResume(){
        // The style is reapplied on every resume, not only in onCreate, so a colour changed in
        // settings while this screen was in the background shows on return.
        SetWidgetStyle();
        super.onResume();

    }

    @Override
    protected void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    public void SetWidgetStyle(){
        SysSettingDao sysSettingDao = new SysSettingDao(getApplicationContext());
        String strColor = sysSettingDao.getSysColor();
        // The colour is parsed as "#rrggbb" hex pairs. For example, "#3a7bd5" gives red 58, green
        // 123 and blue 213. A string shorter than seven characters makes substring throw.
        int red = Integer.valueOf(strColor.substring(1, 3), 16);
        int green = Integer.valueOf(strColor.substring(3, 5),16);
        int blue = Integer.valueOf(strColor.substring(5, 7),16);
        // In this branch the parsed RGB values go unused and the bar is plain white.
        if(strColor.equalsIgnoreCase("#f8f8ff")){
            inkscreen = true;
            rlyrestitlebar.setBackgroundColor(Color.WHITE);
        }else{
            inkscreen = false;
            rlyrestitlebar.setBackgroundColor(Color.argb(255, red, green, blue));
        }
        // Called after inkscreen is set, because inkScreenCol chooses its drawables from it.
        inkScreenCol();


    }



    /**
     * Maps viewindex 0..3 to the page's type parameter 1..4. Any other index leaves pagePath as it
     * was, which is null if nothing set it before.
     */
    private void getSearchResultURL() {
        String encodedKeyWord = encodeQueryValue(KeyWord);
        if(searchViewIndex == 0)
        {
            pagePath = path + "searchResult.html?type=1&keyWord=" + encodedKeyWord;
        }
        else if(searchViewIndex == 1)
        {
            pagePath = path + "searchResult.html?type=2&keyWord=" + encodedKeyWord;
        }
        else if(searchViewIndex == 2)
        {
            pagePath = path + "searchResult.html?type=3&keyWord=" + encodedKeyWord;
        }
        else if(searchViewIndex == 3)
        {
            pagePath = path + "searchResult.html?type=4&keyWord=" + encodedKeyWord;
        }
    }

    /**
     * Encodes one query value as UTF-8 and turns URLEncoder's form-style "+" for a space into
     * "%20". For example, "math book&1" becomes "math+book%261" and then "math%20book%261". UTF-8
     * is a charset every Java platform must support, so the empty-string fallback is not expected
     * in practice.
     */
    private static String encodeQueryValue(String value) {
        try {
            return URLEncoder.encode(value, "UTF-8").replace("+", "%20");
        } catch (UnsupportedEncodingException e) {
            return "";
        }
    }

    /**
     * Same index-to-type mapping as getSearchResultURL, but without a keyword.
     */
    private void getSearchURL() {
        if(searchViewIndex == 0)
        {
            pagePath = path + "search.html?type=1";
        }
        else if(searchViewIndex == 1)
        {
            pagePath = path + "search.html?type=2";
        }
        else if(searchViewIndex == 2)
        {
            pagePath = path + "search.html?type=3";
        }
        else if(searchViewIndex == 3)
        {
            pagePath = path + "search.html?type=4";
        }
    }

    /**
     * The left icon closes the screen. The right icon hides the keyboard, then goes through the
     * camera permission check before the QR scanner opens. Clicks on the search box reach the
     * default branch and do nothing.
     */
    private View.OnClickListener listener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch(v.getId())
            {
                case R.id.iv_titlebarleft:
                    finish();
                    break;
                case R.id.iv_titlebarright:
					InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
				    imm.hideSoftInputFromWindow(Editsearch.getWindowToken(), 0);
                    initPermission(Manifest.permission.CAMERA);
                    break;
                default:
                    break;
            }
        }
    };
    /**
     * 尝试获取权限Manifest.permission.CAMERA
     */
    private void initPermission(String permission) {
        // 兼容判断，所获取的权限是否已经允许
        if (ContextCompat.checkSelfPermission(getApplicationContext(),permission)
                != PackageManager.PERMISSION_GRANTED) {
            //未获取权限
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,permission)) {
                //用户拒绝过这个权限了，应该提示用户，为什么需要这个权限。
                ActivityCompat.requestPermissions(this,
                        new String[]{permission},  //权限的数组
                        1);     //申请请求码
            } else {
                //申请获取权限
                ActivityCompat.requestPermissions(this,
                        new String[]{permission},  //权限的数组
                        1);    //申请请求码
            }
        } else{ //获取该权限成功，进行操作
            // Launching only for CAMERA keeps this helper from opening the scanner for any other
            // permission passed in.
            if(permission.equalsIgnoreCase(Manifest.permission.CAMERA)){
                Intent qrintent = new Intent(this,QrCodeCapture.class);
                // The scanner gets an empty "filePath" extra when started from here.
                qrintent.putExtra("filePath","");
                startActivity(qrintent);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Request code 1 matches the code used by initPermission. Only the first result is
        // checked, since one permission is requested at a time.
        if(requestCode == 1 && grantResults.length > 0){
            //成功获取权限，被允许
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                //调用方法进行处理
                if(permissions[0].equalsIgnoreCase(Manifest.permission.CAMERA)){
                    Intent qrintent = new Intent(this,QrCodeCapture.class);
                    qrintent.putExtra("filePath","");
                    startActivity(qrintent);
                }
            } else {
                //获取权限失败，被拒绝
                Toast.makeText(getApplicationContext(),"请求权限被拒绝",Toast.LENGTH_SHORT).show();
            }
        }else{//权限不足，获取权限失败
            // Also reached when grantResults is empty, which the platform reports when the
            // permission dialog is interrupted.
            Toast.makeText(getApplicationContext(),"请求权限失败",Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Watches the search box so that clearing it returns the WebView from the results page to the
     * plain search page.
     */
    private TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence charSequence, int start, int i1, int count) {
            //输入框清空时回到搜索页
            if(!StringUtils.isNoneBlank(charSequence))
            {
                // The pagePath built here holds no user text, so it is placed in the script
                // without the escaping used in searchWordAction.
                getSearchURL();
                webView.loadUrl("javascript:"+"location.href='" + pagePath + "'");

            }
        }

        @Override
        public void afterTextChanged(Editable editable) {

        }

    };

    /**
     * Created with the no-argument Handler constructor, so it runs on the Activity's main looper.
     * Widget updates requested from other code paths are therefore made on the UI thread.
     */
    private Handler handlers = new Handler()
    {
        @Override
        public void handleMessage(Message msg) {
            InputMethodManager imm = (InputMethodManager)SearchPageActivity.this.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(Editsearch.getWindowToken(), 0);
            Bundle bundle  = msg.getData();
            // Reads the same "keyWord" bundle key that setKeyWord passes to MessageUtil.sendMsg.
            String result = bundle.getString("keyWord");
            if(Editsearch != null)
            {
                Editsearch.setText(result);
            }
        }
    };

    /**
     * Public entry that routes the text through handlers, so the box is updated by a message and
     * not by a direct call.
     */
    public void setKeyWord(String key)
    {
        com.pelviro.digitallibrary.utils.MessageUtil.sendMsg(handlers,"keyWord",key);
    }

    /**
     * Looks up the stored row for bookID and copies each column into a new TextbooksBean. Flags
     * stored as "1" become true, and any other value becomes false. Only powertime, titleprefix
     * and type may be null. Any other missing column throws on toString, and a non-numeric numeric
     * column throws on valueOf.
     */
    public void OpenDianduBook(String bookID)
    {
        Map<String,Object> result =baseDianDuBookInfoDao.findDataByBookid(bookID);
        if(result != null)
        {
            mtextbooksBeanCur = new BookList.TextbooksBean();
            mtextbooksBeanCur.book_id = result.get("bookid").toString();
            mtextbooksBeanCur.book_name = result.get("bookname").toString();
            mtextbooksBeanCur.book_url = result.get("bookurl").toString();
            mtextbooksBeanCur.catalog_url = result.get("catalogurl").toString();
            mtextbooksBeanCur.download_state = Integer.valueOf(result.get("downloadstate").toString());
            mtextbooksBeanCur.download_url = result.get("downloadurl").toString();
            mtextbooksBeanCur.evaluation_support = result.get("evaluationsupport").toString().equalsIgnoreCase("1");
            mtextbooksBeanCur.ex_pages = Integer.valueOf(result.get("expages").toString());
            mtextbooksBeanCur.grade = result.get("grade").toString();
            mtextbooksBeanCur.hasTest = result.get("hasTest").toString().equalsIgnoreCase("1");
            mtextbooksBeanCur.heard_num = Integer.valueOf(result.get("heardnum").toString());
            mtextbooksBeanCur.heard_time = Float.valueOf(result.get("heardtime").toString());
            mtextbooksBeanCur.icon_url = result.get("iconurl").toString();
            mtextbooksBeanCur.isHeader = result.get("isheader").toString().equalsIgnoreCase("1");
            mtextbooksBeanCur.is_practise = result.get("ispractise").toString().equalsIgnoreCase("1");
            mtextbooksBeanCur.modify_time = result.get("modifytime").toString();
            mtextbooksBeanCur.powertime = result.get("powertime") != null?result.get("powertime").toString():null;
            mtextbooksBeanCur.preview_url = result.get("previewurl").toString();
            mtextbooksBeanCur.size = Double.valueOf(result.get("size").toString());
            mtextbooksBeanCur.subState = Integer.valueOf(result.get("substate").toString());
            mtextbooksBeanCur.subject_id = result.get("subjectid").toString();
            mtextbooksBeanCur.term = result.get("term").toString();
            mtextbooksBeanCur.test_flag = result.get("testflag").toString().equalsIgnoreCase("1");
            mtextbooksBeanCur.titleOffset = Integer.valueOf(result.get("titleoffset").toString());
            mtextbooksBeanCur.titlePrefix = result.get("titleprefix") != null?result.get("titleprefix").toString():null;
            mtextbooksBeanCur.total_words = Integer.valueOf(result.get("totalwords").toString());
            mtextbooksBeanCur.track_count = Integer.valueOf(result.get("trackcount").toString());
            mtextbooksBeanCur.type = result.get("type") != null?result.get("type").toString():null;
            mtextbooksBeanCur.version = result.get("version").toString();
            // The check makes a blocking HTTP call, so it runs on a new thread. Its result comes
            // back through handler on the main thread.
            new Thread(applyCheckbookRun).start();
        }
        else
        {
            // With no stored row, no request is made and only a toast is shown.
            Toast.makeText(getApplicationContext(),"当前文件不存在",Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * 检索当前文件是否有效
     * 参数 p、a、u、b、t 按字典序排序后拼接 key 做 MD5 签名（大写）
     */
    private Runnable applyCheckbookRun = new Runnable() {
        @Override
        public void run() {
            SysConfigDao sysConfigDao = new SysConfigDao(getApplicationContext());
            Map<String, Object> result = sysConfigDao.findOne();
            String strProductCode = sysConfigDao.decrypt(result.get("productcode").toString());
            String strActivityCode =sysConfigDao.decrypt( result.get("activitycode").toString());
            String strUserId = result.get("userId").toString();
            String strBookid = mtextbooksBeanCur.book_id;
            // The same timestamp string goes into the signature and the URL, so both sides hash
            // identical values.
            String strTimes = String.valueOf(System.currentTimeMillis());
            DeviceUuidFactory factory = new DeviceUuidFactory(getApplicationContext());
            String deviceId = factory.getDeviceUuid().toString();

            String[] param = new String[5];
            param[0] = "p=" + strProductCode;
            param[1] = "a=" + strActivityCode;
            param[2] = "u=" + strUserId;
            param[3] = "b=" + strBookid;
            param[4] = "t=" + strTimes;

            // The sort compares whole "k=v" strings, so the order is set by the key letters before
            // any value.
            Arrays.sort(param);
            String str="";
            for(int i = 0 ; i< param.length; i++)
            {
                str = str +  param[i] + "&";
            }
            String strSignSource = str + "key=" + Settings.key("YOUR_SIGN_KEY");
            String sign = gloabFunc.md5(strSignSource).toUpperCase();
            try {
                String strPutParams = Settings.host("http://www.textbook-service.example/interface/textbook/checkTextbook.action?");
                strPutParams = strPutParams + "p=" + strProductCode + "&";
                strPutParams = strPutParams + "a=" + strActivityCode + "&";
                // u and t are parsed with Long.valueOf. A non-numeric userId throws here, is
                // caught below and is reported as the unknown-error text plus the exception
                // message.
                strPutParams = strPutParams + "u=" + Long.valueOf(strUserId) + "&";
                strPutParams = strPutParams + "b=" + strBookid + "&";
                strPutParams = strPutParams + "t=" + Long.valueOf(strTimes) + "&";
                strPutParams = strPutParams + "s=" + sign;
                Map<String,Object> map = HttpUtil.getMapData(getApplicationContext(),strPutParams,null);
                // A null reply is reported with a text that carries a suffix, so handler does not
                // treat it as the plain failure that starts a download.
                if(map == null){
                    MessageUtil.sendMsg(handler,"result","检查当前文件可用失败,数据null");
                    return;
                }
                // The server's status is read from field "c". A code not listed below sends no
                // message, and the chain stops there.
                String strresult = map.get("c").toString();
                //0：成功；1000：参数异常；1001：学校还没有开通教材点读功能；1004：请求失败、9999：未知错误
                if(strresult.equalsIgnoreCase("0"))
                {
                    MessageUtil.sendMsg(handler,"result","检查当前文件可用成功");
                }
                else if(strresult.equalsIgnoreCase("1000"))
                {
                    MessageUtil.sendMsg(handler,"result","检查当前文件可用参数异常");
                }
                else if(strresult.equalsIgnoreCase("1001"))
                {
                    MessageUtil.sendMsg(handler,"result","检查当前文件可用学校还没有开通教材点读功能");
                }
                else if(strresult.equalsIgnoreCase("1004"))
                {
                    // Code 1004 produces the exact text that handler answers by requesting a
                    // download.
                    MessageUtil.sendMsg(handler,"result","检查当前文件可用失败");
                }
                else if(strresult.equalsIgnoreCase("9999"))
                {
                    MessageUtil.sendMsg(handler,"result","检查当前文件可用未知错误");
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
                MessageUtil.sendMsg(handler,"result","检查当前文件可用未知错误" + e.getMessage());
            }
        }
    };

    /**
     * 申请下载当前的文件
     * 参数 p、a、u、b、t、dv（设备ID）、dn（Base64编码的设备名称）按字典序排序后拼接 key 做 MD5 签名（大写）
     */
    private Runnable applyDownloadTextbookRun = new Runnable() {
        @Override
        public void run() {
            SysConfigDao sysConfigDao = new SysConfigDao(getApplicationContext());
            Map<String, Object> result = sysConfigDao.findOne();
            String strProductCode = sysConfigDao.decrypt(result.get("productcode").toString());
            String strActivityCode =sysConfigDao.decrypt( result.get("activitycode").toString());
            String strUserId = result.get("userId").toString();
            String strBookid = mtextbooksBeanCur.book_id;
            String strTimes = String.valueOf(System.currentTimeMillis());
            DeviceUuidFactory factory = new DeviceUuidFactory(getApplicationContext());
            String deviceId = factory.getDeviceUuid().toString();
            String strName = android.os.Build.MODEL;
            Base64Encoder encoder = new Base64Encoder();
            try {
                // If UTF-8 encoding fails, strName keeps the raw model name and is signed as such.
                strName = encoder.encode(strName.getBytes("utf-8"));
            }
            catch (UnsupportedEncodingException e)
            {
                e.printStackTrace();
            }

            String[] param = new String[7];
            param[0] = "p=" + strProductCode;
            param[1] = "a=" + strActivityCode;
            param[2] = "u=" + strUserId;
            param[3] = "b=" + strBookid;
            param[4] = "t=" + strTimes;
            param[5] = "dv=" + deviceId;
            param[6] = "dn=" + strName;

            Arrays.sort(param);
            String str="";
            for(int i = 0 ; i< param.length; i++)
            {
                str = str +  param[i] + "&";
            }
            String strSignSource = str + "key=" + Settings.key("YOUR_SIGN_KEY");
            String sign = gloabFunc.md5(strSignSource).toUpperCase();
            try {
                // Base64 text can contain "+", "/" and "=", so dn is URL-encoded for the query.
                // The signature was computed over the unencoded Base64.
                String strname = URLEncoder.encode(strName,"UTF-8");
                String strPutParams = Settings.host("http://www.textbook-service.example/interface/textbook/applyDownloadTextbook.action?");
                strPutParams = strPutParams + "p=" + strProductCode + "&";
                strPutParams = strPutParams + "a=" + strActivityCode + "&";
                strPutParams = strPutParams + "u=" + Long.valueOf(strUserId) + "&";
                strPutParams = strPutParams + "b=" + strBookid + "&";
                strPutParams = strPutParams + "t=" + Long.valueOf(strTimes) + "&";
                strPutParams = strPutParams + "dv=" + deviceId + "&";
                strPutParams = strPutParams + "dn=" + strname + "&";
                strPutParams = strPutParams + "s=" + sign;
                Map<String,Object> map = HttpUtil.getMapData(getApplicationContext(),strPutParams,null);
                if(map == null){
                    MessageUtil.sendMsg(handler,"result","下载当前文件请求失败,数据null");
                    return;
                }
                // Same codes as the check, plus 1003. Only "0" leads on, through handler, to
                // syncOrder.
                String strresult = map.get("c").toString();
                //0：成功；1000：参数异常；1001：学校还没有开通教材点读功能；1003：授权已达到人数限制；1004：请求失败、9999：未知错误
                if(strresult.equalsIgnoreCase("0"))
                {
                    MessageUtil.sendMsg(handler,"result","下载当前文件请求成功");
                }
                else if(strresult.equalsIgnoreCase("1000"))
                {
                    MessageUtil.sendMsg(handler,"result","下载当前文件请求参数异常");
                }
                else if(strresult.equalsIgnoreCase("1001"))
                {
                    MessageUtil.sendMsg(handler,"result","下载当前文件请求学校还没有开通教材点读功能");
                }
                else if(strresult.equalsIgnoreCase("1003"))
                {
                    MessageUtil.sendMsg(handler,"result","下载当前文件请求授权已达到人数限制");
                }
                else if(strresult.equalsIgnoreCase("1004"))
                {
                    MessageUtil.sendMsg(handler,"result","下载当前文件请求失败");
                }
                else if(strresult.equalsIgnoreCase("9999"))
                {
                    MessageUtil.sendMsg(handler,"result","下载当前文件请求未知错误");
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
                MessageUtil.sendMsg(handler,"result","下载当前文件请求未知错误" + e.getMessage());
            }
        }
    };

    /**
     * 汇报点读的数据
     * 参数 p、a、u、t、dv（设备ID）、d（Base64编码的点读数据）按字典序排序后拼接 key 做 MD5 签名（大写）
     */
    private Runnable syncUsedDataRun = new Runnable() {
        @Override
        public void run() {
            SysConfigDao sysConfigDao = new SysConfigDao(getApplicationContext());
            Map<String, Object> result = sysConfigDao.findOne();
            String strProductCode = sysConfigDao.decrypt(result.get("productcode").toString());
            String strActivityCode =sysConfigDao.decrypt( result.get("activitycode").toString());
            String strUserId = result.get("userId").toString();
            String strTimes = String.valueOf(System.currentTimeMillis());
            DeviceUuidFactory factory = new DeviceUuidFactory(getApplicationContext());
            String deviceId = factory.getDeviceUuid().toString();
            JSONObject json = new JSONObject();
            try {
                // org.json removes a key whose value is null, so a missing book id, unit or title
                // is left out of the object and not sent as null.
                json.put("bookId",mstrclosebookId);
                json.put("page",mclosePage);
                json.put("unit",mstrcloseunit);
                json.put("title",mstrclosetitle);
                json.put("startTime",mstrcloseOpenTime);
                json.put("endTime",mstrcloseTime);
                json.put("usedTime",mclosereadingTime);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // The object is wrapped as a one-element array, such as [{"bookId":...}], before
            // encoding.
            String strData = "[" + json.toString() + "]";
            Base64Encoder encoder = new Base64Encoder();
            String param = "";
            try {
                param = encoder.encode(strData.getBytes("utf-8"));
            }
            catch (UnsupportedEncodingException e)
            {
                e.printStackTrace();
            }
            String[] strparam = new String[6];
            strparam[0] = "p=" + strProductCode;
            strparam[1] = "a=" + strActivityCode;
            strparam[2] = "u=" + strUserId;
            strparam[3] = "t=" + strTimes;
            strparam[4] = "dv=" + deviceId;
            strparam[5] = "d=" + param;

            Arrays.sort(strparam);
            String str="";
            for(int i = 0 ; i< strparam.length; i++)
            {
                str = str +  strparam[i] + "&";
            }
            String strSignSource = str + "key=" + Settings.key("YOUR_SIGN_KEY");
            String sign = gloabFunc.md5(strSignSource).toUpperCase();
            try {
                // Like dn in the download request, d is signed as raw Base64 and sent URL-encoded.
                String strData1 = URLEncoder.encode(param,"UTF-8");
                String strPutParams = Settings.host("http://www.textbook-service.example/interface/textbook/syncUsedData.action?");
                strPutParams = strPutParams + "p=" + strProductCode + "&";
                strPutParams = strPutParams + "a=" + strActivityCode + "&";
                strPutParams = strPutParams + "u=" + Long.valueOf(strUserId) + "&";
                strPutParams = strPutParams + "t=" + Long.valueOf(strTimes) + "&";
                strPutParams = strPutParams + "dv=" + deviceId + "&";
                strPutParams = strPutParams + "d=" + strData1 + "&";
                strPutParams = strPutParams + "s=" + sign;
                Map<String,Object> map = HttpUtil.getMapData(getApplicationContext(),strPutParams,null);
                if(map == null){
                    MessageUtil.sendMsg(handler,"result","同步点读数据失败,数据null");
                    return;
                }
                String strresult = map.get("c").toString();
                if(strresult.equalsIgnoreCase("0"))
                {
                    // Only this success text makes handler save the read page again.
                    MessageUtil.sendMsg(handler,"result","同步点读数据成功");
                }
                else if(strresult.equalsIgnoreCase("1000"))
                {
                    MessageUtil.sendMsg(handler,"result","同步点读数据参数异常");
                }
                else if(strresult.equalsIgnoreCase("1001"))
                {
                    MessageUtil.sendMsg(handler,"result","同步点读数据学校还没有开通教材点读功能");
                }
                else if(strresult.equalsIgnoreCase("1004"))
                {
                    MessageUtil.sendMsg(handler,"result","同步点读数据失败");
                }
                else if(strresult.equalsIgnoreCase("9999"))
                {
                    MessageUtil.sendMsg(handler,"result","同步点读数据未知错误");
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
                MessageUtil.sendMsg(handler,"result","同步点读数据未知错误" + e.getMessage());
            }
        }
    };

    /**
     * Drives the book-opening chain on the main thread by comparing the result text, ignoring
     * case, against the exact texts the runnables send. Any other text, including the "数据null"
     * variants and the non-success codes, is shown as a toast.
     */
    private Handler handler =  new Handler(  ) {

        @Override
        public void handleMessage( Message msg ) {
            Bundle bundle = msg.getData();
            String result = (String) bundle.get("result");
            if(result.equalsIgnoreCase("检查当前文件可用成功"))
            {
                // A stored readpage of -1, or no stored row, opens the book at its default
                // position. Any other value is passed to openBook as the page to resume.
                Map<String,Object> map = baseDianDuBookInfoDao.findDataByBookid(mtextbooksBeanCur.book_id);
                int Param = -1;
                if(map != null)
                {
                    Param = Integer.valueOf(map.get("readpage").toString());
                }
                if(Param == -1)
                    PRViewManager.getInstance().openBook(SearchPageActivity.this,mtextbooksBeanCur,false);
                else
                    PRViewManager.getInstance().openBook(SearchPageActivity.this,mtextbooksBeanCur,false,Param);
            }
            else if(result.equalsIgnoreCase("检查当前文件可用失败"))
            {
                //申请下载检查当前的文件
                new Thread(applyDownloadTextbookRun).start();
            }
            else if(result.equalsIgnoreCase("下载当前文件请求成功"))
            {
                // A granted download is followed by an order sync, whose callback opens the book.
                syncOrder();
            }
            else if(result.equalsIgnoreCase("同步点读数据成功"))
            {
                // Writes the page sent in the upload back to the local record.
                baseDianDuBookInfoDao.updateDianduReadPage(mstrclosebookId,mclosePage);
            }
            else
            {
                Context context = getApplicationContext();
                if(context != null) {
                    Toast.makeText(context, result, Toast.LENGTH_SHORT).show();
                }
                else
                {
                    Log.i("bookpdf",result);
                }
            }
        }
    };



    //同步订单
    public void syncOrder() {
        // 签名：解密后的 p + a + u 做 MD5，小写
        Map<String, String> params = new HashMap<>();
        SysConfigDao sysConfigDao = new SysConfigDao(getApplicationContext());
        Map<String, Object> result = sysConfigDao.findOne();

        String strProductCode = result.get("productcode").toString();
        String strActivityCode =result.get("activitycode").toString();
        String strUserId = result.get("userId").toString();
        strProductCode = sysConfigDao.decrypt(strProductCode);
        strActivityCode = sysConfigDao.decrypt(strActivityCode);
        String strSign = strProductCode + strActivityCode + strUserId;
        String sign = gloabFunc.md5(strSign);
        sign = sign.toLowerCase();
        PRSDKManager.getInstance().syncOrder(sign, new ReqCallBack() {
            @Override
            public void onReqSuccess(Object result) {
                // The callback result is cast to String, so a result of another type would throw
                // here.
                String jsonString = (String) result;
                if (jsonString == null) {
                    Toast.makeText(getApplicationContext(),"同步订单返回数据错误，无法打开文件",Toast.LENGTH_SHORT).show();
                } else {
                    JSONObject jobj = null;
                    try {
                        jobj = new JSONObject(jsonString);
                        String errcode = jobj.getString("errcode");
                        String errmsg = jobj.getString("errmsg");
                        // Only errmsg decides success, compared without case. If errmsg, books or
                        // devlist is missing, a JSONException is thrown and caught, only a stack
                        // trace is printed, and the book does not open.
                        if(errmsg.equalsIgnoreCase("success"))
                        {
                            JSONArray books = jobj.getJSONArray("books");
                            JSONArray devices = jobj.getJSONArray("devlist");
                            PRSDKManager.getInstance().getDevices();
                            // Same resume rule as handler: a readpage of -1, or no stored row,
                            // opens at the default position.
                            Map<String,Object> Readpage =baseDianDuBookInfoDao.findDataByBookid(mtextbooksBeanCur.book_id);
                            int Param = -1;
                            if(Readpage != null)
                            {
                                Param = Integer.valueOf(Readpage.get("readpage").toString());
                            }
                            if(Param == -1)
                                PRViewManager.getInstance().openBook(SearchPageActivity.this, mtextbooksBeanCur, false);
                            else
                                PRViewManager.getInstance().openBook(SearchPageActivity.this, mtextbooksBeanCur, false,Param);
                        }
                        else
                        {
                            Toast.makeText(getApplicationContext(),"同步订单失败，无法打开文件",Toast.LENGTH_SHORT).show();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onReqFailed(int errorcode, String errorMsg) {
                // The SDK's error code and message are shown in a long toast, and the book is not
                // opened.
                Toast.makeText(getApplicationContext(),"同步订单接口返回的错误码"+errorcode+"错误信息"+errorMsg,Toast.LENGTH_LONG).show();
            }
        });

    }

    /**
     * Delivered on the main thread. It stores the book id and open and close times so the later
     * CloseInfo event and the usage upload can refer to them.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void getTrackInfo(PlayTrackInfo trackInfo) {

        mstrclosebookId = trackInfo.getBook_id();
        mstrcloseTime = trackInfo.getCloseTime();
        mstrcloseOpenTime = trackInfo.getOpenTime();

    }

    /**
     * 点读SDK释放过程中获取当前书籍的页数、title、unit
     * @param closeInfo  CloseInfo
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void getBookUnitAndTitle(CloseInfo closeInfo) {
        mclosePage = closeInfo.pageIndex;
        mclosereadingTime = closeInfo.readingTime;
        mstrclosetitle = closeInfo.title;
        mstrcloseunit = closeInfo.unit;
        baseDianDuBookInfoDao.updateDianduReadPage(mstrclosebookId,mclosePage);
        if(!PhoneUtil.isNetworkAvailable(getApplicationContext()))
        {
            Toast.makeText(getApplicationContext(),"无可用网络，无法同步阅读数据",Toast.LENGTH_SHORT).show();
            return;
        }
        // The upload is started only when a network is reported available. Its result then returns
        // through handler.
        new Thread(syncUsedDataRun).start();
    }

    /**
     * Swaps the back, scan and search-box drawables and the text colour between the ink set and
     * the normal set, based on inkscreen as set by SetWidgetStyle.
     */
    private void inkScreenCol(){
        if(inkscreen){
            ivtitlebarleft.setImageResource(R.drawable.backink);
            Drawable drawableEdit = this.getResources().getDrawable(R.drawable.searcheditsyleink);
            Editsearch.setBackground(drawableEdit);

            Editsearch.setTextColor(this.getResources().getColor(R.color.inktextcol));

            ivtitlebarright.setImageResource(R.drawable.scanink);
            Drawable drawableLeft = this.getResources().getDrawable(R.drawable.searcheditink );
            Editsearch.setCompoundDrawablesWithIntrinsicBounds(drawableLeft, null, null, null);

        }else{
            ivtitlebarleft.setImageResource(R.drawable.back);
            Drawable drawableEdit = this.getResources().getDrawable(R.drawable.searcheditsyle);
            Editsearch.setBackground(drawableEdit);

            Editsearch.setTextColor(-10592674);

            ivtitlebarright.setImageResource(R.drawable.scan);
            Drawable drawableLeft = this.getResources().getDrawable(R.drawable.searchedit);
            Editsearch.setCompoundDrawablesWithIntrinsicBounds(drawableLeft, null, null, null);
        }
    }
}
