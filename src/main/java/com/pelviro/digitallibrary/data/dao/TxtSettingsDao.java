/*
 * Keeps reader display settings as rows of t_txt_settings keyed by id: font size, font, colour,
 * style, background, mode and brightness, plus a page-turn type for rows added with the
 * nine-argument add. Methods without an id always work on row 1, while the overloads that take an
 * id address any row, so callers must use the same id for the same reader. The setting values are
 * passed and stored as strings.
 */
package com.pelviro.digitallibrary.data.dao;

import android.content.ContentValues;
import android.content.Context;

import java.util.Map;

/**
 *  Txt显示设置管理
 */

public class TxtSettingsDao {
    private BaseDao dao = null;
    private String table = "t_txt_settings";

    public TxtSettingsDao(Context context){
        dao = new BaseDao(context);
    }

    /**
     * 添加Txt默认显示信息
     * @param fontSize
     * @param font
     * @param color
     * @param style
     * @param background
     * @param mode
     * @param brightness
     */
    public void add(String fontSize,String font, String color, String style, String background, String mode, String brightness){
        ContentValues values = new ContentValues();
        // Fixes the id at 1, so getSettings() and the single-argument update(Map) find this row.
        values.put("id",1);
        values.put("fontSize",fontSize);
        values.put("font",font);
        values.put("color",color);
        values.put("style",style);
        values.put("background",background);
        values.put("mode",mode);
        values.put("brightness",brightness);
        dao.add(table,"",values);
    }

    /**
     * 更新Txt显示信息
     * @param fontSize
     * @param font
     * @param color
     * @param style
     * @param background
     * @param mode
     * @param brightness
     */
    public void update(String fontSize,String font, String color, String style, String background, String mode, String brightness){
        ContentValues values = new ContentValues();
        values.put("fontSize",fontSize);
        values.put("font",font);
        values.put("color",color);
        values.put("style",style);
        values.put("background",background);
        values.put("mode",mode);
        values.put("brightness",brightness);
        dao.update(table,values,"id = ?","1");
    }

    /**
     * Copies every map entry into the column of the same name, so each key must be an existing
     * column in the table.
     */
    public void update(Map<String,String> map){
        ContentValues values = new ContentValues();
        for(String key:map.keySet()){
            values.put(key,map.get(key));
        }
        dao.update(table,values,"id = ?","1");
    }

    /**
     * 获取Txt显示配置信息
     * @return
     */
    public Map<String,Object> getSettings(){
        String sql = "select * from "+table+" where id  = 1";
        return dao.findOne(sql);
    }
    /**
     * 添加阅读器默认显示信息（按行 id 区分：TXT 阅读器 "0"，PDF 阅读器 "1"）
     * @param id 行 id
     * @param viewtype 翻页方式
     */
    public void add(String fontSize,String font, String color, String style, String background, String brightness, String mode, String id, String viewtype){
        // Note the parameter order: brightness comes before mode here, the reverse of the
        // seven-argument add.
        ContentValues values = new ContentValues();
        values.put("id",id);
        values.put("fontSize",fontSize);
        values.put("font",font);
        values.put("color",color);
        values.put("style",style);
        values.put("background",background);
        values.put("mode",mode);
        values.put("brightness",brightness);
        values.put("viewtype",viewtype);
        dao.add(table,"",values);
    }

    /**
     * Performs the same key-to-column copy as update(Map), but applies it to the row with the
     * given id.
     */
    public void update(Map<String,String> map,String id){
        ContentValues values = new ContentValues();
        for(String key:map.keySet()){
            values.put(key,map.get(key));
        }
        dao.update(table,values,"id = ?",id);
    }

    /**
     * 获取指定行的显示配置信息，没有时返回 null
     */
    public Map<String,Object> getSettings(String id){
        String sql = "select * from "+table+" where id = ?";
        // id is bound as a parameter, unlike the fixed id 1 used by getSettings().
        return dao.findOne(sql,id);
    }
}
