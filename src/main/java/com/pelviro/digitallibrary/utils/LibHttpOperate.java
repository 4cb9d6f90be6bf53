/*
 * Implements the reader and media-player callbacks by doing a local step first and then starting a
 * new thread that posts to a server action through HttpUtil.getMapData. The local step is a DAO
 * update, a broadcast, or both, and runs on the calling thread. Note lists and new-note server ids
 * come back through static setters on the PDF viewer when the request's "type" is "1" and the text
 * viewer when it is "2". Media progress is saved and sent only when ten seconds have passed,
 * playback hits its end, or the file changes. Reading time is split into 24 hourly buckets, merged
 * with stored unsent records and sent as one JSON list.
 */
package com.pelviro.digitallibrary.utils;

import android.content.Context;
import android.content.Intent;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.jalriria.BookReadHttpOperate;
import com.zalratec.bookreadpdf.bookreadslideview.PDFViewShowActivity;
import com.zalratec.bookreadtxt.bookslidview.BookReadViewShow;
import com.pelviro.digitallibrary.data.dao.BookInfoDao;
import com.pelviro.digitallibrary.data.dao.BookReadTimeDao;
import com.pelviro.digitallibrary.data.dao.MediaInfoDao;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ycan.ycanmediaplay.MediaPlayCall;

/**
 * Bridges reader and media player callbacks to local DAOs, broadcasts and background HTTP calls.
 * A note's add, delete or update carries its own params; every other request's params sit in a
 * field that its Runnable reads later, so a second call before the thread runs replaces the params
 * the first thread will send.
 */
public class LibHttpOperate implements BookReadHttpOperate, MediaPlayCall {
	/**
	 * Serves as the Android context for every DAO, broadcast and HTTP call, including those made
	 * later from the worker threads.
	 */
	private Context mContext = null;

	private Map<String, Object> mapSynchReadParams = null;
	private Map<String, Object> mapBookNoteParams = null;
	private Map<String, Object> mapSyncBookNoteParams = null;
	private Map<String, Object> mapSynchMediaPlayParams = null;
	private Map<String, Object> mapAddUserReadBookTimeParams = null;
	/**
	 * These two are set by AddUserReadBookTime and read by its thread afterwards, so a newer call
	 * replaces them before an older thread may use them.
	 */
	private BookReadTimeDao mBookReadTimeDao = null;
	private Map<String, Object> mapreadtime = null;

	public LibHttpOperate(Context context) {
		this.mContext = context;
	}

	/**
	 * 同步阅读进度
	 */
	@Override
	public void SynchReadSchedule(final Map<String, Object> params) {
		// Saves the page and time locally before any network work, so the local record does not
		// depend on the server call; bookId, pageNum and maxPage must be present, and the numbers
		// must be integer strings.
		BookInfoDao bookInfoDao = new BookInfoDao(mContext);
		bookInfoDao.updateReadRecord(params.get("bookId").toString(),
				new Date().getTime(),
				Integer.valueOf(params.get("pageNum").toString()),
				Integer.valueOf(params.get("maxPage").toString()));

		mapSynchReadParams = params;
		// 广播阅读进度
		Intent intent = new Intent();
		// Integer percentage, truncated: page 37 of 120 gives 3700 / 120 = 30. A maxPage of 0
		// throws ArithmeticException here, after the local record is already saved.
		int rate = (Integer.parseInt(params.get("pageNum").toString()) * 100)
				/ Integer.parseInt(params.get("maxPage").toString());
		intent.putExtra("rate", rate);
		intent.putExtra("bookId", params.get("bookId").toString());
		intent.setAction("com.pelviro.digitallibrary.book.read");
		mContext.sendBroadcast(intent);

		// The thread reads mapSynchReadParams when it runs, not the params passed here.
		new Thread(SynchReadScheduleRun).start();

	}

	/**
	 * 得到笔记详情
	 */
	@Override
	public void GetBookNoteDetails(Map<String, Object> params) {

		// The thread needs bookId and type in these params as well as whatever the server action
		// expects.
		mapBookNoteParams = params;
		new Thread(GetBookNoteDetailsRun).start();

	}

	/**
	 * 同步笔记信息
	 */
	@Override
	public void SyncUserBookNote(Map<String, Object> params) {
		mapSyncBookNoteParams = params;
		new Thread(SyncUserBookNoteRun).start();

	}

	/**
	 * 添加笔记信息
	 */
	@Override
	public void AddUserBookNote(Map<String, Object> params) {
		BookInfoDao bookInfoDao = new BookInfoDao(mContext);
		// Adjusts the local note count before the server is contacted; nothing here reverts it if
		// the request fails. Each add gets its own Runnable holding its params.
		bookInfoDao.syncNoteCount(params.get("bookId").toString(), 1);

		new Thread(new AddUserBookNoteRun(params)).start();

	}

	@Override
	public void ShareNote(String str) {
		ShareUtil.shareImageFile(mContext, str);
	}

	/**
	 * 删除笔记信息
	 */
	@Override
	public void DeleteUserBookNote(Map<String, Object> params) {
		BookInfoDao bookInfoDao = new BookInfoDao(mContext);
		// Same local step as adding a note, with -1, done before the request.
		bookInfoDao.syncNoteCount(params.get("bookId").toString(), -1);

		new Thread(new DeleteUserBookNoteRun(params)).start();

	}

	/**
	 * 更新笔记信息
	 */
	@Override
	public void UpdateUserBookNote(Map<String, Object> params) {
		// Unlike add and delete, an update changes nothing locally.
		new Thread(new UpdateUserBookNoteRun(params)).start();

	}

	/**
	 * 进度更新
	 */
	private long lastSyncTime = 0;
	/**
	 * With lastSyncTime at 0 the first call always passes the ten-second check. These ids remember
	 * the file last saved, so switching file forces a save and a read-record update.
	 */
	private String lastMediaId = "";
	private String lastMediaFileId = "";

	@Override
	public void SynchMediaPlaySchedule(Map<String, Object> params) {

		String mediaId = params.get("mediaId").toString();
		String mediaFileId = params.get("mediaFileId").toString();
		// Both times must be long strings; the progress saved below is mediaCurrTime / 1000,
		// truncated, so 65400 becomes 65.
		long mediaCurrTime = Long.parseLong(params.get("mediaCurrTime").toString());
		long mediaTotalTime = Long.parseLong(params.get("mediaTotalTime")
				.toString());

		// Stored on every call, including throttled ones, so the sync thread sends whatever the
		// latest call set, not necessarily the call that started it.
		mapSynchMediaPlayParams = params;
		// 广播播放进度
		Intent intent = new Intent();
		intent.putExtra("mediaId", mediaId);
		intent.putExtra("mediaFileId", mediaFileId);
		intent.putExtra("mediaCurrTime", mediaCurrTime);
		intent.putExtra("mediaTotalTime", mediaTotalTime);
		intent.putExtra("isPlaying", (Boolean) params.get("mediaPlayState"));
		intent.setAction("com.pelviro.digitallibrary.audio.synctime");
		mContext.sendBroadcast(intent);

		// 每10秒、播放结束或切换文件时才保存并同步进度
		if ((System.currentTimeMillis() - lastSyncTime) > 10000
				|| mediaCurrTime == mediaTotalTime
				|| (!lastMediaId.equals(mediaId))
				|| (!lastMediaFileId.equals(mediaFileId))) {
			// Example: calls 3 s apart on the same file and mid-playback skip this block and only
			// broadcast; reaching mediaCurrTime == mediaTotalTime saves at once.
			MediaInfoDao mediaInfoDao = new MediaInfoDao(mContext);

			mediaInfoDao.updateMediaFileProgress(mediaId, mediaFileId,
					mediaCurrTime / 1000);
			if ((!lastMediaId.equals(mediaId))
					|| (!lastMediaFileId.equals(mediaFileId))) {
				lastMediaId = mediaId;
				lastMediaFileId = mediaFileId;
				Map<String, Object> _mm = mediaInfoDao.findMediaFile(mediaId,
						mediaFileId);
				// The file's position is stored relative to the media's start index and 1-based:
				// mediaIndex 7 with start index 5 gives 3. A null result from findMediaFile throws
				// here.
				int tt = Integer.parseInt(_mm.get("mediaIndex").toString());
				tt = tt - mediaInfoDao.getStartIndex(mediaId);
				mediaInfoDao.updateReadRecord(mediaId,
						System.currentTimeMillis(), tt + 1);
			}
			// The ten-second window restarts only when a save actually happens.
			lastSyncTime = System.currentTimeMillis();
			new Thread(SynchMediaPlayScheduleRun).start();
		}
	}

	@Override
	public void MediaControl(Map<String, Object> Params) {
		String mediaId = Params.get("mediaId").toString();
		String mediaTitle = Params.get("mediaTitle").toString();
		// type must be an Integer in the map; any other type throws ClassCastException.
		int state = (Integer) Params.get("type");

		// 广播状态信息
		Intent intent = new Intent();
		intent.putExtra("mediaId", mediaId);
		intent.putExtra("fileName", mediaTitle);
		intent.putExtra("type", state);
		intent.setAction("com.pelviro.digitallibrary.audio.state");
		mContext.sendBroadcast(intent);
	}

	/**
	 * 同步阅读进度线程
	 * 
	 */
	private Runnable SynchReadScheduleRun = new Runnable() {
		// Failures are only printed; progress stays saved locally but is not resent until the next
		// sync.
		public void run() {
			try {
				HttpUtil.getMapData(mContext,
						"readBookSynchronize.action", mapSynchReadParams);
			} catch (Exception e) {
				e.printStackTrace();
			}

		};
	};

	/**
	 * 得到笔记详情线程
	 * 
	 */
	private Runnable GetBookNoteDetailsRun = new Runnable() {
		public void run() {
			try {
				Map map = HttpUtil.getMapData(mContext,
						"getUserBookNoteDetails.action", mapBookNoteParams);
				// The server's itemCount goes to the same syncNoteCount that add and delete call
				// with 1 and -1.
				int itemCount = Integer.parseInt(map.get("itemCount").toString());
				BookInfoDao bookInfoDao = new BookInfoDao(mContext);
				bookInfoDao.syncNoteCount(mapBookNoteParams.get("bookId").toString(), itemCount);
				List list = (List) map.get("uBNotes");

				// A type other than "1" or "2" updates the count but hands the list to no viewer.
				if (mapBookNoteParams.get("type").toString().equals("1")) {
					PDFViewShowActivity.setBookNotesData(list);
				} else if (mapBookNoteParams.get("type").toString()
						.equals("2")) {
					BookReadViewShow.setBookNotesData(list);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

		};
	};

	/**
	 * 同步笔记信息线程
	 * 
	 */
	private Runnable SyncUserBookNoteRun = new Runnable() {
		public void run() {
			try {
				Map map = HttpUtil.getMapData(mContext,
						"syncUserBookNote.action", mapSyncBookNoteParams);

				List list = null;
				// Only result "1" carries annotations; any other result gives the viewer null.
				if (map.get("result").toString().equalsIgnoreCase("1")) {
					// 有更新内容
					list = (List) map.get("annotations");
				}
				if (mapSyncBookNoteParams.get("type").toString().equals("1")) {
					PDFViewShowActivity.setBookNotesData(list);
				} else {
					// 设置笔记(txt)
					if (mapSyncBookNoteParams.get("type").toString()
							.equals("2")) {
						BookReadViewShow.setBookNotesData(list);
					}
				}

			} catch (Exception e) {
				// On any failure the matching viewer is still called, with null.
				if (mapSyncBookNoteParams.get("type").toString().equals("1")) {
					PDFViewShowActivity.setBookNotesData(null);
				} else {
					if (mapSyncBookNoteParams.get("type").toString()
							.equals("2")) {
						BookReadViewShow.setBookNotesData(null);
					}
				}
				e.printStackTrace();
			}

		};
	};

	/**
	 * 添加笔记信息
	 * 
	 */
	private class AddUserBookNoteRun implements Runnable {
		private final Map<String, Object> mapAddUserBookNoteParams;

		AddUserBookNoteRun(Map<String, Object> params) {
			mapAddUserBookNoteParams = params;
		}

		public void run() {
			try {
				Map map = HttpUtil.getMapData(mContext,
						"addUserBookNote.action", mapAddUserBookNoteParams);
				// Here success is result "0", unlike the sync action where "1" means data. The
				// server id and the local bookdaoId go to the viewer together.
				if (map.get("result").toString().equalsIgnoreCase("0")) {
					String bookNoteServerID = map.get("id").toString();

					String bookNoteLibId = mapAddUserBookNoteParams
							.get("bookdaoId").toString();

					if (mapAddUserBookNoteParams.get("type").toString()
							.equals("1")) {
						PDFViewShowActivity.setBookNotesServerId(
								bookNoteServerID, bookNoteLibId);
					} else if (mapAddUserBookNoteParams.get("type").toString()
							.equals("2")) {
						BookReadViewShow.setBookNotesServerId(bookNoteServerID,
								bookNoteLibId);

					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

		};
	};

	/**
	 * 删除笔记信息线程
	 * 
	 */
	private class DeleteUserBookNoteRun implements Runnable {
		private final Map<String, Object> mapDeleteUserBookNoteParams;

		DeleteUserBookNoteRun(Map<String, Object> params) {
			mapDeleteUserBookNoteParams = params;
		}

		public void run() {
			try {
				HttpUtil.getMapData(mContext,
						"deleteUserBookNote.action",
						mapDeleteUserBookNoteParams);
			} catch (Exception e) {
				e.printStackTrace();
			}

		};
	};

	/**
	 * 更新笔记信息线程
	 * 
	 */
	private class UpdateUserBookNoteRun implements Runnable {
		private final Map<String, Object> mapUpdateUserBookNoteParams;

		UpdateUserBookNoteRun(Map<String, Object> params) {
			mapUpdateUserBookNoteParams = params;
		}

		public void run() {
			try {
				HttpUtil.getMapData(mContext,
						"updateUserBookNote.action",
						mapUpdateUserBookNoteParams);
			} catch (Exception e) {
				e.printStackTrace();
			}

		};
	};

	/**
	 * 进度更新线程
	 * 
	 */
	private Runnable SynchMediaPlayScheduleRun = new Runnable() {
		public void run() {
			try {
				// The value of get("1") is discarded; only the request matters.
				HttpUtil.getMapData(mContext,
						"playMediaSynchronize.action", mapSynchMediaPlayParams).get("1");
			} catch (Exception e) {
				e.printStackTrace();
			}
		};
	};

	// 记录本次阅读时长
	@Override
	public void AddUserReadBookTime(String bookId, String startReadData) {
		mapreadtime = new HashMap<String, Object>();
		// startReadData must have six dash-separated numeric parts in yyyy-MM-dd-HH-mm-ss order,
		// or parsing throws before anything is sent.
		String[] _str = startReadData.split("-");
		long _year = Long.parseLong(_str[0]);
		long _month = Long.parseLong(_str[1]);
		long _day = Long.parseLong(_str[2]);
		long _hour = Long.parseLong(_str[3]);
		long _minute = Long.parseLong(_str[4]);
		long _second = Long.parseLong(_str[5]);
		// The current time is formatted in the same pattern and split, so start and end can be
		// compared field by field.
		SimpleDateFormat formDate = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss");
		Date date = new Date();
		String currDate = formDate.format(date);
		String[] _strs = currDate.split("-");
		long _year2 = Long.parseLong(_strs[0]);
		long _month2 = Long.parseLong(_strs[1]);
		long _day2 = Long.parseLong(_strs[2]);
		long _hour2 = Long.parseLong(_strs[3]);
		long _minute2 = Long.parseLong(_strs[4]);
		long _second2 = Long.parseLong(_strs[5]);
		// 用于计算两时间差
		try {
			Date beforeDate = formDate.parse(startReadData);
			java.util.Date afterDate = formDate.parse(currDate);
			long result = afterDate.getTime() - beforeDate.getTime();
			// Whole hours; sessions of 24 hours or more are dropped. A parse failure only logs and
			// goes on.
			int hours = (int) (Math.round(result) / 1000 / 3600);
			if (hours >= 24) {
				return;
			}
		} catch (ParseException e) {
			e.printStackTrace();
		}
		long totalSecond = 0;// 获取总时间
		mBookReadTimeDao = new BookReadTimeDao(mContext);
		List<Map<String, Object>> oldlist = mBookReadTimeDao.findAll();
		// Same hour and day: only that hour's bucket is filled. 10:05:30 to 10:20:10 gives
		// (20-5)*60 + (10-30) = 880 seconds in h10.
		if (_hour == _hour2 && _day == _day2) {
			for (int k = 0; k < 24; k++) {
				long hms = 0;
				if (_hour == k) {
					hms = (_minute2 - _minute) * 60
							+ (_second2 - _second);
				}
				totalSecond += hms;
				mapreadtime.put("h" + String.valueOf(k), hms);
			}
		} else {
			// Different hours: the start hour gets the rest of its hour, the end hour its elapsed
			// part, and full hours in between get 3600. 09:50:20 to 11:10:05 gives h9 = 9*60 + 40
			// = 580, h10 = 3600, h11 = 605, total 4785.
			long hms = 0;
			for (int k = 0; k < 24; k++) {
				if (_hour == k) {
					hms = (60 - _minute - 1) * 60
							+ (60 - _second);
				} else if (_hour2 == k) {
					hms = _minute2 * 60 + _second2;
				} else if (_hour < _hour2) {
					if (k > _hour && k < _hour2) {
						hms = 3600;
					} else {
						hms = 0;
					}
				} else if (_hour <= _hour2 && _day == _day2) {
					hms = 0;
				} else {
					// Start hour after end hour means the span crossed midnight: 23:30:00 to
					// 01:15:00 gives h23 = 1800, h0 = 3600, h1 = 900, total 6300.
					if (k > _hour || k < _hour2) {
						hms = 3600;
					} else {
						hms = 0;
					}
				}
				mapreadtime.put("h" + String.valueOf(k), hms);
				totalSecond += hms;
			}
		}
		mapreadtime.put("bookId", bookId);
		// Parts are parsed longs, so leading zeros are dropped: "03" and "05" become 3 and 5.
		mapreadtime.put("startReadData", _year + "-" + _month + "-" + _day);
		mapreadtime.put("totalSecond", totalSecond);
		mapreadtime.put("readTimes", 1);
		mapreadtime.put("totalDays", 1);
		// The new record comes first, followed by every record still stored from earlier failed
		// sends, so the server gets all pending time at once.
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		list.add(mapreadtime);
		if(oldlist!=null){
			list.addAll(oldlist);
		}
		String str = "";
		ObjectMapper mapper = new ObjectMapper();
		try {
			str = mapper.writeValueAsString(list);
		} catch (JsonProcessingException e1) {
			e1.printStackTrace();
		}
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("data", str);
		mapAddUserReadBookTimeParams = params;
		new Thread(AddUserReadBookTimeRun).start();
	}

	/**
	 * 更新阅读时长线程
	 * 
	 */
	private Runnable AddUserReadBookTimeRun = new Runnable() {
		public void run() {
			try {
				Map map = HttpUtil.getMapData(mContext,
						"addUserReadBookTime.action",
						mapAddUserReadBookTimeParams);
				if (map != null
						&& map.get("result").toString().equalsIgnoreCase("1")) {
					// A "1" reply means every stored record was included in this request, so the
					// table is emptied. Any other reply, including null, stores only the new
					// record for the next send. An exception stores nothing.
					mBookReadTimeDao.deleteAll();
				} else {
					mBookReadTimeDao.add(mapreadtime);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		};
	};

}
