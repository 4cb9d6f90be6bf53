/*
 * Stores bookmarks in t_book_bookmark, with insert from a map, delete by row id, and lookup by
 * book alone or by book plus page.
 */
package com.pelviro.digitallibrary.data.dao;

import android.content.ContentValues;
import android.content.Context;

import java.util.List;
import java.util.Map;
import java.util.Set;

public class BookMarkDao {
	private String table = "t_book_bookmark";
	private BaseDao dao = null;
	
	public BookMarkDao(Context ctx) {
		dao = new BaseDao(ctx);
	}
	
	public void add(Map<String, Object> data){
		ContentValues values = new ContentValues();
		Set<String> keys = data.keySet();
		for(String key : keys){
			Object value = data.get(key);
			// Each value is stored as its string form, and null becomes an empty string.
			values.put(key, value != null ? value.toString() : "");
		}
		dao.add(table, "", values);
	}
	
	public void delete(String noteId){
		dao.detele(table, "id = ?", noteId);
	}
	
	public Map<String, Object> findOne(String bookId, String pageNum){
		String sql = "select * from " + table + " where bookId = ? and pageNum = ?";
		// The page is bound as a string, and only the first matching bookmark is returned, or
		// null.
		return dao.findOne(sql, bookId, pageNum);
	}
	
	public List<Map<String, Object>> find(String bookId){
		String sql = "select * from " + table + " where bookId = ?";
		return dao.findList(sql, bookId);
	}
}
