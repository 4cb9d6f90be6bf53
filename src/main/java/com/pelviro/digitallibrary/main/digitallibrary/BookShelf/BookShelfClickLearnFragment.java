/*
 * Shows the user's borrowed textbooks in a grid and takes a tapped book through a chain of signed
 * server requests until it can be opened. onCreateView starts a background read of the local shelf
 * table, and a Handler then binds the adapter on the UI thread. A tap fills mtextbooksBeanCur and
 * starts the availability check. Each worker thread reports back by posting a text message, and
 * the Handler's branch for that exact text starts the next step: open the book, apply for a
 * download, or sync the order and then open. EventBus close events record reading progress and
 * upload it through a further signed request.
 */
package com.pelviro.digitallibrary.main.digitallibrary.BookShelf;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.pelviro.digitallibrary.utils.MessageUtil;
import com.velvalix.frame.diandu.PRDownloaderManager;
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
import com.pelviro.digitallibrary.utils.Base64Encoder;
import com.pelviro.digitallibrary.utils.GloabFunc;
import com.pelviro.digitallibrary.utils.HttpUtil;
import com.pelviro.digitallibrary.utils.PhoneUtil;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;
import com.velvalix.frame.diandu.config.Settings;

public class BookShelfClickLearnFragment extends Fragment {
    private View mainView = null;

    private RecyclerView recyclerviewshelf = null;
    private TextView tvdianshelfbookdel = null;
    private TextView tvdianshelfbookedit = null;
    private TextView tvdianshelfbookcount = null;

    /**
     * Built on the background thread in reqBookListShelfThread and attached to the RecyclerView
     * only when the Handler receives the read-complete message.
     */
    private DianduShelfAdapter dianduShelfAdapter = null;

    private BaseDianDuBookInfoDao mbaseDianDuBookInfoDao = null;
    private GloabFunc gloabFunc = null;
    /**
     * Shelf rows from findShelfDataList, each keyed by lowercase column names such as bookid and
     * readpage. The whole list is replaced by the background read, and rows are removed in place
     * by the delete button.
     */
    private List<Map<String,Object>> mShelfDataList = null;

    /**
     * Book picked by the last tap. The check and download threads, syncOrder and the Handler all
     * read it. It is only ever replaced, never cleared.
     */
    private BookList.TextbooksBean mtextbooksBeanCur = null;

    //用来记录同步阅读时间的参数
    String mstrclosebookId = null;
    /**
     * Start and end times come from the PlayTrackInfo event and are uploaded by syncUsedDataRun as
     * startTime and endTime.
     */
    String mstrcloseTime = null;
    String mstrcloseOpenTime = null;
    //用来同步上传使用的阅读页码
    int mclosePage = -1;
    /**
     * Both stay -1 until a CloseInfo event arrives.
     */
    int mclosereadingTime = -1;
    //用来同步上传使用标题和单元
    String mstrclosetitle = null;
    String mstrcloseunit = null;

    public BookShelfClickLearnFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        // Helpers are created only once per fragment instance, so a recreated view reuses them.
        if(gloabFunc == null){
            gloabFunc = new GloabFunc(getContext());
        }
        if(mbaseDianDuBookInfoDao == null) {
            mbaseDianDuBookInfoDao = new BaseDianDuBookInfoDao(getContext());
        }
        if(mShelfDataList == null){
            mShelfDataList = new ArrayList<Map<String,Object>>();
        }
        //注册事件
        if (!EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().register(this);

        // The isRegistered guard above stops a second onCreateView from registering twice, which
        // EventBus rejects. onDestroyView undoes the registration.
        mainView = inflater.inflate(R.layout.fragment_bookshelfclicklisten, parent, false);

        recyclerviewshelf = mainView.findViewById(R.id.recyclerview_shelf);
        tvdianshelfbookcount = mainView.findViewById(R.id.tv_dianshelfbookcount);
        tvdianshelfbookedit = mainView.findViewById(R.id.tv_dianshelfbookedit);
        tvdianshelfbookedit.setOnClickListener(this.listener);
        tvdianshelfbookdel = mainView.findViewById(R.id.tv_dianshelfbookdel);
        tvdianshelfbookdel.setOnClickListener(this.listener);
        // TextView.setTextSize(float) takes sp, so tablets get 18 sp labels.
        if(gloabFunc.isTabletDevice(getContext())){
            tvdianshelfbookcount.setTextSize(18);
            tvdianshelfbookedit.setTextSize(18);
            tvdianshelfbookdel.setTextSize(18);
        }

        GridLayoutManager mgr = new GridLayoutManager(getContext(),gloabFunc.getSpanCount());

        // No adapter is set here, so the grid starts empty until the background read finishes and
        // the Handler attaches one.
        recyclerviewshelf.setLayoutManager(mgr);
        //从数据库中读取数据显示到书架上来
        new Thread(this.reqBookListShelfThread).start();
        return mainView;
    }

    @Override
    public void onDestroyView() {
        // The fragment is unregistered when its view is destroyed, so close events arriving while
        // no view exists are not delivered to it.
        super.onDestroyView();
        //注销事件
        EventBus.getDefault().unregister(this);
    }

    /**
     * Runs off the main thread because the database query can block. The adapter and its observer
     * are built here, and the result is handed to the UI thread through the Handler.
     */
    private Runnable reqBookListShelfThread = new Runnable() {
        @Override
        public void run() {
            mShelfDataList = mbaseDianDuBookInfoDao.findShelfDataList();

            dianduShelfAdapter = new DianduShelfAdapter(getContext(),mShelfDataList);

            // The callback receives a book id from the adapter. It shows Toasts directly, so it
            // depends on being called on the main thread.
            dianduShelfAdapter.registerObserver(new DianduShelfAdapter.DianduShelfObserver() {
                @Override
                public void ShelfnotifyItem(String bookid) {

                    // With no network the tap stops at once, because every later step needs the
                    // server.
                    boolean hasnet = PhoneUtil.isNetworkAvailable(getContext());
                    if(!hasnet){
                        Toast.makeText(getContext(),"无可用网络,无法打开文件",Toast.LENGTH_SHORT).show();
                        return;
                    }

                    // Linear search comparing ids case-insensitively. The first matching row is
                    // copied field by field into a new bean. Flag columns become true only for the
                    // text "1", so "1" gives true and "0" or "true" give false. Numeric columns
                    // are parsed with valueOf, and text that is not a number throws.
                    for(int i=0;i<mShelfDataList.size();i++){
                        Map<String,Object> tmpmap = mShelfDataList.get(i);

                        String tmpbookid = tmpmap.get("bookid").toString();
                        if (bookid.equalsIgnoreCase(tmpbookid)) {
                            mtextbooksBeanCur = new BookList.TextbooksBean();
                            mtextbooksBeanCur.book_id = tmpmap.get("bookid").toString();
                            mtextbooksBeanCur.book_name = tmpmap.get("bookname").toString();
                            mtextbooksBeanCur.book_url = tmpmap.get("bookurl").toString();
                            mtextbooksBeanCur.catalog_url= tmpmap.get("catalogurl").toString();
                            mtextbooksBeanCur.download_state = Integer.valueOf(tmpmap.get("downloadstate").toString());
                            mtextbooksBeanCur.download_url = tmpmap.get("downloadurl").toString();
                            boolean evaluation_support = tmpmap.get("evaluationsupport").toString().equalsIgnoreCase("1") ? true :false;
                            mtextbooksBeanCur.evaluation_support = evaluation_support;
                            mtextbooksBeanCur.ex_pages = Integer.valueOf(tmpmap.get("expages").toString());
                            mtextbooksBeanCur.grade = tmpmap.get("grade").toString();
                            boolean hasTest = tmpmap.get("hasTest").toString().equalsIgnoreCase("1") ? true :false;
                            mtextbooksBeanCur.hasTest = hasTest;
                            mtextbooksBeanCur.heard_num = Integer.valueOf(tmpmap.get("heardnum").toString());
                            mtextbooksBeanCur.heard_time = Float.valueOf(tmpmap.get("heardtime").toString());
                            mtextbooksBeanCur.icon_url = tmpmap.get("iconurl").toString();
                            boolean isHeader = tmpmap.get("isheader").toString().equalsIgnoreCase("1") ? true :false;
                            mtextbooksBeanCur.isHeader = isHeader;
                            boolean is_practise = tmpmap.get("ispractise").toString().equalsIgnoreCase("1")?true :false;
                            mtextbooksBeanCur.is_practise = is_practise;
                            mtextbooksBeanCur.modify_time = tmpmap.get("modifytime").toString();
                            String powertime = null;
                            // powertime, titleprefix and type are the only columns read through a
                            // null check. They become null when absent, while every other column
                            // here is dereferenced directly.
                            if(tmpmap.get("powertime") != null) {
                                powertime = tmpmap.get("powertime").toString();
                            }
                            mtextbooksBeanCur.powertime = powertime;
                            mtextbooksBeanCur.preview_url = tmpmap.get("previewurl").toString();
                            mtextbooksBeanCur.size = Double.valueOf(tmpmap.get("size").toString());
                            mtextbooksBeanCur.subState = Integer.valueOf(tmpmap.get("substate").toString());
                            mtextbooksBeanCur.subject_id = tmpmap.get("subjectid").toString();
                            mtextbooksBeanCur.term = tmpmap.get("term").toString();
                            boolean test_flag = tmpmap.get("testflag").toString().equalsIgnoreCase("1") ? true :false;
                            mtextbooksBeanCur.test_flag=test_flag;
                            mtextbooksBeanCur.titleOffset = Integer.valueOf(tmpmap.get("titleoffset").toString());
                            String titlePrefix = null;
                            if(tmpmap.get("titleprefix") != null) {
                                titlePrefix = tmpmap.get("titleprefix").toString();
                            }
                            mtextbooksBeanCur.titlePrefix =titlePrefix;
                            mtextbooksBeanCur.total_words = Integer.valueOf(tmpmap.get("totalwords").toString());
                            mtextbooksBeanCur.track_count = Integer.valueOf(tmpmap.get("trackcount").toString());
                            String type =null;
                            if(tmpmap.get("type") != null) {
                                type = tmpmap.get("type").toString();
                            }
                            mtextbooksBeanCur.type = type;
                            mtextbooksBeanCur.version = tmpmap.get("version").toString();

                            // The search stops at the first matching row, so duplicate ids beyond
                            // it are ignored.
                            break;
                        }
                    }
                    // The bean keeps its value between taps, so this branch is reached only while
                    // no tap so far has matched a shelf row.
                    if(mtextbooksBeanCur == null){
                        Toast.makeText(getContext(),"当前文件不存在",Toast.LENGTH_SHORT).show();
                        return;
                    }
                    //测试文件可用
                    new Thread(applyCheckbookRun).start();
                }
            });

            // Posting this exact text makes the Handler fill in the count label and attach the
            // adapter on its own thread.
            MessageUtil.sendMsg(handler,"result","本地数据库读取完成");
        }
    };

    /**
     * 第一步:测试文件可不可用
     */
    private Runnable applyCheckbookRun = new Runnable() {
        @Override
        public void run() {
            // Product and activity codes are stored encrypted and decrypted here. userId is used
            // as stored.
            SysConfigDao dao = new SysConfigDao(getContext());
            Map<String,Object> mapdata = dao.findOne();
            String p_productcode = mapdata.get("productcode").toString();
            p_productcode = dao.decrypt(p_productcode);
            String p_activitycode = mapdata.get("activitycode").toString();
            p_activitycode = dao.decrypt(p_activitycode);
            String u_userid = mapdata.get("userId").toString();
            String b_bookid = mtextbooksBeanCur.book_id;
            String t_currenttime = String.valueOf(System.currentTimeMillis());
            DeviceUuidFactory dv = new DeviceUuidFactory(getContext());
            String dv_uuid = dv.getDeviceUuid().toString();

            //1:排序取参数值
            String[] resparr = {"p="+p_productcode,"a="+p_activitycode,"u="+u_userid,"b="+b_bookid,"t="+t_currenttime};
            // Whole "name=value" strings are sorted, so the first letter decides the order: a, b,
            // p, t, u. The signature therefore does not depend on the order of parameters in the
            // URL built below.
            Arrays.sort(resparr);

            // Every entry is followed by "&", so the key can be appended directly, as in
            // "a=A&b=B&p=P&t=T&u=U&key=K".
            String striparrval = "";
            for (int i = 0; i < resparr.length; i++) {
                striparrval = striparrval + resparr[i] + "&";
            }
            // The value from Settings.key is appended last and is not part of the sort.
            String strval = striparrval + "key=" + Settings.key("YOUR_SIGN_KEY");
            // The MD5 hex digest is uppercased and sent as the s parameter.
            strval = gloabFunc.md5(strval).toUpperCase();

            try {

                //2:组装url
                String param = Settings.host("http://api.bookshelf.example/interface/textbook/checkTextbook.action?");
                param += "p=" + p_productcode + "&";//productCode
                param += "a=" + p_activitycode + "&";//activityCode
                // Long.valueOf throws on a non-numeric userId or timestamp. The catch below turns
                // that into an unknown-error toast.
                param += "u=" + Long.valueOf(u_userid) + "&";//userId
                param += "b=" + b_bookid + "&";//bookId
                param += "t=" + Long.valueOf(t_currenttime) + "&";//开放平台接口访问时间戳
                param += "s=" + strval;//签名md5(p=值&a=值&u=值&b=值&t=值&key=值)
                // Blocking network call, which is why this runs on a worker thread. A null map
                // means no usable response.
                Map<String, Object> jsonmap = HttpUtil.getMapData(getContext(),param,null);

                if(jsonmap == null){
                    MessageUtil.sendMsg(handler,"result","检查当前文件可用失败,数据null");
                    return;
                }
                // c is the server's result code. A code other than the listed ones posts no
                // message, so nothing happens on screen.
                String rescode = jsonmap.get("c").toString();

                // The Handler matches this exact success text and opens the book straight away.
                if(rescode.equalsIgnoreCase("0")){
                    MessageUtil.sendMsg(handler,"result","检查当前文件可用成功");
                }
                else{
                    // Only the 1004 text equals the Handler's trigger for a download request. The
                    // other codes' texts fall through to the Handler's generic toast.
                    if(rescode.equalsIgnoreCase("1000")) {
                        //参数异常
                        MessageUtil.sendMsg(handler,"result","检查当前文件可用参数异常");
                    }
                    else if(rescode.equalsIgnoreCase("1001")) {
                        //"当前学校没有开通教材点读功能"
                        MessageUtil.sendMsg(handler,"result","检查当前文件可用学校还没有开通教材点读功能");
                    }
                    else if(rescode.equalsIgnoreCase("1004")) {
                        //检查当前文件可用失败
                        MessageUtil.sendMsg(handler,"result","检查当前文件可用失败");
                    }
                    else if(rescode.equalsIgnoreCase("9999")) {
                        //检查当前文件可用未知错误
                        MessageUtil.sendMsg(handler,"result","检查当前文件可用未知错误");
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                // The exception message is appended, so this text never matches a Handler branch
                // and is only shown as a toast.
                MessageUtil.sendMsg(handler,"result","检查当前文件可用未知错误"+e.getMessage());
            }
        }
    };

    /**
     * 第二步:收到检查文件可用失败的消息,请求下载
     */
    private Runnable applyDownloadTextbookRun = new Runnable() {
        @Override
        public void run() {
            // Same configuration lookup and signing scheme as the check step, with device id and
            // device name added.
            SysConfigDao dao = new SysConfigDao(getContext());
            Map<String,Object> mapdata = dao.findOne();
            String p_productcode = mapdata.get("productcode").toString();
            p_productcode = dao.decrypt(p_productcode);
            String p_activitycode = mapdata.get("activitycode").toString();
            p_activitycode = dao.decrypt(p_activitycode);
            String u_userid = mapdata.get("userId").toString();
            String b_bookid = mtextbooksBeanCur.book_id;
            String t_currenttime = String.valueOf(System.currentTimeMillis());
            DeviceUuidFactory dv = new DeviceUuidFactory(getContext());
            String dv_uuid = dv.getDeviceUuid().toString();
            String dn_devicename =Build.MODEL;

            Base64Encoder base64Encoder = new Base64Encoder();
            try {
                // The device model is Base64-encoded from its UTF-8 bytes. UTF-8 is always present
                // in Java, so the catch leaves the raw model name only in theory.
                dn_devicename = base64Encoder.encode(dn_devicename.getBytes("utf-8"));
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            //1:排序取参数值
            String[] resparr = {"p="+p_productcode,"a="+p_activitycode,"u="
                    +u_userid,"b="+b_bookid,"t="+t_currenttime,"dv="+dv_uuid,"dn="+dn_devicename};
            // With dv and dn added, the sorted order is a, b, dn, dv, p, t, u, because 'n' sorts
            // before 'v'.
            Arrays.sort(resparr);

            String striparrval = "";
            for (int i = 0; i < resparr.length; i++) {
                striparrval = striparrval + resparr[i] + "&";
            }
            String strval = striparrval + "key=" + Settings.key("YOUR_SIGN_KEY");
            strval = gloabFunc.md5(strval).toUpperCase();

            try {
                //2:组装url
                String encode = URLEncoder.encode(dn_devicename, "UTF-8");

                String param = Settings.host("http://api.bookshelf.example/interface/textbook/applyDownloadTextbook.action?");
                param += "p=" + p_productcode + "&";//productCode
                param += "a=" + p_activitycode + "&";//activityCode
                param += "u=" + Long.valueOf(u_userid) + "&";//userId
                param += "b=" + b_bookid + "&";//bookId
                param += "t=" + Long.valueOf(t_currenttime) + "&";//开放平台接口访问时间戳
                param += "dv=" + dv_uuid + "&";//设备号

                param += "dn=" + encode + "&";//设备名称
                param += "s=" + strval;//签名md5(排序后的参数&key=值)
                Map<String, Object> jsonmap = HttpUtil.getMapData(getContext(),param,null);

                // Failure texts here carry their own wording, so none of them restarts the chain.
                // Only the success text moves on to syncOrder.
                if(jsonmap == null){
                    MessageUtil.sendMsg(handler,"result","下载当前文件请求失败,数据null");
                    return;
                }
                String rescode = jsonmap.get("c").toString();

                if(rescode.equalsIgnoreCase("0")){
                    MessageUtil.sendMsg(handler,"result","下载当前文件请求成功");
                }
                else{
                    // Code 1003, the authorization user limit, appears only in this step. All
                    // these texts end up as toasts in the Handler.
                    if(rescode.equalsIgnoreCase("1000")) {
                        //参数异常
                        MessageUtil.sendMsg(handler,"result","下载当前文件请求参数异常");
                    }
                    else if(rescode.equalsIgnoreCase("1001")) {
                        //"当前学校没有开通教材点读功能"
                        MessageUtil.sendMsg(handler,"result","下载当前文件请求学校还没有开通教材点读功能");
                    }
                    else if(rescode.equalsIgnoreCase("1003")){
                        //授权已达到人数限制
                        MessageUtil.sendMsg(handler,"result","下载当前文件请求授权已达到人数限制");
                    }
                    else if(rescode.equalsIgnoreCase("1004")) {
                        //下载当前文件请求失败
                        MessageUtil.sendMsg(handler,"result","下载当前文件请求失败");
                    }
                    else if(rescode.equalsIgnoreCase("9999")) {
                        //下载当前文件请求未知错误
                        MessageUtil.sendMsg(handler,"result","下载当前文件请求未知错误");
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                MessageUtil.sendMsg(handler,"result","下载当前文件请求未知错误"+e.getMessage());
            }
        }
    };

    /**
     * 第三步:收到下载请求回来的消息进行编写请求开放平台代码
     */
    public void syncOrder(){
        // Called on the Handler's thread once the download request succeeds. The SDK call below is
        // asynchronous, and the book is opened from its callback.
        Map<String,String> params = new HashMap<String, String>();
        SysConfigDao dao = new SysConfigDao(getContext());
        Map<String,Object> mapdata = dao.findOne();
        //产品编码
        String p_productcode = mapdata.get("productcode").toString();
        //活动编码
        String a_activitycode = mapdata.get("activitycode").toString();
        //用户ID
        String u_userid = mapdata.get("userId").toString();

        GloabFunc gloabFunc = this.gloabFunc;
        // The token is the MD5 of the decrypted product code, decrypted activity code and raw
        // userId joined with no separator, in lowercase. For example, "P1", "A2" and "42" give
        // md5("P1A242"). Unlike the uppercase request signatures, this one is lowercase.
        String strval = dao.decrypt(p_productcode) + dao.decrypt(a_activitycode) + u_userid;
        strval = gloabFunc.md5(strval).toLowerCase();

        PRSDKManager.getInstance().syncOrder(strval, new ReqCallBack() {
                    @Override
                    public void onReqSuccess(Object jresult) {
                        if (jresult == null) {
                            Toast.makeText(getContext(),"同步订单返回数据错误，无法打开文件",Toast.LENGTH_SHORT).show();
                        } else {
                            JSONObject result = null;
                            try {
                                // The cast expects the success payload to be a JSON string.
                                result = new JSONObject((String) jresult);
                                String errcode = result.getString("errcode");
                                String errmsg = result.getString("errmsg");
                                // Only errmsg "success", ignoring case, leads on to opening the
                                // book. errcode is read but does not decide anything.
                                if(errmsg.equalsIgnoreCase("success")) {
                                    // The books and devlist arrays are fetched and discarded. If
                                    // either is missing, getJSONArray throws JSONException, which
                                    // is caught below, so the book does not open.
                                    result.getJSONArray("books");
                                    //获取学校后台设备列表
                                    result.getJSONArray("devlist");
                                    PRSDKManager.getInstance().getDevices();
                                    //打开书籍信息
                                    Map<String,Object> bookTextMap = mbaseDianDuBookInfoDao.findDataByBookid(mtextbooksBeanCur.book_id);
                                    int readPage = -1;
                                    if(bookTextMap != null){
                                        readPage = Integer.valueOf(bookTextMap.get("readpage").toString());
                                    }


                                    if (readPage == -1) {
                                        PRViewManager.getInstance().openBook(getActivity(), mtextbooksBeanCur, false);
                                    } else {
                                        PRViewManager.getInstance().openBook(getActivity(), mtextbooksBeanCur, false, readPage);
                                    }
                                }
                                else{
                                    Toast.makeText(getContext(),"同步订单失败，无法打开文件",Toast.LENGTH_SHORT).show();
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }

                    @Override
                    public void onReqFailed(int errorCode, String msg) {
                        // Long toast, so the server's error code and message stay readable.
                        Toast.makeText(getContext(),"同步订单接口返回的错误码"+errorCode+"错误信息"+msg,Toast.LENGTH_LONG).show();
                    }
                }
        );
    }

    //记录关闭的书籍及打开、关闭时间,用于同步阅读数据
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void getTrackInfo(PlayTrackInfo info) {
        // Delivered on the main thread. The book id saved here is the one getBookUnitAndTitle
        // later uses for the page update and the upload.
        mstrclosebookId = info.getBook_id();
        mstrcloseTime = info.getCloseTime();
        mstrcloseOpenTime = info.getOpenTime();
    }

    //收到退出阅读页的指令,记录当前的页码信息并同步阅读数据
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void getBookUnitAndTitle(CloseInfo info) {
        // Relies on the PlayTrackInfo event for the same book having arrived first, since
        // mstrclosebookId comes from it.
        mclosePage = info.pageIndex;
        mclosereadingTime = info.readingTime;
        mstrclosetitle = info.title;
        mstrcloseunit = info.unit;
        // The page is saved locally before the network check, so progress is kept even when
        // offline.
        mbaseDianDuBookInfoDao.updateDianduReadPage(mstrclosebookId,mclosePage);
	
        // Without a network only the upload is skipped. The close fields stay set until the next
        // events overwrite them.
        boolean bnetwork = PhoneUtil.isNetworkAvailable(getContext());
        if(!bnetwork){
            Toast.makeText( getContext(), "无可用网络，无法同步阅读数据", Toast.LENGTH_SHORT).show();
            return;
        }
        //这里开始同步阅读时间 上传到学校后台
        new Thread(syncUsedDataRun).start();
    }


    /**
     * Uploads the recorded close session as a one-element JSON array, Base64-encoded, using the
     * same sorted MD5 signing as the other requests.
     */
    private Runnable syncUsedDataRun = new Runnable() {
        @Override
        public void run() {
            SysConfigDao dao = new SysConfigDao(getContext());
            Map<String,Object> mapdata = dao.findOne();
            String p_productcode = mapdata.get("productcode").toString();
            p_productcode = dao.decrypt(p_productcode);
            String p_activitycode = mapdata.get("activitycode").toString();
            p_activitycode = dao.decrypt(p_activitycode);
            String u_userid = mapdata.get("userId").toString();

            String t_currenttime = String.valueOf(System.currentTimeMillis());
            DeviceUuidFactory dv = new DeviceUuidFactory(getContext());
            String dv_uuid = dv.getDeviceUuid().toString();
            JSONObject object = new JSONObject();
            try {
                // A null field makes JSONObject.put remove that key, so a missing title or unit is
                // left out of the JSON.
                object.put("bookId",mstrclosebookId);
                object.put("page",mclosePage);
                object.put("unit",mstrcloseunit);
                object.put("title", mstrclosetitle);
                object.put("startTime", mstrcloseOpenTime);
                object.put("endTime", mstrcloseTime);
                object.put("usedTime",mclosereadingTime);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // The object is wrapped as an array, for example {"bookId":"B1","page":3} becomes
            // [{"bookId":"B1","page":3}].
            String strval = "[" + object.toString() + "]";

            Base64Encoder base64Encoder = new Base64Encoder();
            String d_data;
            try {
                d_data = base64Encoder.encode(strval.getBytes("utf-8"));
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                // An empty payload is still signed and sent.
                d_data = "";
            }
            String[] resparr = {
                    "p="+p_productcode,
                    "a="+p_activitycode,
                    "u="+u_userid,
                    "t="+t_currenttime,
                    "dv="+dv_uuid,
                    "d="+d_data
            };
            // Sorted order here is a, d, dv, p, t, u, because '=' sorts before 'v' in "d=" against
            // "dv=".
            Arrays.sort(resparr);

            String striparrval = "";
            for (int i = 0; i < resparr.length; i++) {
                striparrval = striparrval + resparr[i] + "&";
            }
            // strval is reused, moving from the JSON text to the signature input and then to the
            // digest.
            strval = striparrval + "key=" + Settings.key("YOUR_SIGN_KEY");
            strval = gloabFunc.md5(strval).toUpperCase();

            try {
                // Like dn in the download request, the Base64 payload is URL-encoded for the query
                // string but signed unencoded.
                String encode = URLEncoder.encode(d_data, "UTF-8");
                //2:组装url
                String param = Settings.host("http://api.bookshelf.example/interface/textbook/syncUsedData.action?");
                param += "p=" + p_productcode + "&";//productCode
                param += "a=" + p_activitycode + "&";//activityCode
                param += "u=" + Long.valueOf(u_userid) + "&";//userId
                param += "t=" + Long.valueOf(t_currenttime) + "&";//开放平台接口访问时间戳
                param += "dv=" + dv_uuid + "&";//设备号
                param += "d=" + encode + "&";//同步阅读数据json字符串数组  并且通过 Base64 编码过
                param += "s=" + strval;//签名md5(排序后的参数&key=值)
                Map<String, Object> jsonmap = HttpUtil.getMapData(getContext(), param, null);

                if(jsonmap == null){
                    MessageUtil.sendMsg(handler,"result","同步点读数据失败,数据null");
                    return;
                }
                String rescode = jsonmap.get("c").toString();

                if(rescode.equalsIgnoreCase("0")){
                    // On success the Handler writes the page again for the same book id.
                    MessageUtil.sendMsg(handler,"result","同步点读数据成功");
                }
                else{
                    if(rescode.equalsIgnoreCase("1000")) {
                        //参数异常
                        MessageUtil.sendMsg(handler,"result","同步点读数据参数异常");
                    }
                    else if(rescode.equalsIgnoreCase("1001")) {
                        //"当前学校没有开通教材点读功能"
                        MessageUtil.sendMsg(handler,"result","同步点读数据学校还没有开通教材点读功能");
                    }
                    else if(rescode.equalsIgnoreCase("1004")) {
                        //同步点读数据失败
                        MessageUtil.sendMsg(handler,"result","同步点读数据失败");
                    }
                    else if(rescode.equalsIgnoreCase("9999")) {
                        //同步点读数据未知错误
                        MessageUtil.sendMsg(handler,"result","同步点读数据未知错误");
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                MessageUtil.sendMsg(handler,"result","同步点读数据未知错误"+e.getMessage());
            }
        }
    };

    /**
     * The no-argument Handler binds to the looper of the thread that constructs the fragment, and
     * every handleMessage runs there. All the workers report through it.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Each worker posts its outcome as text under "result", and the branches compare the
            // whole text. Renaming a text in a worker without changing it here silently breaks the
            // chain. The check-failure text starts the download-request thread, and the
            // download-success text calls syncOrder.
            String tmpstr = (String) msg.getData().get("result");
            if(tmpstr.equalsIgnoreCase("本地数据库读取完成")) {
                int count = 0;
                if(mShelfDataList != null){
                    count = mShelfDataList.size();
                }
                // The count label uses the size of the list just loaded, 0 if none was loaded.
                tvdianshelfbookcount.setText("已借阅 ("+count+"本)");
                // The adapter is attached only here, after the background read, so the
                // RecyclerView is touched only from the Handler's thread.
                recyclerviewshelf.setAdapter(dianduShelfAdapter);
                dianduShelfAdapter.notifyDataSetChanged();
            } else if(tmpstr.equalsIgnoreCase("检查当前文件可用成功")) {
                //直接打开当前书
                Map<String,Object> bookTextMap = mbaseDianDuBookInfoDao.findDataByBookid(mtextbooksBeanCur.book_id);
                int readPage = -1;
                if(bookTextMap != null){
                    readPage = Integer.valueOf(bookTextMap.get("readpage").toString());
                }

                if (readPage == -1) {
                    PRViewManager.getInstance().openBook(getActivity(), mtextbooksBeanCur, false);
                } else {
                    PRViewManager.getInstance().openBook(getActivity(), mtextbooksBeanCur, false, readPage);
                }
            } else if(tmpstr.equalsIgnoreCase("检查当前文件可用失败")) {
                //去请求下载
                new Thread(applyDownloadTextbookRun).start();
            } else if(tmpstr.equalsIgnoreCase("下载当前文件请求成功")) {
                //同步订单后打开当前书
                syncOrder();
            } else if(tmpstr.equalsIgnoreCase("同步点读数据成功")) {
                //收到点读数据上传成功
                mbaseDianDuBookInfoDao.updateDianduReadPage(mstrclosebookId,mclosePage);
            } else {
                //提示当前错误
                Context context = getContext();
                // getContext returns null once the fragment is detached, so late results are
                // logged instead of toasted.
                if(context != null) {
                    Toast.makeText(context, tmpstr, Toast.LENGTH_SHORT).show();
                } else {
                    Log.i("readerpdf",tmpstr);
                }
            }
        }
    };

    /**
     * Handles both header buttons. Edit mode is tracked through the edit button's label text.
     */
    private  View.OnClickListener listener = new View.OnClickListener(){
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.tv_dianshelfbookdel:{
                    //获取当前选中项
                    List<String> checkIdLst = dianduShelfAdapter.getCheckItem();
                    if(checkIdLst != null) {
                        int nsize = checkIdLst.size();
                        if(nsize > 0) {
                            for(int i=0;i<nsize;i++) {
                                String tmpid = checkIdLst.get(i);
                                // The size is read again for each id because earlier removals
                                // shrink the list. Removing and then breaking at once keeps the
                                // index valid.
                                int maxindex = mShelfDataList.size();
                                for(int j=0;j<maxindex;j++) {
                                    Map<String,Object> datalst = mShelfDataList.get(j);
                                    String tmpdownloadid = datalst.get("bookid").toString();
                                    if(tmpid.equalsIgnoreCase(tmpdownloadid)) {
                                        mShelfDataList.remove(j);
                                        // Each matched book loses its downloaded files and its
                                        // database row as well as its shelf entry.
                                        PRDownloaderManager.getInstance().deleteBook(tmpid);
                                        mbaseDianDuBookInfoDao.removeDianduData(tmpid);
                                        break;
                                    }
                                }
                            }
                            int count = 0;
                            if(mShelfDataList != null){
                                count = mShelfDataList.size();
                            }
                            // An emptied shelf leaves edit mode on its own, the same as pressing
                            // cancel.
                            if(count == 0) {
                                tvdianshelfbookedit.setText("编辑");
                                dianduShelfAdapter.setEditMode(false);
                                tvdianshelfbookdel.setVisibility(View.GONE);
                            }
                            // The selection list is cleared and passed back to the adapter, so no
                            // removed id stays checked.
                            checkIdLst.clear();
                            dianduShelfAdapter.setCheckItem(checkIdLst);
                            tvdianshelfbookcount.setText("已借阅 ("+count+"本)");
                            dianduShelfAdapter.setShelfDataList(mShelfDataList);
                        }
                        else{
                            Toast.makeText(getContext(),"当前未选中文件",Toast.LENGTH_SHORT).show();
                        }
                    }
                    else{
                        Toast.makeText(getContext(),"当前未选中文件",Toast.LENGTH_SHORT).show();
                    }
                }
                break;
                case R.id.tv_dianshelfbookedit:{
                    // The current label decides the action. With label "编辑" and, say, 3 books, it
                    // switches to "取消编辑", turns edit mode on and shows delete. With 0 books it
                    // only toasts.
                    String tmp = tvdianshelfbookedit.getText().toString();
                    if(tmp.equalsIgnoreCase("编辑")) {
                        int count = 0;
                        if(mShelfDataList != null){
                            count = mShelfDataList.size();
                        }
                        if(count > 0) {
                            tvdianshelfbookedit.setText("取消编辑");
                            dianduShelfAdapter.setEditMode(true);
                            tvdianshelfbookdel.setVisibility(View.VISIBLE);
                        }
                        else{
                            Toast.makeText(getContext(),"当前无可编辑文件",Toast.LENGTH_SHORT).show();
                        }
                    } else if(tmp.equalsIgnoreCase("取消编辑")) {
                        // Cancelling hides delete and turns edit mode off. It does not clear the
                        // checked ids.
                        tvdianshelfbookedit.setText("编辑");
                        dianduShelfAdapter.setEditMode(false);
                        tvdianshelfbookdel.setVisibility(View.GONE);
                    }
                }
                break;
            }
        }
    };
}
