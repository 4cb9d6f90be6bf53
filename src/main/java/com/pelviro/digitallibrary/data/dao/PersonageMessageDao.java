/*
 * Keeps personal messages in t_peronage_message through its own BaseDao. add inserts a row holding
 * one given column and string value, and find returns every row with a matching messageId.
 */
package com.pelviro.digitallibrary.data.dao;

import android.content.ContentValues;
import android.content.Context;

import java.util.List;
import java.util.Map;

/**
 * 个人消息管理
 *
 */

public class PersonageMessageDao {
    private BaseDao dao = null;
    private String table = "t_peronage_message";

    public PersonageMessageDao(Context context){
        dao = new BaseDao(context);
    }

    public void add(String column,String value){
        ContentValues values = new ContentValues();
        values.put(column,value);
        dao.add(table,"",values);
    }

    public List<Map<String,Object>> find(String messageId){
        String sql = "select * from "+table+" where messageId = ?";
        return dao.findList(sql,messageId);
    }
}
