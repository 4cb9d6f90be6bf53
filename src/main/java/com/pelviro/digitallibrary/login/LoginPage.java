/*
 * Shows the login screen where the user types or scans a server address, saves it through
 * SysConfigDao and starts the login on a background thread. onCreate reads the stored system color
 * to pick between two drawable sets, fills the server field from the saved config and asks for
 * phone-state permission. The worker thread calls LoginUtil.login and then getLoginMethod, and
 * opens NetLoginActivity for method 2 or LoginInputPage for any other result. Worker threads
 * report back through handler as a "result" string in the message bundle, and the success string
 * starts read-page syncing and opens the main screen. The QR scan needs camera permission, and
 * onActivityResult reads its text either as JSON or as a URL.
 */
package com.pelviro.digitallibrary.login;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.galtevik.main.QrCodeCapture;
import com.pelviro.digitallibrary.R;
import com.pelviro.digitallibrary.data.dao.BookInfoDao;
import com.pelviro.digitallibrary.data.dao.SysConfigDao;
import com.pelviro.digitallibrary.data.dao.SysSettingDao;
import com.pelviro.digitallibrary.main.MainFragmentActivity;
import com.pelviro.digitallibrary.utils.HttpUtil;
import com.pelviro.digitallibrary.utils.LoginUtil;
import com.pelviro.digitallibrary.utils.MessageUtil;
import com.pelviro.digitallibrary.utils.PhoneUtil;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 登录界面
 */
public class LoginPage extends Activity {

    /**
     * Created in onCreate and used by the login click to insert or update the saved server row;
     * InitLayout builds its own local instance for reading.
     */
    private SysConfigDao config=null;
    /**
     * Created once in onCreate, before any click can start the worker thread that calls login and
     * getLoginMethod on it.
     */
    private LoginUtil loginUtil=null;

    private ImageView ivloginanimation=null;//登录显示的动画图片
    private RelativeLayout rlyloginanimation=null;//登录动画的重叠屏幕区
    private AnimationDrawable frameAnimation=null;//加载动画帧

    private EditText editserver=null;//服务器信息
    private EditText editusername=null;//用户名输入
    private EditText edituserpwd=null;//密码输入

    /**
     * True only when the stored system color matches the ink value; InitLayout reads it, so
     * onCreate must set it first.
     */
    private boolean inkscreen=false;

    /**
     * Opened on the "DigitalLibrary" preferences file in the web-login path, the same file
     * NetLoginActivity reads its login URL from.
     */
    private SharedPreferences share=null ;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        config=new SysConfigDao(this);
        if(loginUtil==null){
            loginUtil=new LoginUtil(getApplicationContext());
        }
        // The comparison ignores case, so "#F8F8FF" also selects the ink drawable set.
        String sColor=new SysSettingDao(getApplicationContext()).getSysColor();
        //设置颜色
        if(sColor.equalsIgnoreCase("#f8f8ff")){
            inkscreen=true;
        }else{
            inkscreen=false;
        }
        // Order matters: inkscreen must be set before InitLayout chooses drawables, and
        // InitAnimation must run before handler can call StopAnimation.
        InitLayout();//初始化界面参数
        InitAnimation();//初始化加载动画

        // Asked at startup for READ_PHONE_STATE; if it is already granted nothing else happens,
        // because initPermission only acts on CAMERA.
        initPermission(Manifest.permission.READ_PHONE_STATE);
    }

    /**
     * Binds the views, gives back, scan and login the one shared listener, fills in the saved
     * server and applies the ink or normal look chosen by inkscreen.
     */
    private void InitLayout(){

        RelativeLayout rly_loginmain=(RelativeLayout)findViewById(R.id.rly_loginmain);

        ImageView iv_loginback=(ImageView)findViewById(R.id.iv_loginback);
        iv_loginback.setOnClickListener(listener);

        ImageView iv_scanlogin=(ImageView)findViewById(R.id.iv_scanlogin);
        iv_scanlogin.setOnClickListener(listener);

        ImageView iv_logo=(ImageView)findViewById(R.id.iv_logo);//logo

        //登录名称
        TextView tv_logname=(TextView)findViewById(R.id.tv_logname);
        tv_logname.setTextSize(TypedValue.COMPLEX_UNIT_DIP,20);
        tv_logname.setText(this.getResources().getString(R.string.app_name));

        //输入框
        editserver=(EditText)findViewById(R.id.edit_server);
        // The null checks cover a missing row, a missing "server" key and an empty value; in each
        // of those cases the field keeps its layout default.
        SysConfigDao config=new SysConfigDao(this);
        Map<String,Object> map=config.findOne();
        if(map!=null){
            Object objserver=map.get("server");
            if(objserver!=null){
                String server=objserver.toString();
                if(server!=null&&!server.equalsIgnoreCase("")){
                    editserver.setText(server);
                }
            }
        }
        editusername=(EditText)findViewById(R.id.edit_username);
        edituserpwd=(EditText)findViewById(R.id.edit_userpwd);

        //登录按钮
        Button btn_login=(Button)findViewById(R.id.btn_login);
        btn_login.setOnClickListener(listener);

        // One Drawable instance becomes the background of all three input fields.
        Drawable leftimg;//图片
        if(inkscreen){//背景图
            rly_loginmain.setBackgroundResource(R.drawable.logbkink);
            //设置登录按钮
            btn_login.setBackgroundResource(R.drawable.logloginink);
            //重新加载返回图标
            iv_loginback.setImageResource(R.drawable.backink);
            //重新加载扫描
            iv_scanlogin.setImageResource(R.drawable.scanink);
            //重新加载logo图标
            iv_logo.setImageResource(R.drawable.loglogoink);
            //重新设置标题颜色
            tv_logname.setTextColor(0xFF333333);
            leftimg=getResources().getDrawable(R.drawable.logeditstyleink);
            editserver.setBackground(leftimg);
            editusername.setBackground(leftimg);
            edituserpwd.setBackground(leftimg);
        }else{
            rly_loginmain.setBackgroundResource(R.drawable.logbk);
            btn_login.setBackgroundResource(R.drawable.loglogin);
            iv_loginback.setImageResource(R.drawable.back);
            iv_scanlogin.setImageResource(R.drawable.scan);
            iv_logo.setImageResource(R.drawable.loglogo);
            tv_logname.setTextColor(0xFFFFFFFF);
            leftimg=getResources().getDrawable(R.drawable.logeditstyle);
            editserver.setBackground(leftimg);
            editusername.setBackground(leftimg);
            edituserpwd.setBackground(leftimg);
        }
    }

    private void InitAnimation(){
        rlyloginanimation=(RelativeLayout)findViewById(R.id.rly_loginanimation);
        ivloginanimation=(ImageView)findViewById(R.id.iv_loginanimation);
        //这里使用的方式是加载帧动画 这里R.drawable.login代表的是一个帧动画的资源文件
        ivloginanimation.setBackgroundResource(R.drawable.login);
        // The cast needs R.drawable.login to be a frame-animation resource; any other drawable
        // type would throw ClassCastException here.
        frameAnimation=(AnimationDrawable)ivloginanimation.getBackground();
    }

    private View.OnClickListener listener=new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Dispatches on view id, so only the three views given this listener in InitLayout
            // reach a case.
            switch (view.getId()){
                case R.id.iv_loginback:
                    finish();
                    break;
                case R.id.iv_scanlogin:
                    // If camera permission is already granted the scanner opens at once; otherwise
                    // it opens from onRequestPermissionsResult once the grant arrives.
                    initPermission(Manifest.permission.CAMERA);
                    break;
                case R.id.btn_login://登录
                    String server=editserver.getText().toString();//服务器地址
                    // Only an empty string is rejected; spaces alone pass this check.
                    if(server.equalsIgnoreCase("")){
                        Toast.makeText(getApplication(),"服务器名不能为空",Toast.LENGTH_SHORT).show();
                    }else{
                        if(!server.startsWith("http")){
                            server="http://"+server;
                        }
                        if(PhoneUtil.isNetworkAvailable(getApplicationContext())){
                            //保存服务器地址
                            if(config.count()==0){
                                config.add(server,"test","");
                            }else{
                                config.update(server,"test","");
                            }
                            //关闭软件盘
                            View localView = getWindow().peekDecorView();
                            // peekDecorView returns null while the window has no decor view yet,
                            // and then there is no window token to hide the keyboard from.
                            if(null != localView){
                                InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
                                imm.hideSoftInputFromWindow(localView.getWindowToken(), 0);
                            }
                            //开始登录
                            new Thread(UserLogin).start();
                        }else{
                            Toast.makeText(getApplicationContext(),"请检查网络是否连接正常",Toast.LENGTH_SHORT).show();
                        }
                    }
                    break;
            }
        }
    };

    private Runnable UserLogin=new Runnable() {
        @Override
        public void run() {
            UserLoginDone();
        }
    };

    /**
     * 登录操作执行
     */
    public void UserLoginDone(){
        try {
            int result=loginUtil.login();
            if(result!=-1){
                getLoginMethodDone();//请求获取到登录方式后，对登录方式进行处理
            }else{
                MessageUtil.sendMsg(handler,"result","服务器地址错误");
            }
        }catch (Exception ex){
            ex.printStackTrace();
        }
    }
    /**
     * Code 2 posts a notice, which handler shows as a toast, and opens NetLoginActivity; every
     * other code, and any exception, falls back to LoginInputPage.
     */
    public void getLoginMethodDone(){
        try {
            int result=loginUtil.getLoginMethod();
            if(result==2){//统一认证账号登录
                share = getSharedPreferences("DigitalLibrary", Activity.MODE_PRIVATE);
                MessageUtil.sendMsg(handler,"result","登录方式为网页统一认证登录");
                Intent intent = new Intent(LoginPage.this,NetLoginActivity.class);
                startActivity(intent);
            }else{
                Intent intent = new Intent(LoginPage.this,LoginInputPage.class);
                startActivity(intent);
            }

        }catch (Exception ex){
            ex.printStackTrace();
            Intent intent = new Intent(LoginPage.this,LoginInputPage.class);
            startActivity(intent);
        }
    }
    /**
     * Must run on the UI thread after InitAnimation; it shows the overlay and starts the frames.
     */
    public void  StartAnimation(){
        //加载动画前，让重叠加载动画区层显示到最前面
        rlyloginanimation.setVisibility(View.VISIBLE);;
        frameAnimation.start();
    }

    /**
     * handler calls this for every message, so any result, success or error, removes the overlay.
     */
    public void  StopAnimation(){
        //加载动画完，让重叠加载动画区层显示隐藏
        rlyloginanimation.setVisibility(View.GONE);;
        frameAnimation.stop();
    }

    /**
     * Built during construction on the main thread, so it is bound to the main looper and runs
     * messages posted from worker threads there. Only the exact success string counts; any other
     * text is shown as a toast.
     */
    private Handler handler=new Handler(){
        @Override
        public void handleMessage(Message msg) {
            //登录过程结束，去除登录动画
            StopAnimation();
            String result=(String)msg.getData().get("result");
            if(result.equals("登录成功")){
                //开启子线程处理数据
                new Thread(synchonizationReadPageRun).start();
                Intent intent = new Intent(LoginPage.this,MainFragmentActivity.class);
                // CLEAR_TOP removes activities above an existing MainFragmentActivity, and
                // finishing this page keeps back from returning to login.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                finish();
            }else{
                Toast.makeText(getApplicationContext(),result,Toast.LENGTH_SHORT).show();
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
                // The trailing comma is cut off: ids 3 and 7 build "3,7," and send "3,7"; no books
                // sends the empty list unchanged.
                params.put("bookIds",bookIds.length()>0?bookIds.substring(0,bookIds.length()-1):bookIds);
                Map<String,Object> backmap=null;
                try {
                    backmap=HttpUtil.getMapData(getApplicationContext(),"synchonizationReadPage.action",params);
                }catch (Exception e){
                    e.printStackTrace();
                }
                // A request that threw leaves backmap null and skips the update; otherwise
                // "result" must equal the string "0".
                if(backmap!=null&&backmap.get("result").equals("0")){
                    List<Map<String,Object>> bookrLists=(List<Map<String,Object>>)backmap.get("data");
                    Iterator itor=bookLists.iterator();
                    while(itor.hasNext())
                    {
                        Map<String,Object> bookInfoMapini=(Map<String,Object>)itor.next();
                        for(Map<String,Object> bookinfo : bookrLists){
                            // Both ids are compared as strings, so a numeric 5 and the text "5"
                            // match; every local book is checked against every returned one.
                            if(bookInfoMapini.get("bookId").toString().equals(bookinfo.get("bookId").toString())){
                                // The cast needs readPage to arrive as an Integer in the parsed
                                // response.
                                dao.updateReadPage(bookInfoMapini.get("bookId").toString(),(Integer)bookinfo.get("readPage"));
                            }
                        }
                    }
                }
            }
        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled scan returns no data and changes nothing; requestCode is not checked, so any
        // returned Intent is read as a scan result.
        if (data == null){
            return;
        }

        //返回的文本内容
        String contentString = data.getExtras().getString("result");
        if(contentString==null||contentString.length()<=0){
            Toast.makeText(getApplicationContext(),"扫描获取个人信息失败",Toast.LENGTH_SHORT).show();
        }else{
            // Text naming both keys is read as JSON, e.g. {"server":"host:8080","user":"u1"} fills
            // both fields; a parse error keeps both strings empty, so both failure toasts appear,
            // and if only "user" is missing the server is still filled.
            if(contentString.contains("server")&&contentString.contains("user")){//扫描内容含服务器地址和用户名
                String server="";
                String user="";
                try {
                    JSONObject jsonobj=new JSONObject(contentString);
                    server=jsonobj.getString("server");//获取扫到的服务器地址
                    user=jsonobj.getString("user");//获取登录的用户名
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                if(server==null||server.length()<=0){
                    Toast.makeText(getApplicationContext(),"服务器地址获取失败",Toast.LENGTH_SHORT).show();
                }else{
                    editserver.setText(server);
                }
                if(user==null||user.length()<=0){
                    Toast.makeText(getApplicationContext(),"用户名获取失败",Toast.LENGTH_SHORT).show();
                }else{
                    editusername.setText(user);
                }
            }else{//扫描内容为链接地址
                String server="";
                try {
                    URL urlinfo=new URL(contentString);
                    server=urlinfo.getAuthority();//获取扫到的服务器地址
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                }
                if(server==null||server.length()<=0){
                    Toast.makeText(getApplicationContext(),"服务器地址获取失败",Toast.LENGTH_SHORT).show();
                }else{
                    editserver.setText(server);
                }
            }
        }
    }

    /**
     * @param permission 需要申请的权限
     */
    private void initPermission(String permission) {
        if (ContextCompat.checkSelfPermission(getApplicationContext(), permission) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                ActivityCompat.requestPermissions(this, new String[]{permission}, 1);
            } else {
                ActivityCompat.requestPermissions(this, new String[]{permission}, 1);
            }
        } else {
            if(permission.equalsIgnoreCase(Manifest.permission.CAMERA)){//已经获取拍照权限，则打开拍照
                Intent intent=new Intent();
                intent.setClass(LoginPage.this, QrCodeCapture.class);
                intent.putExtra("scancodetype", "login");
                startActivityForResult(intent, 1);
            }
        }
    }

    /**
     * Requests here always carry a single permission, so only index 0 is read. An empty
     * grantResults or a different request code shows the failure toast, and a granted
     * READ_PHONE_STATE does nothing more.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 1 && grantResults.length > 0) {
            if (grantResults[0] != PackageManager.PERMISSION_GRANTED) { //权限被拒绝
                Toast.makeText(getApplicationContext(),"请求权限被拒绝",Toast.LENGTH_SHORT).show();
            } else { //权限被允许
                if(permissions[0].equalsIgnoreCase(Manifest.permission.CAMERA)){
                    Intent intent=new Intent();
                    intent.setClass(LoginPage.this, QrCodeCapture.class);
                    intent.putExtra("scancodetype", "login");
                    startActivityForResult(intent, 1);
                }
            }
        } else {
            Toast.makeText(getApplicationContext(),"请求权限失败",Toast.LENGTH_SHORT).show();
        }
    }
}
