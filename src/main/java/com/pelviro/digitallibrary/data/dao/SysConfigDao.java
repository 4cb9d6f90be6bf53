/*
 * Holds app configuration and login state in a single row of t_sys_config with id 1, which add
 * creates and the update and logout methods rewrite. account, password, productcode and
 * activitycode are encrypted with AESEncryptUtil under the key field before they are stored.
 * findOne decrypts only account and password on the way out. The user getters each re-read that
 * row through findOne.
 */
package com.pelviro.digitallibrary.data.dao;

import android.content.ContentValues;
import android.content.Context;

import com.pelviro.digitallibrary.utils.AESEncryptUtil;

import java.util.Map;
import com.velvalix.frame.diandu.config.Settings;

/**
 * 系统配置管理
 */

public class SysConfigDao {
    private BaseDao dao = null;
    private String key = Settings.key("YOUR_AES_KEY");
    private String table = "t_sys_config";
    public SysConfigDao(Context context){
        dao = new BaseDao(context);
    }

    /**
     * 添加默认的配置信息
     */
    public void  add(String server,String account,String password){
        ContentValues values = new ContentValues();
        values.put("server",server);
        // encrypt returns null when AESEncryptUtil throws, so a failed encryption stores null in
        // the column.
        values.put("account",encrypt(account));
        values.put("password",encrypt(password));
        values.put("userType",0);
        values.put("token","");
        values.put("portrait","");
        values.put("diandustate","");
        values.put("dianduerrorcode","");
        // productcode and activitycode start as plain empty strings; only updatediancode writes
        // them in encrypted form.
        values.put("productcode","");
        values.put("activitycode","");
        dao.add(table,"",values);
    }

    public void update(String server,String account,String password){
        ContentValues values = new ContentValues();
        values.put("server",server);
        values.put("account",encrypt(account));
        values.put("password",encrypt(password));
        // Every writer targets id 1 only, so no update takes effect until add has created that
        // row.
        dao.update(table,values,"id = ?","1");
    }

    public void updatediancode(String productcode,String activitycode){
        ContentValues values = new ContentValues();
        values.put("productcode",encrypt(productcode));
        values.put("activitycode",encrypt(activitycode));
        dao.update(table,values,"id = ?","1");
    }

    /**
     * These overloads differ only in parameter types. update(int, String) sets userId and token,
     * update(int) sets userType, update(String) sets portrait, and update(String, String, String)
     * rewrites the credentials.
     */
    public void update(int userId,String token){
        ContentValues values = new ContentValues();
        values.put("userId",userId);
        values.put("token",token);
        dao.update(table,values,"id = ?","1");
    }

    public void update(int userType){
        ContentValues values = new ContentValues();
        values.put("userType",userType);
        dao.update(table,values,"id = ?","1");
    }

    public void updatediandustate(String state) {
        ContentValues values = new ContentValues();
        values.put("diandustate",state);
        dao.update(table,values,"id = ?","1");
    }

    public void updatedianduerrorcode(String code) {
        ContentValues values = new ContentValues();
        values.put("dianduerrorcode",code);
        dao.update(table,values,"id = ?","1");
    }

    public void update(String portrait){
        ContentValues values = new ContentValues();
        values.put("portrait",portrait);
        dao.update(table,values,"id = ?","1");
    }

    public void logout(){
        ContentValues values = new ContentValues();
        values.put("token","");
        // Credentials are cleared to the encrypted form of an empty string, so findOne can still
        // decrypt them. The two codes go back to plain empty strings, and diandustate becomes "0".
        values.put("account",encrypt(""));
        values.put("password",encrypt(""));
        values.put("portrait","");
        values.put("productcode","");
        values.put("activitycode","");
        values.put("diandustate","0");
        dao.update(table,values,"id = ?","1");
    }

    public Map<String,Object> findOne(){
        Map<String, Object> params = (Map)this.dao.findOne("select * from t_sys_config where id  = 1");
        if(params != null) {
            // Expects the account and password columns to be non-null. productcode and
            // activitycode are returned still encrypted, and a failed decrypt puts null into the
            // map.
            params.put("account", this.decrypt(params.get("account").toString()));
            params.put("password", this.decrypt(params.get("password").toString()));
        }
        return params;
    }

    public String getUserId(){
        // Requires the id 1 row to exist, because findOne's result is dereferenced directly. Each
        // call re-runs the query and the decryption.
        return findOne().get("userId").toString();
    }

    public String getUserToken(){
        return findOne().get("token").toString();
    }

    public int getUserType(){
        return Integer.valueOf(findOne().get("userType").toString());
    }

    public long count(){
        return dao.count("select count(id) from t_sys_config");
    }

    private String encrypt(String str){
        try {
            return AESEncryptUtil.encrypt(str,key);
        }catch (Exception e){
            e.printStackTrace();
            return null;
        }
    }

    public String decrypt(String str){
        try {
            return AESEncryptUtil.decrypt(str,key);
        }catch (Exception e){
            e.printStackTrace();
            return null;
        }
    }
}
