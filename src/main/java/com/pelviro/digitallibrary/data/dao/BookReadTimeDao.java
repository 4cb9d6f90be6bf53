/*
 * Records reading sessions in t_book_bookreadtime and totals them per book. Each row holds hourly
 * columns h0 to h23 and a totalSecond value.
 */
package com.pelviro.digitallibrary.data.dao;

import android.content.ContentValues;
import android.content.Context;

import java.util.List;
import java.util.Map;
import java.util.Set;

public class BookReadTimeDao {
	private String table = "t_book_bookreadtime";
	private BaseDao dao = null;
	
	public BookReadTimeDao(Context ctx) {
		dao = new BaseDao(ctx);
	}
	
	public void add(Map<String, Object> data){
		ContentValues values = new ContentValues();
		Set<String> keys = data.keySet();
		for(String key : keys){
			Object value = data.get(key);
			values.put(key, value != null ? value.toString() : "");
		}
		dao.add(table, "", values);
	}
	
	public List<Map<String, Object>> findAll(){
		// The query groups rows by bookId and sums every hourly column and totalSecond. readTimes
		// counts the session rows and totalDays counts the distinct startReadData values. An empty
		// table gives null.
		String sql = "select bookId, sum(h0) as h0, sum(h1) as h1, sum(h2) as h2, sum(h3) as h3, sum(h4) as h4, sum(h5) as h5, sum(h6) as h6, sum(h7) as h7, sum(h8) as h8, sum(h9) as h9, sum(h10) as h10, sum(h11) as h11, sum(h12) as h12, sum(h13) as h13, sum(h14) as h14, sum(h15) as h15, sum(h16) as h16, sum(h17) as h17,"
					+"sum(h18) as h18, sum(h19) as h19, sum(h20) as h20, sum(h21) as h21, sum(h22) as h22, sum(h23) as h23, "
					+"sum(totalSecond) as totalSecond, count(1) as readTimes,"
					+"count(distinct startReadData) as totalDays "
					+"from t_book_bookreadtime group by bookId";
		return dao.findList(sql);
	}
	
	public void deleteAll(){
		// A null where clause makes SQLite delete every row in the table.
		dao.detele(table, null);
	}
}
