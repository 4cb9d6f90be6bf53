/*
 * Reads and writes the resource save directory and the main colour, both kept in row id 1 of
 * t_sys_setting, through a BaseDao. add inserts a row built by the caller.
 */
package com.pelviro.digitallibrary.data.dao;

import android.content.ContentValues;
import android.content.Context;

/**
 * 系统设置
 */

public class SysSettingDao {
    private String tableName = "t_sys_setting";
    protected BaseDao dao = null;

    public SysSettingDao(Context context){
        dao = new BaseDao(context);
    }
    /**
     * Leaves dao null, so the protected dao must be assigned before any method is used.
     */
    public SysSettingDao(){}
    public void add(ContentValues values){
        dao.add(tableName,"",values);
    }

    /**
     * 更新数字资源保存路径
     * @param fileDir
     */
    public void updateFileDir(String fileDir){
        ContentValues values = new ContentValues();
        values.put("fileDir",fileDir);
        dao.update(tableName,values,"id = ?","1");
    }

    /**
     * 获取数字资源保存路径
     * @return
     */
    public String getFileDir(){
        String sql = "select * from "+tableName+" where id = 1";
        // Assumes row id 1 exists and its fileDir is non-null; getSysColor makes the same
        // assumption for sysColor.
        return dao.findOne(sql).get("fileDir").toString();
    }

    /**
     * 更新系统主色调
     */
    public void updateSysColor(String sysColor){
        ContentValues values = new ContentValues();
        values.put("sysColor",sysColor);
        dao.update(tableName,values,"id = ?","1");
    }

    /**
     * 获取系统主色调
     * @return
     */
    public String getSysColor(){
        String sql = "select * from "+tableName+" where id = 1";
        return dao.findOne(sql).get("sysColor").toString();
    }
}
