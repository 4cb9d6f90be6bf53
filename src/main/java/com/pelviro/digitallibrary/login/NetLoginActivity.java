/*
 * Runs the web single-sign-on login: a DWebView loads the URL saved under "loginurl" in the
 * "DigitalLibrary" preferences, after cache and cookies are cleared, and a LoginJs object receives
 * the page's result. The callback parses that JSON, decrypts its "userdata" field and saves the
 * avatar URL, user id with token, and user type through SysConfigDao. It then asks for the
 * read-point status and, when that status is not "0", for the product codes. Outcomes reach
 * handler as a "result" string: success starts read-page syncing and opens the main screen, and
 * anything else shows a toast and closes the screen.
 */
package com.pelviro.digitallibrary.login;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.widget.Toast;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.tencent.smtt.sdk.WebSettings;
import com.tencent.smtt.sdk.WebView;
import com.tencent.smtt.sdk.WebViewClient;
import com.pelviro.digitallibrary.R;
import com.pelviro.digitallibrary.data.dao.BookInfoDao;
import com.pelviro.digitallibrary.data.dao.SysConfigDao;
import com.pelviro.digitallibrary.main.MainFragmentActivity;
import com.pelviro.digitallibrary.utils.AESEncryptUtil;
import com.pelviro.digitallibrary.utils.HttpUtil;
import com.pelviro.digitallibrary.utils.MessageUtil;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import wendu.dsbridge.DWebView;

public class NetLoginActivity extends AppCompatActivity {
    /**
     * onDestroy destroys it and sets it to null, so later code must check for null.
     */
    private DWebView webview;
    private SharedPreferences share=null ;
    @Override
    protected void onDestroy() {
        if (webview != null) {
            // Loading empty content and clearing history before removing and destroying the view
            // unloads the login page; the parent cast needs the view to still be attached.
            webview.loadDataWithBaseURL(null, "", "text/html", "utf-8", null);
            webview.clearHistory();
            ((ViewGroup) webview.getParent()).removeView(webview);
            webview.destroy();
            webview = null;
        }
        super.onDestroy();
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_net_login);
        share =getSharedPreferences("DigitalLibrary", Activity.MODE_PRIVATE);
        // Other code writes this value under the same preferences file; LoginPage only opens that
        // file before starting this screen.
        String loginurl=share.getString("loginurl","");
        webview =(DWebView)findViewById(R.id.list_webview);
        webview.clearCache(true);
        webview.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        //先删除的所有cookie再在进行下面的操作
        CookieSyncManager.createInstance(this.getApplicationContext());
        CookieManager cookieManager=CookieManager.getInstance();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {//android 5.0 cookie处理
            cookieManager.removeSessionCookies(null);
            cookieManager.removeAllCookie();
            cookieManager.flush();
        }else {
            cookieManager.removeSessionCookie();
            cookieManager.removeAllCookie();
            CookieSyncManager.getInstance().sync();
        }
        // Page debugging is turned on only when the app is a debuggable build.
        DWebView.setWebContentsDebuggingEnabled((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);
        //WebView加载web资源
        WebSettings webset=webview.getSettings();
        //如果访问的页面中要与Javascript交互，则webview必须设置支持Javascript
        webset.setJavaScriptEnabled(true);
        webset.setCacheMode(WebSettings.LOAD_NO_CACHE);
        //监听加载的链接地址
        webview.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                webview.loadUrl(url);
                return true;
            }
        });
        //添加登录监听
        webview.addJavascriptObject(new LoginJs(new LoginJs.LoginCallback() {
            @Override
            public void onUserGet(String result) {
                //{"version":"数字图书馆 1.0","userdata":"加密的数据"}
                //userdata解密后的内容：{"Result":"0","ReturnMsg":"","user":{"userId":"1","userType":"2",
                //"username":"示例用户","mobile":"","portrait":"files/m/portrait/example.png","phone":"","email":"",
                //"token":"<token>","bookNum":"0","view":[{"view":"kashis","type":"0","url":""},{"view":"shudanl","type":"0","url":""}],"dndCek":"0","linkCek":"0"}}
                //开始解析 JSON ,并保存用户信息到客户端
                try {
                    // Two-step decode: the outer JSON gives the encrypted "userdata" string, and
                    // decrypt returns inner JSON whose "user" object Jackson builds as a
                    // LinkedHashMap, which the cast below needs.
                    ObjectMapper objectMapper =new ObjectMapper();
                    Map<String,Object> linkedHashMap = objectMapper.readValue(result, Map.class);
                    String encryptStr=(String)linkedHashMap.get("userdata");
                    String decryptStr= AESEncryptUtil.decrypt(encryptStr);
                    linkedHashMap = objectMapper.readValue(decryptStr, Map.class);
                    LinkedHashMap<String,Object> userlinkedHashMap =(LinkedHashMap<String,Object>)linkedHashMap.get("user");
                    SysConfigDao config=new SysConfigDao(getBaseContext());
                    Map<String,Object> map=config.findOne();
                    // Without a saved config row no server is known, so the login is reported as
                    // failed.
                    if(map!=null){
                        String portr=userlinkedHashMap.get("portrait").toString();//获取用户头像信息
                        String server=map.get("server").toString();//获取服务器地址
                        int usertype=Integer.valueOf(userlinkedHashMap.get("userType").toString());//获取用户类型
                        String ptlink="";
                        if(!server.startsWith("http://")&&!server.startsWith("https://")){
                            ptlink="http://"+server;
                        }else{
                            ptlink=server;
                        }
                        if(!ptlink.endsWith("/")){
                            ptlink+="/";
                        }
                        if(portr.startsWith("/")){
                            portr=portr.substring(1,portr.length());
                        }
                        ptlink+=portr;
                        config.update(ptlink);//保存用户头像地址
                        // userId and userType must parse as ints; otherwise the exception goes to
                        // the catch below, which reports failure.
                        config.update(Integer.valueOf(userlinkedHashMap.get("userId").toString()),userlinkedHashMap.get("token").toString());//保存登录token
                        config.update(usertype);//保存用户类型
                        //登客户信息完毕，执行点读状态获取
                        getDianduStatus();
                        MessageUtil.sendMsg(handler,"result","登录成功");
                    }else{
                        MessageUtil.sendMsg(handler,"result","登录失败");
                    }
                }catch (Exception e){
                    e.printStackTrace();
                    MessageUtil.sendMsg(handler,"result","登录失败");
                }
            }
        }),"");
        //加载需要显示的网页
        webview.loadUrl(loginurl);
    }

    /**
     * Unlike LoginPage, a failure also finishes this screen.
     */
    private Handler handler=new Handler(){
        @Override
        public void handleMessage(Message msg) {
            String result=(String)msg.getData().get("result");
            if(result.equals("登录成功")){
                //开启子线程处理数据
                new Thread(synchonizationReadPageRun).start();
                Intent intent = new Intent(NetLoginActivity.this, MainFragmentActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                finish();
            }else{
                Toast.makeText(getApplicationContext(),result,Toast.LENGTH_SHORT).show();
                finish();
            }
        }
    };
    //同步阅读进度，子线程 执行
    private Runnable synchonizationReadPageRun=new Runnable() {
        @Override
        public void run() {
            //子线程请求服务器获取阅读页码
            BookInfoDao dao=new BookInfoDao(getApplicationContext());
            List<Map<String,Object>> bookLists=dao.findList();
            if(bookLists!=null){
                Iterator iterator=bookLists.iterator();
                String bookIds="";
                while(iterator.hasNext())
                {
                    Map<String,Object> bookInfoMapini=(Map<String,Object>)iterator.next();
                    bookIds+=bookInfoMapini.get("bookId")+",";
                }
                Map<String,Object> params=new HashMap<>();
                params.put("bookIds",bookIds.length()>0?bookIds.substring(0,bookIds.length()-1):bookIds);
                Map<String,Object> backmap=null;
                try {
                    backmap=HttpUtil.getMapData(getApplicationContext(),"synchonizationReadPage.action",params);
                }catch (Exception e){
                    e.printStackTrace();
                }
                if(backmap!=null&&backmap.get("result").equals("0")){
                    List<Map<String,Object>> bookrLists=(List<Map<String,Object>>)backmap.get("data");
                    Iterator itor=bookLists.iterator();
                    while(itor.hasNext())
                    {
                        Map<String,Object> bookInfoMapini=(Map<String,Object>)itor.next();
                        for(Map<String,Object> bookinfo : bookrLists){
                            if(bookInfoMapini.get("bookId").toString().equals(bookinfo.get("bookId").toString())){
                                dao.updateReadPage(bookInfoMapini.get("bookId").toString(),(Integer)bookinfo.get("readPage"));
                            }
                        }
                    }
                }
            }
        }
    };

    /**
     * 获取数字图书馆数字内容点读控制台状态。
     */
    public void getDianduStatus(){
        Map<String,Object> params=new HashMap<>();
        try {
            Map<String,Object> backmap=HttpUtil.getMapData(getBaseContext(),"getDianduStatus.action",params);
            if(backmap!=null){
                String dianduerrorcode=backmap.get("c").toString();//错误码
                String dianduerrinfo = backmap.get("s").toString();//点读状态
                if(dianduerrorcode.equalsIgnoreCase("0")){//0：请求成功
                    String inf=backmap.get("m").toString();
                }else if(dianduerrorcode.equalsIgnoreCase("1002")){
                    MessageUtil.sendMsg(handler, "result", "数字图书馆未激活");
                }
                SysConfigDao dao=new SysConfigDao(getBaseContext());
                dao.updatediandustate(dianduerrinfo);
                dao.updatedianduerrorcode(dianduerrorcode);
                if(!dianduerrinfo.equalsIgnoreCase("0")) {//开始请求点读码
                    ProductCodeRun();
                }
            }
        }catch (Exception e){
            e.printStackTrace();
            MessageUtil.sendMsg(handler, "result", "DianduStatus请求异常，异常码："+e.getMessage());
        }
    }

    //获取当前的点读码以及授权码
    private void ProductCodeRun(){
        Map<String,Object> params=new HashMap<>();
        try {
            Map<String,Object> backmap=HttpUtil.getMapData(getBaseContext(),"getProductCode.action",params);
            if(backmap!=null){
                String dianduerrorcode=backmap.get("c").toString();//错误码
                if(dianduerrorcode.equalsIgnoreCase("0")){//0：请求成功
                    String code=backmap.get("p").toString();//点读码
                    String shouquancode=backmap.get("a").toString();//授权码
                    SysConfigDao dao=new SysConfigDao(getBaseContext());
                    dao.updatediancode(code,shouquancode);
                }else if(dianduerrorcode.equalsIgnoreCase("1002")){
                    MessageUtil.sendMsg(handler, "result", "数字图书馆未激活");
                }
                SysConfigDao dao=new SysConfigDao(getBaseContext());
                Map<String,Object> map=dao.findOne();
                // Adds this code to the stored one: a status code "0" followed by "1002" here
                // stores "0,1002".
                dao.updatedianduerrorcode(map.get("dianduerrorcode").toString()+","+dianduerrorcode);
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

}
