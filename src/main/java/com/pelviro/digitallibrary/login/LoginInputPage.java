/*
 * Runs the login screen: it checks the server, user name and password fields, saves them through
 * SysConfigDao and calls LoginUtil.login on a worker thread while a frame animation plays. The
 * outcome comes back to the UI thread as a message to handler, which shows a toast on failure. On
 * success it starts a thread that copies read pages from the server into the local book records,
 * then opens MainFragmentActivity. A QR scan, started once camera permission is granted, can fill
 * the server and user fields through onActivityResult.
 */
package com.pelviro.digitallibrary.login;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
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
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 登录输入界面
 */
@SuppressWarnings("deprecation")
public class LoginInputPage extends Activity {
    /**
     * DAO for the saved login record; the login click uses count, add and update on it.
     */
    private SysConfigDao config = null;
    private LoginUtil loginUtil = null; // 登录操作
    private ImageView ivloginanimation = null; // 登录动画
    private RelativeLayout rlyloginanimation = null;
    private AnimationDrawable frameAnimation = null;
    private EditText editserver = null; // 服务器
    private EditText editusername = null; // 用户名
    private EditText edituserpwd = null; // 密码
    /**
     * True when the stored system colour is the light ink-screen colour; InitLayout uses it to
     * pick the ink or normal set of drawables.
     */
    private boolean inkscreen = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login_input_page);

        this.config = new SysConfigDao(this);
        // Built with the application context, so the helper does not hold on to this activity.
        if (this.loginUtil == null) {
            this.loginUtil = new LoginUtil(getApplicationContext());
        }
        String sysColor = new SysSettingDao(getApplicationContext()).getSysColor();
        // The colour is compared ignoring case, so "#F8F8FF" also turns on ink-screen mode.
        if (sysColor.equalsIgnoreCase("#f8f8ff")) {
            this.inkscreen = true;
        } else {
            this.inkscreen = false;
        }

        // InitLayout must run after inkscreen is set because it picks drawables from it;
        // InitAnimation must run before StartAnimation can be called.
        InitLayout();
        InitAnimation();

        // 是否允许读取设备信息权限
        initPermission(Manifest.permission.READ_PHONE_STATE);
    }

    // 初始化控件
    private void InitLayout() {
        // 添加背景
        RelativeLayout rly_loginmain = (RelativeLayout) findViewById(R.id.rly_loginmain);
        // 返回键
        ImageView iv_loginback = (ImageView) findViewById(R.id.iv_loginback);
        // The back, scan and login views share one listener, which dispatches on the view id.
        iv_loginback.setOnClickListener(listener);

        // 扫描登录
        ImageView iv_scanlogin = (ImageView) findViewById(R.id.iv_scanlogin);
        iv_scanlogin.setOnClickListener(listener);

        // 设置logo
        ImageView iv_logo =  (ImageView) this.findViewById(R.id.iv_logo);

        // 软件名称
        TextView tv_logname = (TextView) this.findViewById(R.id.tv_logname);
        tv_logname.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
        tv_logname.setText(getResources().getString(R.string.app_name));

        // 设置服务器
        editserver = (EditText) this.findViewById(R.id.edit_server);
        // Prefills the server field from the saved record, but only when its "server" value is
        // present and not empty; otherwise the layout's default text stays.
        Map<String, Object> param = new SysConfigDao(this).findOne();
        if (param != null) {
            Object serverObj = param.get("server");
            if (serverObj != null) {
                String server = serverObj.toString();
                if (server != null && !server.equalsIgnoreCase("")) {
                    editserver.setText(server);
                }
            }
        }
        // 设置用户名
        editusername = (EditText) this.findViewById(R.id.edit_username);
        // 设置密码
        edituserpwd = (EditText) this.findViewById(R.id.edit_userpwd);
        // 登录按键
        Button btn_login = (Button) this.findViewById(R.id.btn_login);
        btn_login.setOnClickListener(listener);
        // Ink-screen mode uses dark text on a light background; normal mode uses white text on the
        // normal background.
        if (this.inkscreen) {
            rly_loginmain.setBackgroundResource(R.drawable.logbkink);
            btn_login.setBackgroundResource(R.drawable.logloginink);
            iv_loginback.setImageResource(R.drawable.backink);
            iv_scanlogin.setImageResource(R.drawable.scanink);
            iv_logo.setImageResource(R.drawable.loglogoink);
            tv_logname.setTextColor(Color.parseColor("#333333"));
            // One Drawable instance is set as the background of all three input fields.
            Drawable drawable = getResources().getDrawable(R.drawable.logeditstyleink);
            editserver.setBackground(drawable);
            editusername.setBackground(drawable);
            edituserpwd.setBackground(drawable);
        } else {
            rly_loginmain.setBackgroundResource(R.drawable.logbk);
            btn_login.setBackgroundResource(R.drawable.loglogin);
            iv_loginback.setImageResource(R.drawable.back);
            iv_scanlogin.setImageResource(R.drawable.scan);
            iv_logo.setImageResource(R.drawable.loglogo);
            tv_logname.setTextColor(Color.parseColor("#ffffff"));
            Drawable drawable = getResources().getDrawable(R.drawable.logeditstyle);
            editserver.setBackground(drawable);
            editusername.setBackground(drawable);
            edituserpwd.setBackground(drawable);
        }
    }

    // 初始化动画的效果
    private void InitAnimation() {
        this.rlyloginanimation = (RelativeLayout) this.findViewById(R.id.rly_loginanimation);
        this.ivloginanimation = (ImageView) this.findViewById(R.id.iv_loginanimation);
        this.ivloginanimation.setBackgroundResource(R.drawable.login);
        // The cast only works because R.drawable.login is an animation-list; frames do not play
        // until StartAnimation.
        this.frameAnimation = (AnimationDrawable) this.ivloginanimation.getBackground();
    }

    private View.OnClickListener listener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            int id = view.getId();
            switch (id) {
                // 返回
            case R.id.iv_loginback:
                finish();
                break;
            case R.id.iv_scanlogin:
                // 判断手机是否允许使用设备的照相功能
                initPermission(Manifest.permission.CAMERA);
                break;
            case R.id.btn_login:
                // 服务器名称
                String server = editserver.getText().toString();
                // Checks run in order server, user name, password, and the first empty field stops
                // the login with a toast.
                if (server.equalsIgnoreCase("")) {
                    Toast.makeText(getApplication(), "服务器名不能为空", Toast.LENGTH_SHORT).show();
                    return;
                }

                // 用户名称
                String username = editusername.getText().toString();
                if (username.equalsIgnoreCase("")) {
                    Toast.makeText(getApplication(), "用户名不能为空", Toast.LENGTH_SHORT).show();
                    return;
                }

                // 用户密码
                String password = edituserpwd.getText().toString();
                if (password.equalsIgnoreCase("")) {
                    Toast.makeText(getApplication(), "密码不能为空", Toast.LENGTH_SHORT).show();
                    return;
                }
                if (!server.startsWith("http")) {
                    server = "http://" + server;
                    editserver.setText(server);
                }

                // Without a network nothing is saved and no thread starts.
                if (PhoneUtil.isNetworkAvailable(getApplicationContext())) {
                    // 使登录转动起来
                    StartAnimation();

                    // 记录本次登录的信息(服务器,用户名,密码)
                    long count = config.count();
                    // Keeps a single config row: the first login inserts it and later logins
                    // overwrite it.
                    if (count == 0) {
                        config.add(server, username, password);
                    } else {
                        config.update(server, username, password);
                    }

                    // 登录的时候隐藏输入键盘
                    View view1 = getWindow().peekDecorView();
                    if (view1 != null) {
                        InputMethodManager inputmanger = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                        inputmanger.hideSoftInputFromWindow(view1.getWindowToken(), 0);
                    }
                    // The login call runs off the UI thread; its result reaches the UI only
                    // through handler.
                    new Thread(UserLogin).start();
                } else {
                    Toast.makeText(getApplicationContext(), "请检查网络是否连接正常", Toast.LENGTH_SHORT).show();
                }
                break;
            default:
                break;
            }
        }
    };

    // 登录处理
    private Runnable UserLogin = new Runnable() {
        @Override
        public void run() {
            UserLoginDone();
        }
    };

    // 同步阅读页码
    private Runnable synchonizationReadPageRun = new Runnable() {
        @Override
        public void run() {
            BookInfoDao bookInfoDao = new BookInfoDao(getApplicationContext());
            List<Map<String, Object>> bookInfoList = bookInfoDao.findList(); // 本地书籍信息
            if (bookInfoList != null && !bookInfoList.isEmpty()) {
                String bookIds = "";
                for (Map<String, Object> map : bookInfoList) {
                    // Builds a comma-separated id list, e.g. books 3 and 7 give "3,7,"; the
                    // substring below drops the final comma, giving "3,7".
                    bookIds += map.get("bookId") + ",";
                }

                Map<String, Object> params = new HashMap<String, Object>(); // 参数
                params.put("bookIds", bookIds.substring(0, bookIds.length() - 1));
                Map<String, Object> result = null;
                try {
                    // If the request throws, result stays null and the check below returns without
                    // changing any local record.
                    result = HttpUtil.getMapData(getApplicationContext(), "synchonizationReadPage.action", params);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // 服务器端的阅读信息
                if (bookInfoList == null || result == null || !result.get("result").equals("0")) {
                    return;
                }

                // Each local book is matched by bookId string against every server entry, and each
                // match writes the server's readPage into the local record.
                List<Map<String, Object>> readPageList = (List<Map<String, Object>>) result.get("data"); // 阅读页码信息
                for (Map<String, Object> m1 : bookInfoList) {
                    for (Map<String, Object> m2 : readPageList) {
                        if (m1.get("bookId").toString().equals(m2.get("bookId").toString())) {
                            bookInfoDao.updateReadPage(m1.get("bookId").toString(), (Integer) m2.get("readPage"));
                        }
                    }
                }
            }
        }
    };

    // 进行登录操作
    public void UserLoginDone() {
        try {
            // 进行登录操作
            int result = loginUtil.login();

            // Only 1 means success; 0 reports a bad server, user or password, and any other code a
            // generic failure. If login throws, the generic failure is reported as well.
            if (result == 1) {
                // The text itself is the success signal: handleMessage compares it with the same
                // string, so the two must be changed together.
                MessageUtil.sendMsg(handler, "result", "登录成功");
            } else if(result == 0){
                MessageUtil.sendMsg(handler, "result", "服务器地址,用户名或密码错误");
            }else{
                MessageUtil.sendMsg(handler, "result", "登录失败");
            }

        } catch (Exception e) {
            e.printStackTrace();
            MessageUtil.sendMsg(handler, "result", "登录失败");
        }
    }

    // 开始登录动画的效果
    public void StartAnimation() {
        // Showing the overlay and starting the frames go together; StopAnimation undoes both.
        this.rlyloginanimation.setVisibility(View.VISIBLE);
        this.frameAnimation.start();
    }

    // 关闭登录动画的效果
    public void StopAnimation() {
        this.rlyloginanimation.setVisibility(View.GONE);
        this.frameAnimation.stop();
    }

    // 登录情况处理
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // The animation is stopped for every outcome before the message text is checked.
            StopAnimation();
            Bundle bundle = msg.getData();
            String result = (String) bundle.get("result");
            if (result.equals("登录成功")) {
                // 添加同步阅读页码线程
                new Thread(synchonizationReadPageRun).start();

                // 直接跳到主界面
                Intent intent = new Intent(LoginInputPage.this, MainFragmentActivity.class);
                // CLEAR_TOP plus finish() keeps the login page out of the back stack once the main
                // screen opens.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                finish();
            } else {
                Toast.makeText(getApplicationContext(), result, Toast.LENGTH_SHORT).show();
            }
        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled scan can return no Intent, and neither requestCode nor resultCode is
        // checked.
        if (data == null) {
            return;
        }
        Bundle bundle = data.getExtras();
        String result = bundle.getString("result");
        if (result == null || result.length() <=0) {
            Toast.makeText(getApplicationContext(), "扫描获取个人信息失败", Toast.LENGTH_SHORT).show();
            return;
        }

        String server = ""; // 服务器地址
        String user = ""; // 用户信息
        // Two scan formats are accepted. Text containing both "server" and "user" is parsed as
        // JSON; if parsing fails, both values stay empty and both failure toasts show. Any other
        // text is read as a URL.
        if (result.contains("server") && result.contains("user")) {
            try {
                JSONObject jsonObject = new JSONObject(result);
                server = jsonObject.getString("server");
                user = jsonObject.getString("user");
            } catch (JSONException e) {
                e.printStackTrace();
            }

            if (server == null || server.length() <= 0) {
                Toast.makeText(getApplicationContext(), "服务器地址获取失败", Toast.LENGTH_SHORT).show();
            } else {
                editserver.setText(server);
            }

            if (user == null || user.length() <= 0) {
                Toast.makeText(getApplicationContext(), "用户名获取失败", Toast.LENGTH_SHORT).show();
            } else {
                editusername.setText(user);
            }
        } else {
            URL url = null;
            try {
                url = new URL(result);
                server = url.getAuthority();
            } catch (MalformedURLException e) {
                e.printStackTrace();
            }

            if (server == null || server.length() <= 0) {
                Toast.makeText(getApplicationContext(), "服务器地址获取失败", Toast.LENGTH_SHORT).show();
            } else {
                editserver.setText(server);
            }
        }
    }

    /**
     * If the permission is already granted, a CAMERA check opens the scanner at once, and a
     * READ_PHONE_STATE check does nothing more. If it is not granted, both branches request it
     * with request code 1, and the answer arrives in onRequestPermissionsResult.
     */
    private void initPermission(String permissionName) {
        if (ContextCompat.checkSelfPermission(getApplicationContext(), permissionName) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, permissionName)) {
                ActivityCompat.requestPermissions(this, new String[]{permissionName}, 1);
            } else {
                ActivityCompat.requestPermissions(this, new String[]{permissionName}, 1);
            }
        } else {
            if (permissionName.equalsIgnoreCase(Manifest.permission.CAMERA)) {
                Intent intent = new Intent();
                intent.setClass(this, QrCodeCapture.class);
                intent.putExtra("scancodetype", "login");
                // Request code 1 starts the scanner, and its text comes back in onActivityResult
                // under the "result" extra.
                startActivityForResult(intent, 1);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Both permissions use request code 1, and only the first entry of the answer is read.
        if (requestCode != 1 || grantResults.length <= 0) {
            Toast.makeText(getApplicationContext(), "请求权限失败", Toast.LENGTH_SHORT).show();
        } else {
            if (grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                Toast.makeText(getApplicationContext(), "请求权限被拒绝", Toast.LENGTH_SHORT).show();
            } else {
                // After a camera grant the scanner opens just as in initPermission; a phone-state
                // grant needs no further step.
                if (permissions[0].equalsIgnoreCase(Manifest.permission.CAMERA)) {
                    Intent intent = new Intent();
                    intent.setClass(this, QrCodeCapture.class);
                    intent.putExtra("scancodetype", "login");
                    startActivityForResult(intent, 1);
                }
            }
        }
    }
}
