/*
 * Shows a grade-and-term catalogue of textbooks and lets the user download a tapped book, tracking
 * its progress in a local database and in the tapped row. A worker thread fetches the catalogue
 * through the SDK, flattens it into one map per term and hands it to ParentAdapter, whose tap
 * observer checks the network, the stored error codes and the local download rate before starting
 * the apply-download request. Worker results come back to the main thread as "result" strings
 * through the Handler, and a success reply there triggers syncOrder, which starts the cover
 * download and then downloadBook. Download progress arrives as EventBus events that update the
 * mapped status TextView and the stored download rate. The fields bookinfonew and
 * tvitemdownloadstatemap are shared by all of these steps, so each step acts on the book tapped
 * most recently.
 */
package com.pelviro.digitallibrary.main.digitallibrary.Library;

import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.graphics.drawable.AnimationDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.pelviro.digitallibrary.utils.MessageUtil;
import com.velvalix.frame.diandu.PRDownloaderManager;
import com.velvalix.frame.diandu.PRSDKManager;
import com.velvalix.frame.diandu.bean.BookList;
import com.velvalix.frame.diandu.bean.DeviceInfo;
import com.velvalix.frame.diandu.bean.PRDownloadInfo;
import com.velvalix.frame.diandu.callback.ReqCallBack;
import com.velvalix.frame.diandu.utils.DeviceUuidFactory;
import com.pelviro.digitallibrary.R;
import com.pelviro.digitallibrary.data.dao.BaseDianDuBookInfoDao;
import com.pelviro.digitallibrary.data.dao.SysConfigDao;
import com.pelviro.digitallibrary.data.dao.SysSettingDao;
import com.pelviro.digitallibrary.main.recyclerviewself.ParentAdapter;
import com.pelviro.digitallibrary.utils.Base64Encoder;
import com.pelviro.digitallibrary.utils.GloabFunc;
import com.pelviro.digitallibrary.utils.HttpUtil;
import com.pelviro.digitallibrary.utils.PhoneUtil;

import java.io.File;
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
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import com.velvalix.frame.diandu.config.Settings;

/**
 * Fragment that stays registered with EventBus from onCreate to onDestroy, so download events
 * reach it while it exists even when its view is gone.
 */
public class LibraryClickLearnFragment extends Fragment{

    private RecyclerView recyclerviewparent;
    private ParentAdapter madapterParent;
    /**
     * Helper created lazily in onCreateView; the cover runnable uses it on a worker thread to
     * fetch a bitmap and write it to a file.
     */
    private GloabFunc gloabFunc = null;
    /**
     * Root view inflated in onCreateView; InitAnimation looks up the loading overlay inside it, so
     * it must be called after inflation.
     */
    private View mMainReadView = null;
    /**
     * Built in onCreate from the activity's decor view token as a full-width, bottom-aligned,
     * non-focusable sub-panel window.
     */
    private WindowManager.LayoutParams mLayoutParams = null;
    /**
     * Book last tapped in the list; the apply-download thread, syncOrder's download step and the
     * cover thread all read it later, so they act on whichever book was tapped most recently.
     */
    private BookList.TextbooksBean bookinfonew=null;
    /**
     * Filled under the tapped TextView's tag and read in downloadEvent under the book id or event
     * key, so a row updates only when its tag string equals that id; entries are removed when a
     * download completes or fails.
     */
    Map<String, TextView> tvitemdownloadstatemap=null;
    /**
     * Local book table access: downloadrate, coverpath and the full row written by saveDataToDB
     * all go through it.
     */
    private BaseDianDuBookInfoDao ddbookinfo = null;
    private ImageView iv_animation;
    private RelativeLayout rly_loaddiandata;
    /**
     * Frame animation taken from the loading image's background in InitAnimation; started while
     * the catalogue loads and stopped by the Handler.
     */
    private AnimationDrawable frameAnimation;
    /**
     * Cover directory ending in "diandubooks/", computed once; cover files are named by appending
     * the md5 of the icon URL and ".png".
     */
    private String mstrcoverPathRoot = null;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // EventBus throws when the same subscriber registers twice, so the check keeps a repeated
        // onCreate from failing; the matching unregister is in onDestroy.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
        setHasOptionsMenu(true);
        // With the instance retained, fields such as the DAO, the view map and the cover path
        // survive activity recreation, which is why onCreateView only creates them when they are
        // null.
        setRetainInstance(true); // 重启的时候不重新获取数据

        mLayoutParams = new WindowManager.LayoutParams();
        mLayoutParams.format = PixelFormat.TRANSPARENT;
        mLayoutParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_SUB_PANEL;
        mLayoutParams.token = getActivity().getWindow().getDecorView().getWindowToken();
        mLayoutParams.gravity = Gravity.BOTTOM;
        // Flags are OR'd into the defaults so the panel takes no focus and touches can be split
        // between it and the window beneath.
        mLayoutParams.flags |= WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_SPLIT_TOUCH;
        mLayoutParams.softInputMode = WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE;
        mLayoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        mLayoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;


    }

    @Override
    public void onDestroy() {
        // Unregistering before super ends event delivery, so downloadEvent cannot run on a
        // destroyed fragment.
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // onCreateView runs again whenever the view is recreated while these fields persist, so
        // each helper is created just once.
        if(gloabFunc==null){
            gloabFunc = new GloabFunc(getContext());
        }
        if(ddbookinfo==null){
            ddbookinfo = new BaseDianDuBookInfoDao(getContext());
        }
        if(tvitemdownloadstatemap==null){
            tvitemdownloadstatemap = new HashMap<String, TextView>();
        }
        // Inflated with no parent, so the root element's XML layout params are not applied here;
        // the view is returned as the fragment's content.
        mMainReadView = getActivity().getLayoutInflater().inflate(R.layout.fragment_libraryclicklisten, null,false);
        recyclerviewparent= (RecyclerView) mMainReadView.findViewById(R.id.recyclerview_parent);
        //装置封面存储目录
        if(mstrcoverPathRoot==null) {
            // The path ends in a slash so the cover runnable can append a file name directly;
            // mkdirs also creates any missing parent directories.
            mstrcoverPathRoot = new SysSettingDao(getContext()).getFileDir() + "diandubooks/";
            File fdiandubooksDirname = new File(mstrcoverPathRoot);
            if (!fdiandubooksDirname.exists()) {
                fdiandubooksDirname.mkdirs();
            }
        }
        LinearLayoutManager linearlayoutManagerparent = new LinearLayoutManager(getContext());
        linearlayoutManagerparent .setOrientation(LinearLayoutManager.VERTICAL);
        recyclerviewparent.setLayoutManager(linearlayoutManagerparent);
        recyclerviewparent.setFocusableInTouchMode(false);
        RelativeLayout rly_NoNetwork = (RelativeLayout) mMainReadView.findViewById(R.id.rly_nonetwork);
        // Without a network only the no-network panel is shown, no adapter is set and no request
        // starts, so the list stays empty until the view is created again.
        if(!PhoneUtil.isNetworkAvailable(getContext())){
            rly_NoNetwork.setVisibility(View.VISIBLE);
        }else {
            rly_NoNetwork.setVisibility(View.GONE);
            // InitAnimation has to come first because it assigns rly_loaddiandata and
            // frameAnimation, which StartAnimation uses.
            InitAnimation();
            StartAnimation();

            // The catalogue request runs on its own thread, and its outcome returns through the
            // Handler as a "result" string.
            new Thread(reqBookListThread).start();
        }
        return mMainReadView;
    }
    /**
     * Looks up the overlay and image in mMainReadView and casts the image's background to
     * AnimationDrawable; the cast throws ClassCastException unless R.drawable.login is a frame
     * animation.
     */
    private void InitAnimation() {
        rly_loaddiandata = (RelativeLayout) mMainReadView.findViewById(R.id.rly_loaddiandata);
        iv_animation=(ImageView)mMainReadView.findViewById(R.id.iv_loaddiandataanimation);
        iv_animation.setBackgroundResource(R.drawable.login);
        //获取动画对象
        frameAnimation=(AnimationDrawable)iv_animation.getBackground();
    }

    /**
     * Shows the overlay and runs the frames; StopAnimation hides the overlay and stops them, and
     * both need InitAnimation to have run.
     */
    public void StartAnimation(){
        rly_loaddiandata.setVisibility(View.VISIBLE);
        frameAnimation.start();
    }

    public void StopAnimation(){
        rly_loaddiandata.setVisibility(View.GONE);
        frameAnimation.stop();
    }

    /**
     * Static, so it is shared by every instance; each successful fetch points it at the same list
     * object the adapter receives.
     */
    public static List<Map<String, Object>> termBeansListCache;

    /**
     * One map per term, holding "grade" (the grade name), "isexpand" (false at first) and "item"
     * (the TermBean), in the order the grades and terms arrive.
     */
    private  List<Map<String, Object>>  termBeansList = null;

    private Runnable reqBookListThread = new Runnable() {
        @Override
        public void run() {
            try {
                // The SDK user id comes from sdkUserId. Example: a reply with two grades of two
                // and one terms flattens to three entries: grade 1 term 1, grade 1 term 2, grade 2
                // term 1.
                PRSDKManager.getInstance().getAllBookList(sdkUserId(), new ReqCallBack() {
                    @Override
                    public void onReqSuccess(Object o) {
                        //返回成功的话,就把集合展开,获取最新数据
                        BookList users = (BookList) o;
                        // The list is replaced on every successful callback; when errmsg is not
                        // "success" it stays empty and the adapter is not rebuilt.
                        termBeansList = new ArrayList<>();
                        if(users.errmsg.equals("success")){
                            for(int i=0;i<users.booklist.size();i++){
                                BookList.GradeBean item = users.booklist.get(i);//获取每一个年级
                                for(int j=0;j<item.grade.size();j++){
                                    Map<String, Object> maptermBeansList = new HashMap<>();
                                    BookList.TermBean itemtermBean = item.grade.get(j);//获取每一年级下面的册别
                                    String strgrade = item.gradename;
                                    maptermBeansList.put("grade",strgrade);
                                    maptermBeansList.put("isexpand",false);
                                    maptermBeansList.put("item",itemtermBean);
                                    termBeansList.add(termBeansList.size(),maptermBeansList);
                                }
                            }
                            termBeansListCache = new ArrayList<>();
                            termBeansListCache = termBeansList;
                            //直接加载页面即可
                            madapterParent = new ParentAdapter(getContext(), termBeansList,getItemchildH());
                            // The observer is called with the tapped book and the TextView that
                            // shows its download state.
                            madapterParent.registerObserver(new ParentAdapter.ParentObserver() {
                                @Override
                                public void notifyItem(BookList.TextbooksBean tb,TextView textview) {
                                    if(!PhoneUtil.isNetworkAvailable(getContext())){
                                        Toast.makeText(getContext(),"无可用网络,无法下载文件",Toast.LENGTH_SHORT).show();
                                    }else {
                                        // The stored "dianduerrorcode" value is split on commas,
                                        // and the first entry other than "0" is shown and blocks
                                        // the download. Example: "0,0" lets the tap through; "0,3"
                                        // shows 3 and stops.
                                        SysConfigDao savednetworkerrorcode= new SysConfigDao(getContext());
                                        Map<String ,Object> statuserrorcode = savednetworkerrorcode.findOne();
                                        String netwrokerrorcode = statuserrorcode.get("dianduerrorcode").toString();
                                        String[] arrayerrorcode = netwrokerrorcode.split(",");
                                        boolean benablededuyunavailable=true;
                                        for(int intindex=0;intindex < arrayerrorcode.length;intindex++){
                                            String strErrorcode = arrayerrorcode[intindex];
                                            if(!strErrorcode.equalsIgnoreCase("0")){
                                                Toast.makeText(getContext(),"当前错误编码"+strErrorcode, Toast.LENGTH_SHORT).show();
                                                benablededuyunavailable=false;
                                                break;
                                            }
                                        }
                                        if(benablededuyunavailable) {
                                            // Assigned only after the checks pass and before the
                                            // apply-download thread starts, since that thread and
                                            // the later steps read this field.
                                            bookinfonew = tb;
                                            //根据本地记录的下载进度判断是否已下载
                                            boolean bprdownloadyes = false;
                                            String strMsg="文件已经下载,请到书架阅读";
                                            // No local row, or a downloadrate below 100, leads to
                                            // a download; 100 or more marks the row downloaded.
                                            // Example: a stored rate of 40 leaves bprdownloadyes
                                            // false and takes the download branch.
                                            Map<String, Object> bookinfolocaldbdownloadrate = ddbookinfo.findDataByBookid(tb.book_id);
                                            if (bookinfolocaldbdownloadrate != null) {
                                                int intDownloadrate = 0;
                                                String strDownloadrate = bookinfolocaldbdownloadrate.get("downloadrate").toString();
                                                intDownloadrate = Integer.valueOf(strDownloadrate);
                                                if (intDownloadrate >= 100) {
                                                    bprdownloadyes = true;
                                                } else {
                                                    bprdownloadyes=false;
                                                    strMsg="文件已经下载不完整,继续下载";
                                                }
                                            }
                                            if (bprdownloadyes) {
                                                textview.setText("已下载");
                                                Toast.makeText(getContext(), strMsg, Toast.LENGTH_SHORT).show();
                                            } else {
                                                //只有下载的时候，才会记录控件,用于显示下载状态
                                                Object textviewtag = textview.getTag();
                                                // A view with a tag is recorded under that tag
                                                // unless the same view object is already there. If a
                                                // different view object is stored under the tag, the
                                                // map is pointed at the new view and the tap returns
                                                // without requesting a download. Untagged views are
                                                // not tracked.
                                                if(textviewtag!=null){
                                                    //根据控件内容获取控件
                                                    String strtextviewtag = textviewtag.toString();
                                                    //判断map集合中是否有key则获取否则返回
                                                    TextView textviewmap = null;
                                                    textviewmap = tvitemdownloadstatemap.get(strtextviewtag);
                                                    //为空则把此次传入的控件放进去
                                                    if(textviewmap==null)
                                                    {
                                                        tvitemdownloadstatemap.put(strtextviewtag,textview);
                                                    }else{
                                                        //如果原有的控件对象与传递过来的控件对象相等则代表同一控件
                                                        if(textviewmap!=textview){
                                                            //那么就把此处的控件对象更新
                                                            tvitemdownloadstatemap.put(strtextviewtag,textview);
                                                            return;
                                                        }
                                                    }
                                                }
                                                // HttpUtil.getMapData returns the response map
                                                // directly, so the request runs on its own thread
                                                // rather than on the main thread.
                                                new Thread(applyDownloadTextbookRun).start();//申请下载教材
                                            }
                                        }
                                    }
                                }
                            });
                            recyclerviewparent.setAdapter(madapterParent);
                            madapterParent.notifyDataSetChanged();
                            // The Handler matches this exact string to hide the loading overlay.
                            MessageUtil.sendMsg(handler, "result", "send all booklist success");//典度所有教材书架获取成功
                        }else{
                            // Error strings begin with "send all booklist errcode:", which the
                            // Handler matches with contains to stop the animation, so these texts
                            // are never shown as a toast.
                            MessageUtil.sendMsg(handler, "result", "send all booklist errcode:"+users.errmsg);//典度所有教材书架获取失败
                        }

                    }

                    @Override
                    public void onReqFailed(int i, String s) {
                        MessageUtil.sendMsg(handler, "result", "send all booklist errcode:"+i+"errMsg:"+s);//典度所有教材书架获取失败
                    }
                });
            } catch (Exception e) {
                MessageUtil.sendMsg(handler, "result", "send all booklist errcode:"+e.getMessage());//典度所有教材书架获取失败
                e.printStackTrace();
            }
        }
    };



    /**
     * 向服务器申请下载教材，申请成功后同步订单
     */
    private Runnable applyDownloadTextbookRun = new Runnable() {
        // Reads the saved config on a worker thread: productcode and activitycode are stored
        // encrypted and decrypted here, while userId is used as stored.
        @Override
        public void run() {

            SysConfigDao init = new SysConfigDao(getContext());
            Map map1 = init.findOne();
            String productcode = map1.get("productcode").toString();
            productcode = init.decrypt(productcode);
            String activitycode = map1.get("activitycode").toString();
            activitycode = init.decrypt(activitycode);
            String userId = map1.get("userId").toString();

            String strbookid = bookinfonew.book_id;
            // Current time in milliseconds as a decimal string; the same value goes into the
            // signature and the URL.
            String t = String.valueOf(System.currentTimeMillis());
            DeviceUuidFactory deviceUuidFactory = new DeviceUuidFactory(getContext());
            String dv = deviceUuidFactory.getDeviceUuid().toString();

            String dn = Build.MODEL;
            Base64Encoder base64Encoder = new Base64Encoder();
            try {
                // The device model is Base64-encoded from its UTF-8 bytes; this encoded form is
                // what is signed.
                dn = base64Encoder.encode(dn.getBytes("utf-8"));
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }

            // Each entry is a whole "name=value" string, so sorting orders them by name: a, b, dn,
            // dv, p, t, u.
            String[] postData = {
                    "p=" + productcode,
                    "a=" + activitycode,
                    "u=" + userId,
                    "b=" + strbookid,
                    "t=" + t,
                    "dv=" + dv,
                    "dn=" + dn};

            //参数排序后拼接签名串
            Arrays.sort(postData);
            // Every entry gets a trailing "&" so the key can follow the last one. Example:
            // "a=A&b=B&dn=N&dv=V&p=P&t=T&u=U&key=K".
            String zimstr = "";
            for (int i = 0; i < postData.length; i++) {
                zimstr += postData[i] + "&";
            }

            zimstr += "key=" + Settings.key("YOUR_SIGN_KEY");
            // The md5 of the joined string is uppercased and sent as the s parameter.
            String s = GloabFunc.md5(zimstr);
            String sign = s.toUpperCase();

            try {
                // Base64 output can contain '+', '/' and '=', so it is URL-encoded for the query;
                // the signature was computed on the unencoded form.
                dn = URLEncoder.encode(dn, "UTF-8");
                String strurl = Settings.host("http://www.textbook-service.example/interface/textbook/applyDownloadTextbook.action?p=") + productcode + "&";
                strurl += "a=" + activitycode + "&";
                // Long.valueOf throws NumberFormatException for a non-numeric userId; the catch
                // below reports it as an unknown error.
                strurl += "u=" + Long.valueOf(userId) + "&";
                strurl += "b=" + strbookid + "&";
                strurl += "t=" + Long.valueOf(t) + "&";
                strurl += "dv=" + dv + "&";
                strurl += "dn=" + dn + "&";
                strurl += "s=" + sign;
                Map<String, Object> map = HttpUtil.getMapData(getContext(), strurl, null);
                if(map!=null){
                    // Only code "0" leads on to syncOrder through the Handler; a code not listed
                    // below sends no message, so the user sees nothing.
                    String resultcode = map.get("c").toString();
                    if (resultcode.equalsIgnoreCase("0"))
                    {
                        MessageUtil.sendMsg(handler, "result", "下载当前文件请求成功");//进入下载界面
                    }
                    else if (resultcode.equalsIgnoreCase("1000")) {
                        MessageUtil.sendMsg(handler, "result", "下载当前文件请求参数异常");//1000:参数异常

                    } else if (resultcode.equalsIgnoreCase("1001")) {
                        MessageUtil.sendMsg(handler, "result", "下载当前文件请求学校还没有开通教材点读功能");//1001:学校未开通教材点读功能

                    } else if (resultcode.equalsIgnoreCase("1003")) {
                        MessageUtil.sendMsg(handler, "result", "下载当前文件请求授权已达到人数限制");//1003:授权已达到人数限制

                    } else if (resultcode.equalsIgnoreCase("1004")) {
                        MessageUtil.sendMsg(handler, "result", "下载当前文件请求失败");//1004:请求失败

                    } else if (resultcode.equalsIgnoreCase("9999")) {
                        MessageUtil.sendMsg(handler, "result", "下载当前文件请求未知错误");//9999:未知错误

                    }
                }else {
                    MessageUtil.sendMsg(handler, "result", "下载当前文件请求失败,数据null");//申请下载教材数据为null
                }
            } catch (Exception e) {
                e.printStackTrace();
                MessageUtil.sendMsg(handler, "result", "下载当前文件请求未知错误"+e.getMessage());
            }
        }
    };
    /**
     * Created with no Looper argument, so it uses the Looper of the thread that constructs the
     * fragment; worker threads post "result" strings to it.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(final Message msg) {
            Bundle resultadapterdata = msg.getData();
            // Reads the "result" key set by MessageUtil.sendMsg. Catalogue success and catalogue
            // errors stop the animation, an apply-download success calls syncOrder, and every
            // other string is shown as a toast.
            String  sComment = (String) resultadapterdata.get("result");
            if(sComment.equalsIgnoreCase("send all booklist success")){
                StopAnimation();

            }else if(sComment.contains("send all booklist errcode:")){
                StopAnimation();
            }
            else if(sComment.equalsIgnoreCase("下载当前文件请求成功")){
                //申请下载成功下一步就是同步订单
                syncOrder();
            }else{
                Toast.makeText(getContext(), sComment, Toast.LENGTH_SHORT).show();
            }
        }
    };
    /**
     * 点读SDK的用户：产品编码、活动编码和用户ID拼接后的md5（小写），同步订单和取教材列表都用它
     */
    private String sdkUserId(){
        // Example: decrypted product P, decrypted activity A and user id 12 give the lowercase md5
        // of "PA12".
        SysConfigDao init = new SysConfigDao(getContext());
        Map mapdevice = init.findOne();
        String strproductcode = mapdevice.get("productcode").toString();
        String stractivitycode = mapdevice.get("activitycode").toString();
        String struserId = mapdevice.get("userId").toString();
        String strtempproductcode = init.decrypt(strproductcode);
        String strtempactivitycode = init.decrypt(stractivitycode);
        String struseridCode = strtempproductcode+strtempactivitycode+struserId;
        String md5stru = GloabFunc.md5(struseridCode);
        return md5stru.toLowerCase();
    }

    /**
     * 同步我们订单
     */
    public void syncOrder(){
        Map<String,Object> data = new HashMap<>();
        String sign = sdkUserId();
        // The reply is the raw JSON body; errmsg "success" starts the cover thread and then
        // downloads bookinfonew.
        PRSDKManager.getInstance().syncOrder(sign, new ReqCallBack() {
            @Override
            public void onReqSuccess(Object o) {
                String body = (String) o;

                if (body == null) {
                    Toast.makeText(getContext(), "同步订单返回数据错误，无法下载文件", Toast.LENGTH_SHORT).show();
                } else {
                    try {
                        JSONObject obj = new JSONObject(body);
                        // getString throws JSONException when a key is missing; the catch only
                        // prints it, so the user gets no toast in that case.
                        String errcode = obj.getString("errcode");
                        String errmsg = obj.getString("errmsg");
                        if(errmsg.equalsIgnoreCase("success")){
                            // getJSONArray throws when "books" or "devlist" is missing, so a
                            // success reply without them starts neither download.
                            JSONArray books = obj.getJSONArray("books");
                            JSONArray devlist = obj.getJSONArray("devlist");
                            List<DeviceInfo> dvlist = PRSDKManager.getInstance().getDevices();

                            //下载封面并下载教材
                            new Thread(getDianduBookCover).start();
                            downloadBook(bookinfonew);
                        }else{
                            Toast.makeText(getContext(), "同步订单失败，无法下载文件", Toast.LENGTH_SHORT).show();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                }

            }
            @Override
            public void onReqFailed(int i, String s) {
                //同步失败，放弃下载当前文件
                Toast.makeText(getContext(), "同步订单接口返回的错误码" + i + "错误信息" + s + "无法下载文件", Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Copies every field of the bean into a new row, storing booleans as 1 or 0. The row starts
     * with downloadrate 0, readpage -1 and an empty coverpath that the cover thread later fills.
     * downloadEvent calls it only when no row exists for the book.
     */
    private void saveDataToDB(BookList.TextbooksBean mTextbookBean){
        ContentValues contentValues = new ContentValues();

        contentValues.put("bookid", mTextbookBean.book_id);
        contentValues.put("bookname", mTextbookBean.book_name);
        contentValues.put("bookurl", mTextbookBean.book_url);
        contentValues.put("catalogurl", mTextbookBean.catalog_url);
        contentValues.put("downloadstate", mTextbookBean.download_state);
        contentValues.put("downloadurl", mTextbookBean.download_url);

        contentValues.put("evaluationsupport", mTextbookBean.evaluation_support ? 1 : 0);//评测支持
        contentValues.put("expages", mTextbookBean.ex_pages);
        contentValues.put("grade", mTextbookBean.grade);//年级
        contentValues.put("hasTest", mTextbookBean.hasTest ? 1 : 0);//课后有测试题
        contentValues.put("heardnum", mTextbookBean.heard_num);
        contentValues.put("heardtime", mTextbookBean.heard_time);

        contentValues.put("iconurl", mTextbookBean.icon_url);
        contentValues.put("isheader", mTextbookBean.isHeader ? 1 : 0);
        contentValues.put("ispractise", mTextbookBean.is_practise ? 1 : 0);//练习
        contentValues.put("modifytime", mTextbookBean.modify_time);//修改时间
        contentValues.put("powertime", mTextbookBean.powertime);

        contentValues.put("previewurl", mTextbookBean.preview_url);
        contentValues.put("size", mTextbookBean.size);

        contentValues.put("substate", mTextbookBean.subState);

        contentValues.put("subjectid", mTextbookBean.subject_id);
        contentValues.put("term", mTextbookBean.term);
        contentValues.put("testflag", mTextbookBean.test_flag ? 1 : 0);
        contentValues.put("titleoffset", mTextbookBean.titleOffset);
        contentValues.put("titleprefix", mTextbookBean.titlePrefix);

        contentValues.put("totalwords", mTextbookBean.total_words);//总字数
        contentValues.put("trackcount", mTextbookBean.track_count);
        contentValues.put("type", mTextbookBean.type);
        contentValues.put("version", mTextbookBean.version);
        contentValues.put("downloadrate",0);//下载进度
        contentValues.put("readpage",-1);//阅读页
        contentValues.put("coverpath","");
        ddbookinfo.add(contentValues);
    }
    /**
     * 在设备列表中查找与本机设备UUID相同的设备
     */
    private void devIdDone(){
        // Compares this device's UUID with each SDK device id, ignoring case, and stops at the
        // first match.
        String dev_iddone = null;
        DeviceUuidFactory deviceUuidFactory = new DeviceUuidFactory(getContext());
        dev_iddone = deviceUuidFactory.getDeviceUuid().toString();
        List<DeviceInfo> dvlist = PRSDKManager.getInstance().getDevices();
        int dvlistsize = dvlist.size();
        for ( int index = 0;index<dvlistsize;index++ ){
            DeviceInfo dv_info = dvlist.get(index);
            if(dev_iddone.equalsIgnoreCase(dv_info.getDev_id())){
                break;
            }
        }
    }

    public boolean isDownload(BookList.TextbooksBean bookitem){
        // Delegates to the download manager's own record, which is separate from the downloadrate
        // the tap handler reads from the local table.
        return PRDownloaderManager.getInstance().isDownloaded(bookitem);
    }

    /**
     * 是否开通点读权限
     */
    private boolean hasBuy(String bookid) {
        return PRSDKManager.getInstance().hasBuy(bookid);
    }
    public void downloadBook(BookList.TextbooksBean tb) {
        // State 1 resumes and state 2 only shows a toast; any other value starts a new download of
        // the whole bean.
        final int state = PRDownloaderManager.getInstance().getDownloadBookState(tb.book_id);
        if (state == 1) {//已暂停,继续下载
            PRDownloaderManager.getInstance().continueDownloadOfBookID(tb.book_id);
        } else if (state == 2) {//正在下载
            Toast.makeText(getContext(), "当前文件正在下载...", Toast.LENGTH_SHORT).show();
        } else {
            PRDownloaderManager.getInstance().download(tb);
        }
    }
    /**
     * 下载事件监听,更新对应条目的下载状态
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void downloadEvent(PRDownloadInfo downloadInfo) {
        // Runs on the main thread. The key is the item's book_id when the event carries an item,
        // otherwise the event's key, and an empty key ends the call. Example: state 2 with key B1
        // and progress 40 stores rate 40 and shows 40% in the mapped row. States other than 1, 2
        // and 4 to 7 are ignored.
        if (downloadInfo == null) {
            return;
        }
        String key = "";
        String msg = downloadInfo.getMsg();
        BookList.TextbooksBean item = downloadInfo.getItem();
        TextView itemtextview =null;
        if(item!=null){
            key = item.book_id;
            itemtextview = tvitemdownloadstatemap.get(key);
        }else{
            key = downloadInfo.key;
            itemtextview = tvitemdownloadstatemap.get(key);
        }
        if(key.length()== 0){
            return;
        }

        switch (downloadInfo.state) {

            case 1://暂停
                if(itemtextview!=null){
                    itemtextview.setText("暂停下载");
                }
                break;
            case 2://进行中
                // Progress is stored even when no view is mapped; the tap handler later compares
                // this stored value with 100.
                ddbookinfo.updateDownloadRate(key, downloadInfo.progress);
                if(itemtextview!=null){
                    itemtextview.setText("下载进度:"+downloadInfo.progress+"%");
                }
                break;
            case 4://下载完成
                if(itemtextview!=null)
                    itemtextview.setText("已下载");
                // Removing the entry ends tracking for this book; a later tap on its row records a
                // view again.
                tvitemdownloadstatemap.remove(key);
                break;
            case 5:
            case 7://下载失败
                if(itemtextview!=null){
                    itemtextview.setText("下载失败，请重新下载");
                }
                tvitemdownloadstatemap.remove(key);
                //下载失败后删除本地点读书记录
                ddbookinfo.removeDianduData(key);
                break;
            case 6://开始下载
                // The start event is the one place a row is created, so a book gets a table entry
                // only once its download begins.
                if (ddbookinfo.findDataByBookid(key) == null) {//本地没有记录则存入数据库
                    if(item!=null){
                        saveDataToDB(item);
                    }
                }
                if(itemtextview!=null){
                    itemtextview.setText("开始下载");
                }
                break;
        }
    }
    /**
     * 获取教材书架所需Item的高度
     */
    private int getItemchildH() {
        // The row layout is inflated without a parent and measured with 0 specs, which encode
        // UNSPECIFIED mode, so the result is the row's natural height.
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.recyviewchilditem, null);
        view.measure(0, 0);
        return view.getMeasuredHeight();
    }




    //下载典度产品封面
    private Runnable getDianduBookCover =  new Runnable() {
        @Override
        public void run() {
            //把封面下载到本地
            Bitmap bitmap =gloabFunc.getHttpBitmap(bookinfonew.icon_url,120,175);
            if(bitmap!=null){
                String strtemppath = mstrcoverPathRoot + GloabFunc.md5(bookinfonew.icon_url)+".png";
                gloabFunc.bmptopath(strtemppath,bitmap);
                ddbookinfo.updateDianduCoverPath(bookinfonew.book_id,strtemppath);
            }
        }
    };
}
