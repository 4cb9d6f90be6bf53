/*
 * Base class for resource DAOs: it holds the BaseDao and the tableName that subclasses set, and
 * the shared book-state codes.
 */
package com.pelviro.digitallibrary.data.dao;

import android.content.ContentValues;
import android.content.Context;

public class BaseResourceDao {
	/**
	 * These codes are what BookInfoDao.getBookState returns, apart from negative download
	 * percentages.
	 */
	public static final int BOOK_STATE_NOTEXIST = 0;
	public static final int BOOK_STATE_DOWNLOADING = 1;
	public static final int BOOK_STATE_DOWNLOADED = 2;
	public static final int BOOK_STATE_EXPIRED = 3;
	
	protected BaseDao dao = null;
	protected String tableName;
	
	/**
	 * This constructor leaves dao null, so add and update cannot be used on such an instance.
	 */
	public BaseResourceDao(){
		
	}
	
	public BaseResourceDao(Context ctx){
		dao = new BaseDao(ctx);
	}
	
	public void add(ContentValues values){
		dao.add(tableName, "", values);
	}
	
	public void update(ContentValues values, String whereCaluse, String... whereArgs){
		dao.update(tableName, values, whereCaluse, whereArgs);
	}
}
