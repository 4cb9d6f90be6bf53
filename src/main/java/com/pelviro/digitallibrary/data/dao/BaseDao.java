/*
 * Wraps the SQLite database from DBOpenHelper with generic insert, update, delete and query
 * helpers used by the other DAOs. Query results come back as maps from column name to the column's
 * text value.
 */
package com.pelviro.digitallibrary.data.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.pelviro.digitallibrary.data.helper.DBOpenHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BaseDao {
	private DBOpenHelper helper;
	private SQLiteDatabase db;
	
	public BaseDao(Context ctx) {
		helper = DBOpenHelper.getInstance(ctx);
		// The writable database is opened once in the constructor and reused by every call on this
		// instance.
		db = helper.getWritableDatabase();
	}
	
	public void add(String table, String nullColumnHack, ContentValues values){
		// The row id or affected-row count from SQLite is not passed back to callers, so failures
		// are not visible here.
		db.insert(table, nullColumnHack, values);
	}
	
	public void update(String table, ContentValues values, String whereClause, String... whereArgs){
		db.update(table, values, whereClause, whereArgs);
	}
	
	/**
	 * Only the first row is read; this returns null when there are no rows, so callers must check
	 * for null.
	 */
	public Map<String, Object> findOne(String sql, String... params){
		Map<String, Object> dataMap = null;
		Cursor cursor = db.rawQuery(sql, params);
		if(cursor.moveToNext()){
			dataMap = new HashMap<String, Object>();
			String[] columnNames = cursor.getColumnNames();
			for(String columnName : columnNames){
				// Every column is read with getString, so numbers arrive as strings and callers
				// parse them, as getBookState and getNoteCount do.
				String value = cursor.getString(cursor.getColumnIndex(columnName));
				dataMap.put(columnName, value);
			}
		}
		cursor.close();
		return dataMap;
	}
	
	public List<Map<String, Object>> findList(String sql, String... param){
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		Cursor cursor = db.rawQuery(sql, param);
		while(cursor.moveToNext()){
			Map<String, Object> dataMap = new HashMap<String, Object>();
			String[] columnNames = cursor.getColumnNames();
			for(String columnName : columnNames){
				String value = cursor.getString(cursor.getColumnIndex(columnName));
				dataMap.put(columnName, value);
			}
			list.add(dataMap);
		}
		cursor.close();
		// An empty result gives null rather than an empty list, so callers must check before
		// iterating.
		if(list.size() == 0){
			return null;
		}
		return list;
	}
	
	public void detele(String table, String whereClause, String... whereArgs){
		db.delete(table, whereClause, whereArgs);
	}
	
	/**
	 * Reads the first column of the first row, for example from "select count(*) ..."; no rows
	 * gives 0.
	 */
	public long count(String sql, String... params){
		long count = 0;
		Cursor cursor = db.rawQuery(sql, params);
		if(cursor.moveToNext()){
			count = cursor.getLong(0);
		}
		cursor.close();
		return count;
	}
}
