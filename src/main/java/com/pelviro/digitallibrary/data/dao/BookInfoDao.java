/*
 * Stores downloaded books in t_book_bookinfo, keyed by bookId: download sizes, reading position,
 * note counts and license fields. findOne decrypts the license fields, and getBookState builds on
 * it by combining the row, the file on disk, the expiry date and the download progress into one
 * state code. Multi-id calls turn a comma-separated id string into bound "?" parameters.
 */
package com.pelviro.digitallibrary.data.dao;

import android.content.ContentValues;
import android.content.Context;

import com.pelviro.digitallibrary.utils.AESEncryptUtil;
import com.pelviro.digitallibrary.utils.StringUtils;
import com.velvalix.frame.diandu.config.Settings;

import java.io.File;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class BookInfoDao extends BaseResourceDao{
	
	private Date now = null;
	private DateFormat df = null;
	
	public BookInfoDao(Context ctx) {
		super(ctx);
		tableName = "t_book_bookinfo";
	}
	
	public void updateDownloadsize(String bookId, long downloadSize){
		ContentValues values = new ContentValues();
		values.put("downloadSize", downloadSize);
		dao.update(tableName, values, "bookId = ?", bookId);
	}
	
	public void updateFileSize(String bookId, long fileSize){
		ContentValues values = new ContentValues();
		values.put("fileSize", fileSize);
		dao.update(tableName, values, "bookId = ?", bookId);
	}
	
	/**
	 * 记录阅读时间和阅读的位置
	 * @param bookId
	 * @param lastReadTime
	 * @param pageNum
	 * @param totalPage
	 */
	public void updateReadRecord(String bookId, long lastReadTime, int pageNum, int totalPage){
		ContentValues values = new ContentValues();
		values.put("lastReadTime", lastReadTime);
		values.put("pageNum", pageNum);
		values.put("totalPage", totalPage);
		dao.update(tableName, values, "bookId = ?", bookId);
	}
	
	/**
	 * @param bookId
	 * @param lastReadTime
	 */
	public void updateReadTime(String bookId, long lastReadTime){
		ContentValues values = new ContentValues();
		values.put("lastReadTime", lastReadTime);
		dao.update(tableName, values, "bookId = ?", bookId);
	}
	
	/**
	 * @param bookId
	 * @param pageNum
	 */
	public void updateReadPage(String bookId, int pageNum){
		ContentValues values = new ContentValues();
		values.put("pageNum", pageNum);
		dao.update(tableName, values, "bookId = ?", bookId);
	}
	
	public void delete(String bookId){
		dao.detele(tableName, "bookId = ?", bookId);
	}
	
	public void deleteByIds(String bookIds){
		String[] ids = splitIds(bookIds);
		// The ids are passed as bound arguments; for example "'a','b'" deletes with "bookId in
		// (?,?)" and the values a and b.
		dao.detele(tableName, "bookId in (" + placeholders(ids.length) + ")", ids);
	}
	
	private String[] splitIds(String bookIds){
		// Each piece is trimmed and one pair of surrounding single quotes is removed, so "'x', y"
		// gives x and y; a lone "'" is kept because it is shorter than 2 characters.
		String[] ids = bookIds.split(",");
		for(int i = 0; i < ids.length; i++){
			String id = ids[i].trim();
			if(id.length() >= 2 && id.startsWith("'") && id.endsWith("'")){
				id = id.substring(1, id.length() - 1);
			}
			ids[i] = id;
		}
		return ids;
	}
	
	/**
	 * This builds count comma-separated markers, so 3 gives "?,?,?" and 0 gives an empty string.
	 */
	private String placeholders(int count){
		StringBuilder sb = new StringBuilder();
		for(int i = 0; i < count; i++){
			sb.append(i == 0 ? "?" : ",?");
		}
		return sb.toString();
	}
	
	public Map<String, Object> findOne(String bookId){
		String sql = "select * from " + tableName + " where bookId = ?";
		Map<String, Object> dataMap = dao.findOne(sql, bookId);
		if(dataMap != null){
			// Only rows that exist are decrypted; no row returns null.
			return putLicense(dataMap);
		}
		return dataMap;
	}
	
	/**
	 * 查找最近一次阅读的记录
	 * @return
	 */
	public List<Map<String, Object>> findLastRead(){
		// Only rows with a positive lastReadTime count as read, and the result has at most one
		// entry, or is null if none.
		String sql = "select * from " + tableName + " where lastReadTime > 0 order by lastReadTime desc limit 1";
		return dao.findList(sql);
	}
	
	public List<Map<String, Object>> findListByIds(List<String> bookIds){
		return findListByIds(StringUtils.join(bookIds, ","));
	}
	
	public List<Map<String, Object>> findListByIds(String bookIds){
		String[] ids = splitIds(bookIds);
		String sql = "select * from " + tableName + " where bookId in (" + placeholders(ids.length) + ")";
		return dao.findList(sql, ids);
	}
	
	public List<Map<String, Object>> findList(){
		String sql = "select * from " + tableName + " order by id desc";
		return dao.findList(sql);
	}
	
	public List<Map<String, Object>> findListWithOrder(String orderBy){
		// A blank orderBy falls back to findList; otherwise the text goes straight into the ORDER
		// BY clause.
		if(!StringUtils.isNoneBlank(orderBy)){
			return findList();
		}
		String sql = "select * from " + tableName + " order by " + orderBy;
		return dao.findList(sql);
	}
	
	public Map<String, Object> findLicense(String bookId){
		// This returns the stored expiredDate and key without putLicense, so they are still
		// encrypted.
		String sql = "select bookId, expiredDate, key from " + tableName + " where bookId = ?";
		Map<String, Object> dataMap = dao.findOne(sql, bookId);
		return dataMap;
	}
	
	public List<Map<String, Object>> findList(String bookName){
		String sql = "select * from " + tableName + " where bookName like ? order by id desc";
		return dao.findList(sql, "%" + bookName + "%");
	}
	
	public int getBookState(String bookId){
		int bookState = BOOK_STATE_NOTEXIST;
		Map<String, Object> dataMap = findOne(bookId);
		if(dataMap == null){
			return bookState;
		}
		// The state stays NOTEXIST when there is no row or the file at "path" is missing.
		File file = new File(dataMap.get("path").toString());
		if(!file.exists()){
			return bookState;
		}
		String expiredDateStr = dataMap.get("expiredDate").toString();
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		// findOne has already decrypted expiredDate, which is parsed here as "yyyy-MM-dd
		// HH:mm:ss".
		if(isExpired(expiredDateStr, new Date(), format)){
			bookState = BOOK_STATE_EXPIRED;
		}else{
			long downloadSize = Long.valueOf(dataMap.get("downloadSize").toString());
			long fileSize = Long.valueOf(dataMap.get("fileSize").toString());
			// Equal sizes are checked first, so 0 of 0 counts as downloaded; 0 of a larger size
			// gives DOWNLOADING; for example 250 of 1000 gives -25.
			if(downloadSize == fileSize){
				bookState = BOOK_STATE_DOWNLOADED;
			}else if(downloadSize == 0){
				bookState = BOOK_STATE_DOWNLOADING;
			}else{
				// 负数表示下载进度百分比
				bookState = -(int) (downloadSize * 100 / fileSize);
			}
		}
		return bookState;
	}
	
	public boolean isExpired(String expiredDateStr, Date now, DateFormat format){
		try {
			// This is true only when now is strictly after the expiry; unparseable text returns
			// false, so such a book is treated as not expired.
			if(now.after(format.parse(expiredDateStr))){
				return true;
			}
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return false;
	}
	
	protected Map<String, Object> putLicense(Map<String, Object> dataMap){
		try {
			String encryptExpiredDate = dataMap.get("expiredDate").toString();
			// Both fields are decrypted with the same key from Settings; if decryption fails, the
			// rest is skipped and the encrypted text is left in the map.
			String expiredDate = AESEncryptUtil.decrypt(encryptExpiredDate, Settings.key("YOUR_LICENSE_AES_KEY"));
			dataMap.put("expiredDate", expiredDate);
			String encryptkey = dataMap.get("key").toString();
			String key = AESEncryptUtil.decrypt(encryptkey, Settings.key("YOUR_LICENSE_AES_KEY"));
			dataMap.put("key", key);
		} catch(Exception e){
			e.printStackTrace();
		}
		return dataMap;
	}
	
	public void syncNoteCount(String bookId, int noteCount){
		ContentValues values = new ContentValues();
		values.put("noteCount", noteCount);
		dao.update(tableName, values, "bookId = ?", bookId);
	}
	
	public void updateNoteCount(String bookId, int num){
		// This reads, adds and writes with no transaction; the result is clamped at 0, so a count
		// of 2 with num -5 stores 0.
		int count = getNoteCount(bookId) + num;
		if(count < 0){
			count = 0;
		}
		ContentValues values = new ContentValues();
		values.put("noteCount", count);
		dao.update(tableName, values, "bookId = ?", bookId);
	}
	
	public int getNoteCount(String bookId){
		String sql = "select noteCount from " + tableName + " where bookId = ?";
		Map<String, Object> dataMap = dao.findOne(sql, bookId);
		// A missing book reports 0 notes.
		if(dataMap == null){
			return 0;
		}else{
			return Integer.parseInt(dataMap.get("noteCount").toString());
		}
	}
}
