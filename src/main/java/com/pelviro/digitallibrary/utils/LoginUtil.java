/*
 * Logs in with the account and password saved in SysConfigDao and stores the returned user type,
 * portrait URL, userId and token. It then queries a status action and, when that status is not
 * "0", a product-code action, saving both replies in the same config. It also asks the server
 * which login method to use, checks for a stored token, and logs out. All HTTP calls run on the
 * caller's thread. Messages are shown as Toasts through a Handler, which the no-argument
 * constructor binds to the Looper of the thread creating this object.
 */
package com.pelviro.digitallibrary.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.pelviro.digitallibrary.data.dao.SysConfigDao;

import java.util.HashMap;
import java.util.Map;

/**
 * 登录和注销
 *
 */
public class LoginUtil {
    private Context mcontext = null;

    public LoginUtil(Context context) {
        this.mcontext = context;
    }

    /**
     * Set only when the server selects method "2".
     */
    private SharedPreferences share = null;


    /**
     * 登录
     *
     * @return
     */
    public int login() {
        // Returns 1 on success, 0 when the server answers with another result, and -1 when no
        // config is saved or no reply arrives.
        SysConfigDao dao = new SysConfigDao(mcontext);
        Map<String, Object> configMap = dao.findOne();
        if (configMap == null) {
            return -1;
        }
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("loginName", configMap.get("account"));
        params.put("loginPass", configMap.get("password"));
        params.put("deviceInfo", PhoneUtil.getDeviceId(mcontext));
        Map resultMap = null;
        try {
            resultMap = HttpUtil.getMapData(mcontext,
                    "appLogin.action", params);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (resultMap != null) {
            // Compared with equals, so the reply must hold the String "0"; a numeric 0 counts as a
            // failed login.
            if (resultMap.get("result").equals("0")) {
                //logo地址获取
                Map user = (Map) resultMap.get("user");
                String icon = user.get("portrait").toString();
                //保存logo地址,避免出现相对地址
                String prx = configMap.get("server").toString();
                if (!prx.startsWith("http://") && !prx.startsWith("https://")) {
                    prx = "http://" + prx;
                }
                if (!prx.endsWith("/")) {
                    prx = prx + "/";
                }
                //去掉开头的斜杠
                if (icon.startsWith("/")) {
                    icon = icon.substring(1);
                }
                // A bad userType is only logged, so login still saves the portrait and token.
                try {
                    dao.update((Integer) user.get("userType"));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                prx = prx + icon;

                //保存
                dao.update(prx);
                //更新userId和token
                dao.update((Integer) user.get("userId"), user.get("token").toString());
                // Runs the status checks before returning 1; their errors are caught inside and do
                // not change the login result.
                getDianduStatus();
                return 1;
            }
            return 0;
        }
        return -1;
    }

    /**
     * 判断状态
     *
     * @return
     */
    public int getLoginMethod() {
        // Returns 2 after saving the reply's link, 1 for any other method, and -1 for no reply, a
        // non-"0" result or an exception.
        Map<String, Object> params = new HashMap<String, Object>();

        params.put("deviceInfo", PhoneUtil.getDeviceId(mcontext));
        Map resultMap = null;
        try {
            resultMap = HttpUtil.getMapData(mcontext,
                    "getLoginMethod.action", params);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (resultMap != null) {
            if (resultMap.get("result").equals("0")) {
                try {
                    if ("2".equals(resultMap.get("method"))) {

                        share = mcontext.getSharedPreferences("DigitalLibrary", Context.MODE_PRIVATE);
                        SharedPreferences.Editor edit = share.edit();
                        // The "" + concatenation stores the text "null" when the reply has no
                        // link.
                        edit.putString("loginurl", "" + resultMap.get("link"));
                        edit.apply();
                        return 2;
                    }
                    return 1;
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
            return -1;
        }
        return -1;
    }

    /**
     * 得到数字图书馆状态、错误编码
     */
    public void getDianduStatus() {
        Map<String, Object> params = new HashMap<String, Object>();
        try {
            Map resultMap = HttpUtil.getMapData(mcontext,
                    "getDianduStatus.action", params);
            if (resultMap != null) {
                // A missing c or s key throws, and the catch below shows the exception message as
                // a Toast. Only code "1002" shows a Toast on a normal reply.
                String dianduerrorcode = resultMap.get("c").toString();
                String dianduerrorstatus = resultMap.get("s").toString();
                String dianduerrormsg = "";
                if (dianduerrorcode.equalsIgnoreCase("0")) {
                    dianduerrormsg = resultMap.get("m").toString();
                } else if (dianduerrorcode.equalsIgnoreCase("1002")) {
                    dianduerrormsg = "数字图书馆未激活";
                    // 给出错误信息
                    MessageUtil.sendMsg(handler, "result", dianduerrormsg);
                }
                SysConfigDao sysConfigDao = new SysConfigDao(mcontext);
                sysConfigDao.updatediandustate(dianduerrorstatus);
                sysConfigDao.updatedianduerrorcode(dianduerrorcode);
                // Any state but "0" starts the product-code request on this same thread.
                if (!dianduerrorstatus.equalsIgnoreCase("0")) {// 获取产品编码、属性
                    ProductCodeRun();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            MessageUtil.sendMsg(handler, "result", "DianduStatus请求异常，异常码："
                    + e.getMessage());
        }
    }

    /**
     * 得到获取产品编码、属性
     */
    private void ProductCodeRun() {
        Map<String, Object> params = new HashMap<String, Object>();
        try {
            Map resultMap = HttpUtil.getMapData(mcontext,
                    "getProductCode.action", params);
            if (resultMap != null) {
                String dianduerrorcode = resultMap.get("c").toString();
                String productcode = "";
                String productattribute = "";
                if (dianduerrorcode.equalsIgnoreCase("0")) {
                    productcode = resultMap.get("p").toString();
                    productattribute = resultMap.get("a").toString();
                    SysConfigDao sysConfigDao = new SysConfigDao(mcontext);
                    sysConfigDao.updatediancode(productcode, productattribute);
                } else if (dianduerrorcode.equalsIgnoreCase("1002")) {
                    MessageUtil.sendMsg(handler, "result", "数字图书馆未激活");
                }

                SysConfigDao sysConfigDao = new SysConfigDao(mcontext);
                String dianduerrorcodes = sysConfigDao.findOne()
                        .get("dianduerrorcode").toString();
                // Appends rather than replaces: a stored "1001" and a reply code "0" become
                // "1001,0".
                sysConfigDao.updatedianduerrorcode(dianduerrorcodes + ","
                        + dianduerrorcode);
            }
        } catch (Exception e) {
            e.printStackTrace();

        }
    }


    public boolean isLogin(Context context) {
        SysConfigDao dao = new SysConfigDao(context);
        Map<String, Object> configMap = dao.findOne();
        // Returns false if the config has no token entry.
        if (configMap != null && configMap.get("token") != null
                && StringUtils.isNoneBlank(configMap.get("token").toString())) {
            return true;
        }
        return false;
    }


    /**
     * 注销
     *
     * @return
     */
    public boolean logout(Context context) {
        // Returns false with no saved config or when the request throws. The server's reply is not
        // checked, and local data is cleared only after the call returns.
        SysConfigDao dao = new SysConfigDao(context);
        Map<String, Object> resultMap = dao.findOne();
        if (resultMap == null) {
            return false;
        }

        HashMap<String, Object> params = new HashMap<String, Object>();
        try {

            HttpUtil.getMapData(context,
                    "appLogout.action", params);
            //清空本地应用程序的所有数据，保留书籍
            dao.logout();
            return true;

        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Shows the "result" string of each message as a short Toast on the Handler's thread, which
     * lets the worker code above report errors.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            String result = null;

            result = (String) msg.getData().get("result");
            Toast.makeText(mcontext, result, Toast.LENGTH_SHORT).show();

        }

    };

}
