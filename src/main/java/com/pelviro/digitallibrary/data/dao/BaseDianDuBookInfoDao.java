/*
 * Stores reading-book records in t_book_bookdiandu, all keyed by the bookid column. It has lookup,
 * name search, shelf listing, per-field updates and delete, built on the BaseDao inherited from
 * BaseResourceDao.
 */
package com.pelviro.digitallibrary.data.dao;

import android.content.ContentValues;
import android.content.Context;

import java.util.List;
import java.util.Map;

public class BaseDianDuBookInfoDao extends BaseResourceDao {
	
	public BaseDianDuBookInfoDao(Context ctx) {
		super(ctx);
		// tableName must be set after super(ctx), since every query here and the inherited add and
		// update use it.
		tableName = "t_book_bookdiandu";
	}

	public Map<String, Object> findDataByBookid(String dianduId){
		String sql = "select * from " + tableName + " where bookid = ?";
		return dao.findOne(sql, dianduId);
	}
	
	public List<Map<String, Object>> findList(String bookName){
		// The name is wrapped for a substring match, so "math" becomes "%math%"; the newest ids
		// come first and no match returns null.
		String sql = "select * from " + tableName + " where bookname like ? order by id desc";
		return dao.findList(sql, "%" + bookName + "%");
	}
	
	public List<Map<String, Object>> findShelfDataList(){
		String sql = "select * from " + tableName + " order by id desc";
		return dao.findList(sql);
	}
	
	public void updateDownloadRate(String dianduId, float rate){
		ContentValues values = new ContentValues();
		values.put("downloadrate", rate);
		// Every update touches only rows whose bookid matches and changes just the one column.
		dao.update(tableName, values, "bookid = ?", dianduId);
	}
	
	public void updateDianduReadPage(String dianduId, int page){
		ContentValues values = new ContentValues();
		values.put("readpage", page);
		dao.update(tableName, values, "bookid = ?", dianduId);
	}
	
	public void updateDianduCoverPath(String bookid, String coverPath){
		ContentValues values = new ContentValues();
		values.put("coverpath", coverPath);
		dao.update(tableName, values, "bookid = ?", bookid);
	}
	
	public void removeDianduData(String bookid){
		dao.detele(tableName, "bookid = ?", bookid);
	}
}
