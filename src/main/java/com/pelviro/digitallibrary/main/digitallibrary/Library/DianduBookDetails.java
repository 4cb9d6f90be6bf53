/*
 * Shows the details of one point-reading textbook, chosen by the bookId extra, and runs its
 * download-then-read cycle. onCreate reads the local record to decide whether the book is fully
 * downloaded, and that decision sets the bottom button to read or download. Clicking the button
 * starts either the availability-check request or the download-application request on a worker
 * thread. Each request signs its query with an MD5 over sorted parameters and reports back to the
 * handler as a status text, and the handler chains the next step: a granted download runs
 * syncOrder and then the SDK download, while a passed check opens the reader at the saved page.
 * Download progress and reader close data arrive as EventBus events that update the local record,
 * the labels and the mstrclose fields, and the close data is then uploaded.
 */
package com.pelviro.digitallibrary.main.digitallibrary.Library;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.pelviro.digitallibrary.utils.MessageUtil;
import com.velvalix.frame.diandu.PRDownloaderManager;
import com.velvalix.frame.diandu.PRSDKManager;
import com.velvalix.frame.diandu.PRViewManager;
import com.velvalix.frame.diandu.bean.BookList;
import com.velvalix.frame.diandu.bean.CloseInfo;
import com.velvalix.frame.diandu.bean.PRDownloadInfo;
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

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import com.velvalix.frame.diandu.config.Settings;

/**
 * The activity registers with EventBus in onCreate and unregisters in onDestroy, so the three
 * Subscribe methods receive download and reader events only between those calls, and all of them
 * run on the main thread.
 */
public class DianduBookDetails extends Activity {
    //全局功能方法
    private GloabFunc gloabFunc = null;

    //头部
    private RelativeLayout rlytitlebar = null;
    private ImageView ivrestitlebarleft = null;
    private TextView tvtitlebarmid = null;

    //系统设置数据访问类
    private SysSettingDao mSysSettingDao = null;

    //用于判断当前文件是否存在-----是否已下载
    private boolean bfielExit = false;

    //数据访问类
    private BaseDianDuBookInfoDao baseDianDuBookInfoDao = null;

    //定义一个传过来的bookId
    private String strBookId = "";

    //点读详情封面对应的点读详情对象
    private BookList.TextbooksBean textbooksBean = null;

    private ImageView ivdiandudetailscover = null;  //点读详情封面
    private TextView tvitemdownloadstate = null;    //下载或者阅读的状态

    private TextView tvdiandudetailsname = null; //名称
    private TextView tvdiandudetailsgrade = null;//年级
    private TextView tvdiandudetailsterm = null; //学期

    private RelativeLayout rlydiandufileclick = null;   //下载阅读布局
    private TextView tvdiandufileclick = null;  //下载阅读状态

    /**
     * Built in onCreate from the settings file directory plus diandubooks/; cached covers are
     * looked up under it by the MD5 of their icon URL.
     */
    private String mstrcoverPathRoot = null;    //封面的根目录
    /**
     * Written by the cover worker thread before it posts the success text; the handler reads it
     * only in the success branch, so the bitmap is already set when it is displayed.
     */
    private Bitmap coverbmp = null;

    //定义传出去的同步书籍的数据
    String mstrclosebookId = null;  //书籍Id
    /**
     * The close fields are filled by getTrackInfo and getBookUnitAndTitle on the main thread and
     * read by syncUsedDataRun on a worker thread; the -1 values mean no CloseInfo has arrived yet.
     */
    String mstrcloseTime = null;    //时间------关闭时间
    String mstrcloseOpenTime = null;    //时间-----开始时间
    int mclosePage = -1;    //当前阅读的页
    int mclosereadingTime = -1; //当前这一页阅读的时间
    String mstrclosetitle = null;   //标题
    String mstrcloseunit = null;    //单元

    //墨水屏
    private boolean inkscreen = false;

    //获取点读书封面方法(联网下载)
    private Runnable getDianduBookCover = new Runnable() {
        @Override
        public void run() {
                // Runs on a worker thread because it fetches icon_url over the network. It reads
                // textbooksBean, so it can only start after initDianduBookData or syncOrder has
                // set that field; only a status text goes through the handler, never the bitmap
                // itself.
                coverbmp = gloabFunc.getHttpBitmap(textbooksBean.icon_url,95,130);
                if(coverbmp != null){
                    //返回成功
                    MessageUtil.sendMsg(handler,"result","获取封面数据成功");
                }else{
                    //返回失败
                    MessageUtil.sendMsg(handler,"result","获取封面数据失败");
                }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Order matters here: the DAOs must exist before the cover root and the download state are
        // computed, bfielExit must be known before initLayoutBar picks the button text, and
        // initDeatils must find the views before initDianduBookData fills them.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_diandubookdetails);

        // The isRegistered guard avoids a second register call, which EventBus rejects with an
        // exception for a subscriber that is already registered.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }

        //全局功能方法
        if(gloabFunc == null){
            gloabFunc = new GloabFunc(this.getApplicationContext());
        }

        //系统设置数据访问类
        if(mSysSettingDao == null){
            mSysSettingDao = new SysSettingDao(this.getApplicationContext());
        }

        //数据访问类
        if(baseDianDuBookInfoDao == null){
            baseDianDuBookInfoDao = new BaseDianDuBookInfoDao(this.getApplication());
        }

        // The cover directory is created on first use, so cover paths built under it point into an
        // existing folder.
        if(mstrcoverPathRoot == null){
            //定义封面的根目录
            mstrcoverPathRoot = mSysSettingDao.getFileDir() + "diandubooks/";
            File coverPathRoot = new File(mstrcoverPathRoot);
            if(coverPathRoot.exists() == false){
                coverPathRoot.mkdirs();
            }
        }

        //获取传过来的bookId
        Bundle bundle = getIntent().getExtras();
        // The extras are read without a null check, so the activity must be started with a bookId
        // extra.
        strBookId = bundle.getString("bookId");
        Map<String,Object> runData = baseDianDuBookInfoDao.findDataByBookid(strBookId);
        if (runData != null){
            //如果当前的存在的话,判断下载率是否为100
            int downloadState = Integer.valueOf(runData.get("downloadrate").toString());
            if(downloadState != 100){
                //未下载完成
                bfielExit = false;
            }else{
                bfielExit = true;
            }
        }else{
            //数据库中没有记录,未下载
            bfielExit = false;
        }

        //初始化页面头部
        initLayoutBar();

        //初始化页面试图元素
        initDeatils();

        //初始化点读信息
        initDianduBookData();
    }

    /**
     * Unregistering pairs with the register call in onCreate, so the bus stops delivering events
     * to a finished activity.
     */
    @Override
    protected void onDestroy() {
        //注销事件
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    /**
     * 初始化页面头部
     */
    private void initLayoutBar(){
        // Also wires the bottom download-or-read button, whose label comes from bfielExit as set
        // in onCreate. SetWidgetStyle is called last because it recolours these same views.
        rlytitlebar = (RelativeLayout)findViewById(R.id.rly_titlebar);
        ivrestitlebarleft = (ImageView)findViewById(R.id.iv_titlebarleft);
        ivrestitlebarleft.setOnClickListener(listener);
        tvtitlebarmid = (TextView)findViewById(R.id.tv_titlebarmid);
        tvtitlebarmid.setText("点读详情");

        //下载阅读按钮布局
        rlydiandufileclick = (RelativeLayout)findViewById(R.id.rly_diandufileclick);
        rlydiandufileclick.setOnClickListener(listener);
        //下载阅读状态
        tvdiandufileclick = (TextView)findViewById(R.id.tv_diandufileclick);
        if(bfielExit){
            tvdiandufileclick.setText("阅读");
        }else{
            tvdiandufileclick.setText("下载");
        }

        //设置头部控件样式
        SetWidgetStyle();
    }

    /**
     * 初始化页面试图元素
     */
    private void initDeatils(){
        ivdiandudetailscover = (ImageView)findViewById(R.id.iv_diandudetailscover);
        tvitemdownloadstate = (TextView)findViewById(R.id.tv_itemdownloadstate);
        tvdiandudetailsname = (TextView)findViewById(R.id.tv_diandudetailsname);
        tvdiandudetailsgrade = (TextView)findViewById(R.id.tv_diandudetailsgrade);
        tvdiandudetailsterm = (TextView)findViewById(R.id.tv_diandudetailsterm);

        // Tablets get larger text for the four detail labels; on phones the sizes come from the
        // layout.
        if(gloabFunc.isTabletDevice(getApplicationContext())){
            tvdiandudetailsname.setTextSize(19);
            tvdiandudetailsgrade.setTextSize(18);
            tvdiandudetailsterm.setTextSize(18);
            tvitemdownloadstate.setTextSize(18);
        }
    }

    /**
     * 初始化点读信息
     */
    private void initDianduBookData(){
        //获取缓存大list
        List<Map<String,Object>> termListCache = LibraryClickLearnFragment.termBeansListCache;
        // Searches the static term cache of LibraryClickLearnFragment for the book whose id
        // matches strBookId, ignoring case; each cache entry is a map whose item value is a
        // TermBean holding its textbooks. On a match the labels are filled and the cover is shown,
        // and the method returns at once, leaving textbooksBean on that book for the later check,
        // download and reader calls.
        for(int i = 0;i < termListCache.size();i++){
            //根据listViewItem位置定位相关信息集合
            BookList.TermBean builder = (BookList.TermBean)termListCache.get(i).get("item");
            //一级标题下的点读书集合
            List<BookList.TextbooksBean> bookBeans = builder.textbooks;
            //循环点读对象集合
            for(int j = 0;j < bookBeans.size();j++){
                //定义全局的点读信息对象
                textbooksBean = bookBeans.get(j);
                if(strBookId.equalsIgnoreCase(textbooksBean.book_id)){
                    tvdiandudetailsname.setText(textbooksBean.book_name);
                    tvdiandudetailsgrade.setText(textbooksBean.grade);
                    tvdiandudetailsterm.setText(textbooksBean.term);

                    //判断点读文件宝书封面下载
                    String coverPath = mstrcoverPathRoot + gloabFunc.md5(textbooksBean.icon_url) + ".png";
                    File coverPathFile = new File(coverPath);
                    if(coverPathFile.exists()){
                        BitmapFactory.Options options=new BitmapFactory.Options();
                        // ARGB_4444 stores two bytes per pixel instead of the four of the default
                        // ARGB_8888, which halves the memory of the decoded cover.
                        options.inPreferredConfig = Bitmap.Config.ARGB_4444;
                        Bitmap coverbmp = BitmapFactory.decodeFile(coverPath, options);
                        ivdiandudetailscover.setImageBitmap(coverbmp);
                    }else{
                        //直接联网获取
                        new Thread(getDianduBookCover).start();
                    }
                    return;
                }
            }
        }
    }

    /**
     * 设置头部控件样式
     */
    public void SetWidgetStyle(){
        //设置数据库和默认背景--------start
        //设置系统主题色,通过数据库获取主题色
        String strColorKey = mSysSettingDao.getSysColor();
        //转换字符串颜色(#)到RGB------start
        int colorRed =  Integer.valueOf(strColorKey.substring(1,3),16);
        // The theme colour must be a #rrggbb string of at least seven characters, with two hex
        // digits per channel. For example #3a7bd5 gives red 0x3a = 58, green 0x7b = 123 and blue
        // 0xd5 = 213; a shorter string throws StringIndexOutOfBoundsException.
        int colorGreen =  Integer.valueOf(strColorKey.substring(3,5),16);
        int colorBlue =  Integer.valueOf(strColorKey.substring(5,7),16);
        //转换字符串颜色(#)到RGB------end
        rlytitlebar.setBackgroundColor(Color.argb(255,colorRed,colorGreen,colorBlue));
        // This branch sets inkscreen, so inkScreenCol must run after it to pick the matching back
        // icon and text colours; only the bottom button gets a fixed grey, while the title bar
        // keeps the theme colour.
        if(strColorKey.equalsIgnoreCase("#f8f8ff")){
            //如果是禅意的时候设置
            inkscreen = true;
            rlydiandufileclick.setBackgroundColor(0xFFDCDCDC); //设置底部行软件的背景色
        }else{
            inkscreen = false;
            rlydiandufileclick.setBackgroundColor(Color.argb(255,colorRed,colorGreen,colorBlue)); //设置底部行软件的背景色
        }
        inkScreenCol();
        //设置数据库和默认背景--------end
    }

    /**
     * -----------------start---------------下载点读书---------------start-------------
     */
    /**
     * start syncOrder同步订单
     */
    public void syncOrder() {
        //拼接接口后台参数
        final Map<String, String> params = new HashMap<String, String>();

        //先获取从数据库的全局参数
        SysConfigDao dao = new SysConfigDao(this.getApplicationContext());
        // findOne must return a row that holds productcode, activitycode and userId. The product
        // and activity codes are stored encrypted and are decrypted before use.
        Map<String,Object> dataMap = dao.findOne();

        String productcode = dataMap.get("productcode").toString();
        String activitycode = dataMap.get("activitycode").toString();
        String userId = dataMap.get("userId").toString();

        //解密
        productcode = dao.decrypt(productcode);
        activitycode = dao.decrypt(activitycode);

        //拼接好以后进行md5加密
        String strSignKey = productcode + activitycode;
        // This signature is unlike the one in the three request runnables: it concatenates the
        // decrypted codes and the user id with no separators and no key, then takes the lowercase
        // MD5. For example, codes P1 and A2 with user 7 hash the string P1A27.
        strSignKey += userId;
        String sign = gloabFunc.md5(strSignKey).toLowerCase();

        //调用api同步订单
        PRSDKManager.getInstance().syncOrder(sign, new ReqCallBack() {
            @Override
            public void onReqSuccess(Object s) {
                String strJSON = (String)s;
                // A null body only shows a toast; the download does not start.
                if(strJSON == null){
                    Toast.makeText(DianduBookDetails.this.getApplicationContext(),"同步订单返回数据错误，无法下载文件",Toast.LENGTH_SHORT).show();
                }else{
                    try {
                        JSONObject jsonObj = new JSONObject(strJSON);
                        String status = jsonObj.getString("errcode");
                        String message = jsonObj.getString("errmsg");
                        if(message.equalsIgnoreCase("success")){
                            //订单数据
                            JSONArray jsonArrayone = jsonObj.getJSONArray("books");
                            // Success is decided by errmsg equalling success, ignoring case. A
                            // body missing errcode, errmsg, books or devlist throws JSONException,
                            // which is only printed, so nothing is downloaded and no message is
                            // shown.
                            JSONArray jsonArraytwo = jsonObj.getJSONArray("devlist");

                            //调用识读笔设备列表
                            PRSDKManager.getInstance().getDevices();

                            //同时进行点读书封面的下载
                            new Thread(getDianduBookCover).start();
                            //同步订单成功以后直接进行点读书文件的下载
                            downloadBook(textbooksBean);
                        }else{
                            Toast.makeText(DianduBookDetails.this.getApplicationContext(),"同步订单失败，无法下载文件",Toast.LENGTH_SHORT).show();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onReqFailed(int error, String message) {
                // The SDK's error code and message are shown in a long toast, and no retry
                // follows.
                Toast.makeText(DianduBookDetails.this.getApplicationContext(),"同步订单接口返回的错误码" + error + "错误信息" + message + "无法下载文件",Toast.LENGTH_LONG).show();
            }
        });
    }
    /**
     * end syncOrder同步订单
     */

    //通过hanlder进行ui控制线程
    private Handler handler = new Handler(){

        // Runs on the main thread, because the Handler is created with the activity. It dispatches
        // on the status text that every worker posts under the result key.
        @Override
        public void handleMessage(Message msg) {
            Bundle bundle = msg.getData();
            String strbundle = bundle.get("result").toString();

            // Matches compare whole strings, ignoring case, so a text carrying extra detail, such
            // as a null-data or exception variant, falls through to the toast branch. Only the
            // bare check-failure text, sent for code 1004, starts a fresh download application.
            if(strbundle.equalsIgnoreCase("获取封面数据成功")){
                ivdiandudetailscover.setImageBitmap(coverbmp);
            }else if(strbundle.equalsIgnoreCase("获取封面数据失败")){
                //展示默认封面
                ivdiandudetailscover.setBackgroundResource(R.drawable.defaultcover);
            }else if(strbundle.equalsIgnoreCase("下载当前文件请求成功")){
                //同步扫描笔对应学校订单
                syncOrder();
            }else if(strbundle.equalsIgnoreCase("检查当前文件可用成功")){
                //点击阅读按钮,然后获取当前这本书的阅读的页码
                Map<String,Object> runData = baseDianDuBookInfoDao.findDataByBookid(strBookId);
                // readpage is -1 in a fresh record from saveDataToDB, so the reader opens at its
                // default page; any other stored value reopens the reader at that page.
                int readPage = -1;
                if(runData != null){
                    readPage = Integer.valueOf(runData.get("readpage").toString());
                }

                if(readPage == -1){
                    //跳到阅读界面
                    PRViewManager.getInstance().openBook(DianduBookDetails.this, textbooksBean, false);
                }else{
                    //跳到阅读界面
                    PRViewManager.getInstance().openBook(DianduBookDetails.this, textbooksBean, false,readPage);
                }
            }else if(strbundle.equalsIgnoreCase("检查当前文件可用失败")){
                //检查失败则重新申请下载
                new Thread(applyDownloadTextbookRun).start();
            }else if(strbundle.equalsIgnoreCase("同步点读数据成功")){
                //更新本地保存的阅读页码
                baseDianDuBookInfoDao.updateDianduReadPage(mstrclosebookId,mclosePage);
            }else{
                //进行全局的提示
                Context context = DianduBookDetails.this.getApplicationContext();
                // Every unmatched text, including the server error texts and exception messages,
                // is shown as a toast, or logged if no application context is returned.
                if(context != null){
                    Toast.makeText(context,strbundle,Toast.LENGTH_SHORT).show();
                }else {
                    Log.i("libraryapp",strbundle);
                }
            }
        }
    };

    /**
     * 禅意屏设置字体颜色
     */
    private void inkScreenCol(){
        // Reads the inkscreen flag set by SetWidgetStyle: the ink theme uses the ink back icon,
        // the inktextcol title colour and black button text, while other themes use white text.
        if(inkscreen){
            //如果是禅意屏,控件的颜色要改变
            ivrestitlebarleft.setImageResource(R.drawable.backink);
            tvtitlebarmid.setTextColor(getResources().getColor(R.color.inktextcol));
            tvdiandufileclick.setTextColor(0xFF000000);
        }else{
            //如果不是禅意屏,控件的颜色要改变
            ivrestitlebarleft.setImageResource(R.drawable.back);
            tvtitlebarmid.setTextColor(0xFFFFFFFF);
            tvdiandufileclick.setTextColor(0xFFFFFFFF);
        }
    }

    /**
     * 按钮监听事件触发
     */
    private View.OnClickListener listener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // The network check comes first, so neither worker thread starts offline. bfielExit
            // picks the path: a downloaded book is checked with the server before reading,
            // otherwise a download is applied for. Both run off the main thread because getMapData
            // returns the server reply directly.
            int id = view.getId();
            if (id == R.id.iv_titlebarleft) {
                //跳回上一页
                DianduBookDetails.this.finish();
            } else if (id == R.id.rly_diandufileclick) {
                //点击下载或阅读按钮
                Context context = DianduBookDetails.this.getApplicationContext();
                //点击之后进行下载文件的接口--------判断是否联网
                boolean networkFlag = PhoneUtil.isNetworkAvailable(context);
                if(!networkFlag){
                    Toast.makeText(context,"无可用网络,请检查网络连接",Toast.LENGTH_SHORT).show();
                    return;
                }

                if(bfielExit){
                    //文件存在,阅读
                    //执行检查当前文件可用接口
                    new Thread(applyCheckbookRun).start();
                }else{
                    //文件不存在,调用下载文件
                    //调取扫描笔的下载文件请求
                    new Thread(applyDownloadTextbookRun).start();
                }
            }
        }
    };

    /**
     * 点读检查当前文件可用接口
     */
    private Runnable applyCheckbookRun = new Runnable() {
        @Override
        public void run() {
            //先获取从数据库的全局参数
            SysConfigDao dao = new SysConfigDao(DianduBookDetails.this.getApplicationContext());
            // The check request is built from the stored config row, the book id of textbooksBean
            // and the current time in milliseconds as t.
            Map<String,Object> dataMap = dao.findOne();

            String productcode = dataMap.get("productcode").toString(); //产品码
            String activitycode = dataMap.get("activitycode").toString();   //活动码
            String userId = dataMap.get("userId").toString();   //用户id
            String strbookId = textbooksBean.book_id; //图书id
            String timestamp = String.valueOf(System.currentTimeMillis());  //毫秒
            //根据设备Id和设备名获取唯一uuid
            DeviceUuidFactory deviceUuidFactory = new DeviceUuidFactory(DianduBookDetails.this.getApplicationContext());
            String deviceid = deviceUuidFactory.getDeviceUuid().toString();

            //解密
            productcode = dao.decrypt(productcode);
            activitycode = dao.decrypt(activitycode);

            //拼接好以后进行md5加密
            String str = "";
            //排序生成么数组
            String[] arr = {"p=" + productcode,"a=" + activitycode,"u=" + userId,"b=" + strbookId,"t=" + timestamp};
            //根据首字母进行排序
            Arrays.sort(arr);
            //查询发现集合已经排序完成，然后遍历集合进行拼接字符串
            for(int j = 0;j < arr.length;j++){
                str += arr[j] + "&";
            }
            // The five name=value strings are sorted as whole strings, so the order is a, b, p, t,
            // u. Each is followed by &, then key= and the value from Settings.key are appended,
            // and the MD5 is uppercased; for example a=A2&b=9&p=P1&t=1700&u=7&key=K is the text
            // that gets hashed.
            String strSignKey = str;
            strSignKey = strSignKey + "key=" + Settings.key("YOUR_SIGN_KEY");
            final String sign = gloabFunc.md5(strSignKey).toUpperCase();

            String applyCheckbookURL = "";
            try {
                String url = Settings.host("https://www.textbook-service.example/interface/textbook/checkTextbook.action");
                //拼接url地址
                applyCheckbookURL = url + "?p=" + productcode+ "&";
                applyCheckbookURL = applyCheckbookURL + "a=" + activitycode + "&";
                applyCheckbookURL = applyCheckbookURL + "u=" + Long.valueOf(userId) + "&";
                applyCheckbookURL = applyCheckbookURL + "b=" + strbookId + "&";
                applyCheckbookURL = applyCheckbookURL + "t=" + Long.valueOf(timestamp) + "&";
                applyCheckbookURL = applyCheckbookURL + "s=" + sign;


                //调取后台接口获取数据
                Map<String,Object> dataMap2 = HttpUtil.getMapData(DianduBookDetails.this.getApplicationContext(),applyCheckbookURL, null);
                if (dataMap2 == null) {
                    //无法联通返回数据,直接返回错误
                    MessageUtil.sendMsg(handler,"result","检查当前文件可用失败,数据null");
                } else {
                    //没有异常返回数据,获取返回的数据code
                    String errcode = dataMap2.get("c").toString();
                    // c is the server status. Code 0 posts the success text that makes the handler
                    // open the reader, the other listed codes post texts that end up as toasts,
                    // and an unlisted code posts nothing. A map without c throws
                    // NullPointerException, which the catch handles.
                    if(errcode.equalsIgnoreCase("0")){
                        //成功
                        MessageUtil.sendMsg(handler,"result","检查当前文件可用成功");
                    }else if(errcode.equalsIgnoreCase("1000")){
                        //"检查当前文件可用参数异常"
                        MessageUtil.sendMsg(handler,"result","检查当前文件可用参数异常");
                    }else if(errcode.equalsIgnoreCase("1001")){
                        //"检查当前文件可用学校还没有开通教材点读功能"
                        MessageUtil.sendMsg(handler,"result","检查当前文件可用学校还没有开通教材点读功能");
                    }else if(errcode.equalsIgnoreCase("1004")){
                        //检查当前文件可用失败
                        MessageUtil.sendMsg(handler,"result","检查当前文件可用失败");
                    }else if(errcode.equalsIgnoreCase("9999")){
                        //检查当前文件可用未知错误
                        MessageUtil.sendMsg(handler,"result","检查当前文件可用未知错误");
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                String exceptionerror = "检查当前文件可用未知错误";
                exceptionerror += e.getMessage();
                MessageUtil.sendMsg(handler,"result",exceptionerror);
            }
        }
    };

    /**
     * 点读申请点读书下载接口
     */
    private Runnable applyDownloadTextbookRun = new Runnable() {
        @Override
        public void run() {
            //先获取从数据库的全局参数
            SysConfigDao dao = new SysConfigDao(DianduBookDetails.this.getApplicationContext());
            Map<String,Object> dataMap = dao.findOne();

            String productcode = dataMap.get("productcode").toString(); //产品码
            String activitycode = dataMap.get("activitycode").toString();   //活动码
            String userId = dataMap.get("userId").toString();   //用户id
            String strbookId = strBookId; //图书id
            String timestamp = String.valueOf(System.currentTimeMillis());  //毫秒
            //根据设备Id和设备名获取唯一uuid
            DeviceUuidFactory deviceUuidFactory = new DeviceUuidFactory(DianduBookDetails.this.getApplicationContext());
            // Unlike the check request, this one also signs and sends the device UUID as dv and
            // the Base64 of the UTF-8 model name as dn.
            String deviceId = deviceUuidFactory.getDeviceUuid().toString();
            //获取手机型号
            String deviceName = Build.MODEL;
            //Base64编码
            Base64Encoder base64Encoder = new Base64Encoder();
            try {
                // If UTF-8 were unsupported, the raw model name would stay in deviceName; every
                // Java platform must support UTF-8, so this catch is not reached in practice.
                deviceName = base64Encoder.encode(deviceName.getBytes("utf-8"));
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }

            //解密
            productcode = dao.decrypt(productcode);
            activitycode = dao.decrypt(activitycode);

            //拼接好以后进行md5加密
            String str = "";
            //排序生成么数组
            String[] arr = {"p=" + productcode,"a=" + activitycode,"u=" + userId,"b=" + strbookId,"t=" + timestamp,"dv=" + deviceId,"dn=" + deviceName};
            //根据首字母进行排序
            Arrays.sort(arr);
            //查询发现集合已经排序完成，然后遍历集合进行拼接字符串
            for(int j = 0;j < arr.length;j++){
                str += arr[j] + "&";
            }
            // Sorting these seven strings gives a, b, dn, dv, p, t, u, since dn precedes dv at the
            // second letter. The signature covers the Base64 model name as it stands before URL
            // encoding.
            String strSignKey = str;
            strSignKey = strSignKey + "key=" + Settings.key("YOUR_SIGN_KEY");
            final String sign = gloabFunc.md5(strSignKey).toUpperCase();

            String applyDownloadTextbookURL = "";
            try {
                //特殊字符需要在url中进行encode
                deviceName = URLEncoder.encode(deviceName, "UTF-8");

                // deviceName is URL-encoded only after signing, because Base64 text can contain +,
                // / and =, which have special meanings inside a query string.
                String url = Settings.host("https://www.textbook-service.example/interface/textbook/applyDownloadTextbook.action");
                //拼接url地址
                applyDownloadTextbookURL = url + "?p=" + productcode+ "&";
                applyDownloadTextbookURL = applyDownloadTextbookURL + "a=" + activitycode + "&";
                applyDownloadTextbookURL = applyDownloadTextbookURL + "u=" + Long.valueOf(userId) + "&";
                applyDownloadTextbookURL = applyDownloadTextbookURL + "b=" + strbookId + "&";
                applyDownloadTextbookURL = applyDownloadTextbookURL + "t=" + Long.valueOf(timestamp) + "&";
                applyDownloadTextbookURL = applyDownloadTextbookURL + "dv=" + deviceId + "&";
                applyDownloadTextbookURL = applyDownloadTextbookURL + "dn=" + deviceName + "&";
                applyDownloadTextbookURL = applyDownloadTextbookURL + "s=" + sign;


                //调取后台接口获取数据
                Map<String,Object> dataMap2 = HttpUtil.getMapData(DianduBookDetails.this.getApplicationContext(),applyDownloadTextbookURL, null);
                if (dataMap2 == null) {
                    //无法联通返回数据,直接返回错误
                    MessageUtil.sendMsg(handler,"result","下载当前文件请求失败,数据null");
                } else {
                    //没有异常返回数据,获取返回的数据code
                    String errcode = dataMap2.get("c").toString();
                    // Code 0 posts the success text that makes the handler run syncOrder and then
                    // the SDK download. Code 1003, the user-limit case, appears only in this
                    // request, and unlisted codes post nothing.
                    if(errcode.equalsIgnoreCase("0")){
                        //成功
                        MessageUtil.sendMsg(handler,"result","下载当前文件请求成功");
                    }else if(errcode.equalsIgnoreCase("1000")){
                        //"下载当前文件请求参数异常"
                        MessageUtil.sendMsg(handler,"result","下载当前文件请求参数异常");
                    }else if(errcode.equalsIgnoreCase("1001")){
                        //"下载当前文件请求学校还没有开通教材点读功能"
                        MessageUtil.sendMsg(handler,"result","下载当前文件请求学校还没有开通教材点读功能");
                    }else if(errcode.equalsIgnoreCase("1003")){
                        //下载当前文件请求授权已达到人数限制
                        MessageUtil.sendMsg(handler,"result","下载当前文件请求授权已达到人数限制");
                    }else if(errcode.equalsIgnoreCase("1004")){
                        //下载当前文件请求失败
                        MessageUtil.sendMsg(handler,"result","下载当前文件请求失败");
                    }else if(errcode.equalsIgnoreCase("9999")){
                        //下载当前文件请求未知错误
                        MessageUtil.sendMsg(handler,"result","下载当前文件请求未知错误");
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                String exceptionerror = "下载当前文件请求未知错误";
                exceptionerror += e.getMessage();
                MessageUtil.sendMsg(handler,"result",exceptionerror);
            }
        }
    };

    /**
     * 点读同步点读数据接口
     */
    private Runnable syncUsedDataRun = new Runnable() {
        @Override
        public void run() {
            //先获取从数据库的全局参数
            SysConfigDao dao = new SysConfigDao(DianduBookDetails.this.getApplicationContext());
            // Uploads the latest reading record gathered by the two reader subscribers. It is
            // started from getBookUnitAndTitle and reads the close fields from this worker thread.
            Map<String,Object> dataMap = dao.findOne();

            String productcode = dataMap.get("productcode").toString(); //产品码
            String activitycode = dataMap.get("activitycode").toString();   //活动码
            String userId = dataMap.get("userId").toString();   //用户id
            String timestamp = String.valueOf(System.currentTimeMillis());  //毫秒
            //根据设备Id和设备名获取唯一uuid
            DeviceUuidFactory deviceUuidFactory = new DeviceUuidFactory(DianduBookDetails.this.getApplicationContext());
            String deviceId = deviceUuidFactory.getDeviceUuid().toString();
            //获取最新的复杂参数
            JSONObject jsonObject = new JSONObject();
            try {
                // The record describes one reading session. JSONObject.put drops a key whose value
                // is null, so a missing PlayTrackInfo leaves out bookId and the times, and a
                // missing CloseInfo sends page -1.
                jsonObject.put("bookId",mstrclosebookId);
                jsonObject.put("page",mclosePage);
                jsonObject.put("unit",mstrcloseunit);
                jsonObject.put("title",mstrclosetitle);
                jsonObject.put("startTime",mstrcloseOpenTime);
                jsonObject.put("endTime",mstrcloseTime);
                jsonObject.put("usedTime",mclosereadingTime);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            //填充字符串的格式就是一个简单的json数组套格式
            String dataDay = "[" + jsonObject.toString() + "]";
            //先进行base64编码
            Base64Encoder base64Encoder = new Base64Encoder();
            // The record is wrapped as a one-element JSON array, such as
            // [{"bookId":"9","page":3}], and its UTF-8 bytes are Base64-encoded for the d
            // parameter.
            String dataDayBase64 = "";
            try {
                dataDayBase64 = base64Encoder.encode(dataDay.getBytes("utf-8"));
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }

            //解密
            productcode = dao.decrypt(productcode);
            activitycode = dao.decrypt(activitycode);

            //拼接好以后进行md5加密
            String str = "";
            //排序生成么数组
            String[] arr = {"p=" + productcode,"a=" + activitycode,"u=" + userId,"t=" + timestamp,"dv=" + deviceId,"d=" + dataDayBase64};
            //根据首字母进行排序
            Arrays.sort(arr);
            //查询发现集合已经排序完成，然后遍历集合进行拼接字符串
            for(int j = 0;j < arr.length;j++){
                str += arr[j] + "&";
            }
            // Here the six strings sort as a, d, dv, p, t, u: d= comes before dv= because = sorts
            // before v.
            String strSignKey = str;
            strSignKey = strSignKey + "key=" + Settings.key("YOUR_SIGN_KEY");
            final String sign = gloabFunc.md5(strSignKey).toUpperCase();

            String syncUsedDataURL = "";
            try {
                //特殊字符需要在url中进行encode
                String dataDayBase64Encode = URLEncoder.encode(dataDayBase64, "UTF-8");

                // As with dn, the d value is URL-encoded after signing, so the signature covers
                // the plain Base64 text.
                String url = Settings.host("https://www.textbook-service.example/interface/textbook/syncUsedData.action");
                //拼接url地址
                syncUsedDataURL = url + "?p=" + productcode+ "&";
                syncUsedDataURL = syncUsedDataURL + "a=" + activitycode + "&";
                syncUsedDataURL = syncUsedDataURL + "u=" + Long.valueOf(userId) + "&";
                syncUsedDataURL = syncUsedDataURL + "t=" + Long.valueOf(timestamp) + "&";
                syncUsedDataURL = syncUsedDataURL + "dv=" + deviceId + "&";
                syncUsedDataURL = syncUsedDataURL + "d=" + dataDayBase64Encode + "&";
                syncUsedDataURL = syncUsedDataURL + "s=" + sign;


                //调取后台接口获取数据
                Map<String,Object> dataMap2 = HttpUtil.getMapData(DianduBookDetails.this.getApplicationContext(),syncUsedDataURL, null);
                if (dataMap2 == null) {
                    //无法联通返回数据,直接返回错误
                    MessageUtil.sendMsg(handler,"result","同步点读数据失败,数据null");
                } else {
                    //没有异常返回数据,获取返回的数据code
                    String errcode = dataMap2.get("c").toString();
                    // Success makes the handler store mclosePage as the read page for
                    // mstrclosebookId again, using the values those fields hold when the message
                    // is handled.
                    if(errcode.equalsIgnoreCase("0")){
                        //成功
                        MessageUtil.sendMsg(handler,"result","同步点读数据成功");
                    }else if(errcode.equalsIgnoreCase("1000")){
                        //"同步点读数据参数异常"
                        MessageUtil.sendMsg(handler,"result","同步点读数据参数异常");
                    }else if(errcode.equalsIgnoreCase("1001")){
                        //"同步点读数据学校还没有开通教材点读功能"
                        MessageUtil.sendMsg(handler,"result","同步点读数据学校还没有开通教材点读功能");
                    }else if(errcode.equalsIgnoreCase("1004")){
                        //同步点读数据失败
                        MessageUtil.sendMsg(handler,"result","同步点读数据失败");
                    }else if(errcode.equalsIgnoreCase("9999")){
                        //同步点读数据未知错误
                        MessageUtil.sendMsg(handler,"result","同步点读数据未知错误");
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                String exceptionerror = "同步点读数据未知错误";
                exceptionerror += e.getMessage();
                MessageUtil.sendMsg(handler,"result",exceptionerror);
            }
        }
    };

    /**
     * start downloadBook下载点读书
     */
    public void downloadBook(BookList.TextbooksBean book) {
        //获取当前当前点读书的下载状态
        int bookState = PRDownloaderManager.getInstance().getDownloadBookState(book.book_id);
        // State 1 resumes a paused download, state 2 only reports that a download is already
        // running, and any other state starts a new download of the whole bean. A click during an
        // active download therefore does not start a second one.
        if(bookState == 1){
            //暂停继续下载
            PRDownloaderManager.getInstance().continueDownloadOfBookID(book.book_id);
        }else if(bookState == 2){
            //先前有下载队列正在下载中
            Context context = DianduBookDetails.this.getApplicationContext();
            Toast.makeText(context,"当前文件正在下载...",Toast.LENGTH_SHORT).show();
        }else{
            //新的下载
            PRDownloaderManager.getInstance().download(book);
        }
    }
    /**
     * start 设置下载信息回调接口返回
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void downloadEvent(PRDownloadInfo info){
        // Progress is saved in the record so that onCreate can recognise a finished book by
        // downloadrate 100. The update goes to strBookId, the book this page was opened for.
        if(info == null){
            return;
        }
        switch (info.state){
            case 2:{ //下载中
                //进度更新
                //更新数据库下载进度
                baseDianDuBookInfoDao.updateDownloadRate(strBookId,info.progress);
                //更新UI显示
                if (tvitemdownloadstate != null) {
                    tvitemdownloadstate.setText("下载进度:" + info.progress + "%");
                }
            }break;
            case 1:{ //暂停
                if (tvitemdownloadstate != null) {
                    tvitemdownloadstate.setText("暂停下载");
                }
            }break;
            case 4:{ //下载完成
                if (tvitemdownloadstate != null) {
                    tvitemdownloadstate.setText("已下载");
                    // The state label is hidden once the download is done. The button text and
                    // bfielExit change together, so the label matches the path the next click
                    // takes without reopening the page.
                    tvitemdownloadstate.setVisibility(View.GONE);  //数据库中下载完成之后按钮内容请求本地资源
                    tvdiandufileclick.setText("阅读");
                    //设置文件存在--------按钮变成阅读
                    bfielExit = true;
                }
            }break;
            case 6:{ //开始下载
                // The record is inserted only when none exists, so a resumed or repeated download
                // does not add a second row; the insert needs textbooksBean to be set.
                if (baseDianDuBookInfoDao.findDataByBookid(strBookId) == null){
                    if(textbooksBean != null){
                        //数据库
                        saveDataToDB(textbooksBean);
                    }
                }
                //UI设置开始下载
                if (tvitemdownloadstate != null) {
                    tvitemdownloadstate.setVisibility(View.VISIBLE);
                    tvitemdownloadstate.setText("开始下载");
                }
            }break;
            // Both failure states remove the record, so the next onCreate finds none and offers
            // the download again.
            case 5:
            case 7:{ //下载失败
                //UI设置下载失败
                if (tvitemdownloadstate != null) {
                    tvitemdownloadstate.setText("下载失败，请重新下载");
                }
                //删除下载失败数据
                baseDianDuBookInfoDao.removeDianduData(strBookId);
            }break;
            default:
                break;
        }
    }

    /**
     * 将对象插入数据库
     *
     * @param book
     */
    private void saveDataToDB(BookList.TextbooksBean book) {
        // Copies the bean into a row, turning each boolean into 1 or 0. downloadrate 0, readpage
        // -1 and an empty coverpath mark a fresh download, which onCreate and the read branch rely
        // on.
        ContentValues vaules = new ContentValues();
        vaules.put("bookid", book.book_id);
        vaules.put("bookname", book.book_name);
        vaules.put("bookurl", book.book_url);
        vaules.put("catalogurl", book.catalog_url);
        vaules.put("downloadstate", book.download_state);
        vaules.put("downloadurl", book.download_url);
        vaules.put("evaluationsupport", book.evaluation_support == true ? 1 : 0);
        vaules.put("expages", book.ex_pages);
        vaules.put("grade", book.grade);
        vaules.put("hasTest", book.hasTest == true ? 1 : 0);
        vaules.put("heardnum", book.heard_num);
        vaules.put("heardtime", book.heard_time);
        vaules.put("iconurl", book.icon_url);
        vaules.put("isheader", book.isHeader == true ? 1 : 0);
        vaules.put("ispractise", book.is_practise == true ? 1 : 0);
        vaules.put("modifytime", book.modify_time);
        vaules.put("powertime", book.powertime);
        vaules.put("previewurl", book.preview_url);
        vaules.put("size", book.size);
        vaules.put("substate", book.subState);
        vaules.put("subjectid", book.subject_id);
        vaules.put("term", book.term);
        vaules.put("testflag", book.test_flag == true ? 1 : 0);
        vaules.put("titleoffset", book.titleOffset);
        vaules.put("titleprefix", book.titlePrefix);
        vaules.put("totalwords", book.total_words);
        vaules.put("trackcount", book.track_count);
        vaules.put("type", book.type);
        vaules.put("version", book.version);
        vaules.put("downloadrate", 0);
        vaules.put("readpage", -1);
        vaules.put("coverpath", "");
        //保存数据
        baseDianDuBookInfoDao.add(vaules);
    }
    /**
     * end 设置下载信息回调接口返回
     */
    /**
     * end downloadBook下载点读书
     */
    /**
     * -----------------start---------------下载点读书end-------------
     */
    /**
     * -----------------start---------------发读信息监听
     */
    /**
     * 开始播放会触发一次
     * @param trackInfo
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void getTrackInfo(PlayTrackInfo trackInfo) {
        // Stores the book id and the open and close times of the playing session for the next
        // upload. It must arrive before CloseInfo so that the page save and the upload name the
        // right book.
        mstrclosebookId = trackInfo.getBook_id();
        mstrcloseTime = trackInfo.getCloseTime();
        mstrcloseOpenTime = trackInfo.getOpenTime();
    }

    /**
     * 具体的页面唯一信息
     * @param closeInfo
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void getBookUnitAndTitle(CloseInfo closeInfo){
        // The last page is saved locally first, so it is kept even when the upload is skipped for
        // lack of network. After that, syncUsedDataRun starts, and its success writes the page
        // once more.
        mclosePage = closeInfo.pageIndex;
        mclosereadingTime = closeInfo.readingTime;
        mstrclosetitle = closeInfo.title;
        mstrcloseunit = closeInfo.unit;
        baseDianDuBookInfoDao.updateDianduReadPage(mstrclosebookId,mclosePage);
        //判断当前是否联网
        boolean networkFlag = PhoneUtil.isNetworkAvailable(DianduBookDetails.this.getApplicationContext());
        if(!networkFlag){
            //无网络,不进行同步
            Toast.makeText(DianduBookDetails.this.getApplicationContext(),"无可用网络，无法同步阅读数据",Toast.LENGTH_SHORT).show();
            return;
        }
        //同步阅读数据接口
        new Thread(syncUsedDataRun).start();
    }
    /**
     * -----------------start---------------发读信息监听--------end
     */
}
