package com.pelviro.digitallibrary.data.dao;

import android.content.ContentValues;
import android.content.Context;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * Reader notes (PDF/TXT): one row per note. "context" holds the note XML, "annotationIndex" its
 * NoteID, and "serverId" is "-1" until the server has confirmed the upload.
 */
public class BookNoteDao {
	private String table = "t_book_booknote";
	/** Server rows carry fields the table does not keep; only these columns are stored. */
	private static final List<String> COLUMNS = Arrays.asList("bookId", "pageNum", "context",
			"serverId", "annotationIndex", "lastSyncTime", "type");
	private BaseDao dao = null;

	public BookNoteDao(Context ctx) {
		dao = new BaseDao(ctx);
	}

	public void add(Map<String, Object> data){
		ContentValues values = new ContentValues();
		for(String key : data.keySet()){
			if(!COLUMNS.contains(key)){
				continue;
			}
			Object value = data.get(key);
			// Null values are stored as "", never SQL NULL, which is why the queries test for ''
			// as well as null.
			values.put(key, value != null ? value.toString() : "");
		}
		// Keys outside COLUMNS were skipped, so an "id" in data is never written.
		dao.add(table, "", values);
	}

	public void delete(String id){
		dao.detele(table, "id = ?", id);
	}

	/** 删除某本书中 NoteID 为 annotationIndex 的笔记 */
	public void deleteByNoteId(String bookId, String annotationIndex){
		dao.detele(table, "bookId = ? and annotationIndex = ?", bookId, annotationIndex);
	}

	/** 删除某本书中已上传到服务器的笔记 */
	public void DeleteByServerid(String bookId){
		// Rows whose serverId is null, '' or '-1' are local and kept.
		dao.detele(table, "bookId = ? and serverId is not null and serverId <> '' and serverId <> '-1'", bookId);
	}

	/**
	 * Deletes the local (not uploaded) note with this NoteID and content when another note of the
	 * book has the same content, keeping an uploaded copy before a local one.
	 * @return true when the note was deleted
	 */
	public boolean deleteDuplicateNotes(String bookId, String annotationIndex, String context){
		// The sort key is 0 for uploaded rows and 1 for local ones, then lowest id. Example: local
		// id 5 and uploaded id 7 with equal content keep 7.
		String sql = "select * from " + table + " where bookId = ? and context = ? "
				+ "order by (serverId is null or serverId = '' or serverId = '-1'), id";
		List<Map<String, Object>> list = dao.findList(sql, bookId, context);
		// With fewer than two rows of this content there is no duplicate.
		if(list == null || list.size() < 2){
			return false;
		}
		// The kept row is never deleted, even if it is itself a local row with this NoteID.
		// Duplicates with other NoteIDs are left alone.
		String keepId = list.get(0).get("id").toString();
		// Counted first so the return value tells whether a row was actually deleted.
		long count = dao.count("select count(*) from " + table + " where bookId = ? and annotationIndex = ? and context = ? "
				+ "and (serverId is null or serverId = '' or serverId = '-1') and id <> ?", bookId, annotationIndex, context, keepId);
		if(count == 0){
			return false;
		}
		dao.detele(table, "bookId = ? and annotationIndex = ? and context = ? "
				+ "and (serverId is null or serverId = '' or serverId = '-1') and id <> ?", bookId, annotationIndex, context, keepId);
		return true;
	}

	/** 某本书的全部笔记，没有时返回 null */
	public List<Map<String, Object>> findist(String bookId){
		String sql = "select * from " + table + " where bookId = ? order by id";
		return dao.findList(sql, bookId);
	}

	/** 某一页的笔记；没有时返回空列表（调用方直接遍历） */
	public List<Map<String, Object>> findPageNumList(String bookId, String pageNum){
		String sql = "select * from " + table + " where bookId = ? and pageNum = ? order by id";
		List<Map<String, Object>> list = dao.findList(sql, bookId, pageNum);
		return list != null ? list : new ArrayList<Map<String, Object>>();
	}

	/** 最近一次同步的笔记在第一个，没有同步过时返回 null */
	public List<Map<String, Object>> findlatestTime(String bookId){
		String sql = "select * from " + table + " where bookId = ? and lastSyncTime is not null and lastSyncTime <> '' "
				+ "order by lastSyncTime desc";
		return dao.findList(sql, bookId);
	}

	public List<Map<String, Object>> findListByServerid(String bookId, String serverId){
		String sql = "select * from " + table + " where bookId = ? and serverId = ?";
		return dao.findList(sql, bookId, serverId);
	}

	/** 尚未上传到服务器的笔记 */
	public List<Map<String, Object>> findListNoServerid(String bookId){
		String sql = "select * from " + table + " where bookId = ? and (serverId is null or serverId = '' or serverId = '-1') order by id";
		return dao.findList(sql, bookId);
	}

	/** NoteID 最大的笔记在第一个，没有笔记时返回 null */
	public List<Map<String, Object>> findBookNoteMaxId(String bookId){
		String sql = "select * from " + table + " where bookId = ? and annotationIndex is not null and annotationIndex <> '' "
				+ "order by cast(annotationIndex as integer) desc limit 1";
		return dao.findList(sql, bookId);
	}

	/** 更新笔记内容（XML） */
	public void updata(String id, String context){
		ContentValues values = new ContentValues();
		values.put("context", context);
		dao.update(table, values, "id = ?", id);
	}

	public void updataannotationIndex(String id, String annotationIndex){
		ContentValues values = new ContentValues();
		values.put("annotationIndex", annotationIndex);
		dao.update(table, values, "id = ?", id);
	}

	/** 记录服务器返回的笔记 id */
	public void updataServerId(String id, String serverId){
		ContentValues values = new ContentValues();
		values.put("serverId", serverId);
		dao.update(table, values, "id = ?", id);
	}
}
