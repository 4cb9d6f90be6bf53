/*
 * For each start intent, logs in through LoginUtil. Only when login returns 1 does it send the ids
 * of the locally stored books to synchonizationReadPage.action and write back the read page the
 * server reports for each matching book. Any exception ends the run after a printed stack trace.
 */
package com.pelviro.digitallibrary.data.service;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

import com.pelviro.digitallibrary.data.dao.BookInfoDao;
import com.pelviro.digitallibrary.utils.HttpUtil;
import com.pelviro.digitallibrary.utils.LoginUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CacheDataService extends IntentService {
	private static final String TAG = "CacheDataService";
	/**
	 * Built on the first intent and reused for later intents handled by the same service instance.
	 */
	private LoginUtil loginUtil = null;

	public CacheDataService() {
		super("CacheDataService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		try {
			if (loginUtil == null) {
				loginUtil = new LoginUtil(this);
			}
			int loginResult = loginUtil.login();
			Log.d(TAG, "登录结果："+loginResult);
			if (loginResult == 1) {
				Log.d(TAG, "同步阅读数据");
				BookInfoDao bookInfoDao = new BookInfoDao(this);
				List<Map<String, Object>> books = bookInfoDao.findList();
				if (books != null) {
					// Ids are joined with trailing commas and the last comma is cut off: ids 7 and
					// 9 give "7,9," and then "7,9". With an empty list the cut becomes
					// substring(0, -1), which throws and skips the request.
					String bookIds = "";
					for (Map<String, Object> book : books) {
						bookIds += book.get("bookId")+",";
					}
					Map<String, Object> params = new HashMap<String, Object>();
					params.put("bookIds",bookIds.substring(0,bookIds.length()-1));
					Map map = HttpUtil.getMapData(this, "synchonizationReadPage.action", params);
					if (books != null) {
						if (map.get("result").equals("0")) {
							List<Map> data = (List<Map>) map.get("data");
							for (Map<String, Object> book : books) {
								for (Map<String, Object> pageMap : data) {
									// Ids are compared as strings, so a numeric id from the server
									// matches the same id stored as text.
									if (book.get("bookId").toString().equals(pageMap.get("bookId").toString())) {
										bookInfoDao.updateReadPage(book.get("bookId").toString(), (Integer)pageMap.get("readPage"));
									}
								}
							}
						}
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
