/*
 * Creates and migrates the app's SQLite schema. getInstance keeps a single helper for the process
 * and remembers the most recent caller's Context. SQLiteOpenHelper then runs onCreate or onUpgrade
 * when getReadableDatabase or getWritableDatabase first opens the file. onCreate builds the tables
 * and seeds the t_sys_setting row from m_context, so a getInstance call must come before the first
 * open. onUpgrade adds the columns for version 31, then drops and rebuilds t_book_bookdiandu and
 * t_sys_config with the definitions onCreate uses.
 */
package com.pelviro.digitallibrary.data.helper;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Environment;
import android.util.Log;

import com.pelviro.digitallibrary.utils.GloabFunc;

/**
 * Hands out one shared helper per process so every caller opens the same "data.db" at schema
 * version 31.
 */
public class DBOpenHelper extends SQLiteOpenHelper {
	private static final String DBNAME = "data.db"; //数据库名称
	private static final int VERSION = 31;   //数据库版本号
	/**
	 * Created on the first getInstance call and returned unchanged after that, so Contexts passed
	 * in later calls never reach the SQLiteOpenHelper constructor.
	 */
	private static DBOpenHelper instance;
	/**
	 * Replaced on every getInstance call with the Context exactly as passed, not its application
	 * context. onCreate reads it for the package name and the screen check, so it holds whichever
	 * caller came last before the database was first opened.
	 */
	private static Context m_context;

	private DBOpenHelper(Context context) {
		super(context, DBNAME, null, VERSION);
	}

	public static  DBOpenHelper getInstance(Context context) {

		if (instance == null) {
			instance = new DBOpenHelper(context.getApplicationContext());
		}
		m_context = context;
		return instance;
	}

	/**
	 * Runs once, inside SQLiteOpenHelper's transaction, when data.db does not exist yet. A fresh
	 * install never goes through onUpgrade, so every column that onUpgrade adds must also appear
	 * in these statements.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		String sql01 = "create table t_sys_config (id integer primary key autoincrement,server text, " +
				"userId text, account text, password text, token text, portrait text, productcode text, activitycode text, diandustate text, dianduerrorcode text," +
				"userType integer)";
		String sql02 = "create table t_book_bookinfo(id integer primary key autoincrement, bookId text, bookName text, bookCover text, coverPath text, " +
				"fileSize integer, downloadSize integer, path text, fileType text, pageNum integer, totalPage integer, author text, expiredDate text, " +
				"key text, isScored integer, lastReadTime integer, noteCount integer)";
		String sql03 = "create table t_book_mediainfo(id integer primary key autoincrement, mediaId text, title text, headImage text, headImagePath text, " +
				"fileSize integer, downloadSize integer, path text, type text, progress integer, totalSectionCount integer, author text, parentId integer, duration integer, " +
				"reciter text, remark text, mediaIndex integer,isScored integer, lastReadTime integer, expiredDate text, key text)";
		String sql04 = "create table t_book_selfresinfo (id integer primary key autoincrement,selfResId text, title text, author text, userName text, " +
				"createTime text, headPortrait text, coverPath text, downloadSize integer, fileSize integer, fileName text, type text, path text, " +
				"lastReadTime integer, pageNum integer, totalPage integer, expiredDate text, key text)";
		String sql05 = "create table t_book_bookmark(id integer primary key autoincrement, bookId text, createTime text, pageNum text, content text)";
		// Row id "0" holds the TXT reader's settings and row id "1" the PDF reader's.
		String sql06 = "create table t_txt_settings(id integer primary key autoincrement, fontSize text, font text, color text, style text, background text, mode text, brightness text, viewtype text)";
		String sql07 = "create table t_peronage_message(id integer primary key autoincrement, messageId text)";
		String sql08 = "create table t_sys_setting(id integer primary key autoincrement, fileDir text, sysColor text)";
		db.execSQL(sql01);
		db.execSQL(sql02);
		db.execSQL(sql03);
		db.execSQL(sql04);
		db.execSQL(sql05);
		db.execSQL(sql06);
		db.execSQL(sql07);
		db.execSQL(sql08);
		// The notes table uses the same statement as onUpgrade, so fresh and upgraded databases
		// get an identical definition.
		db.execSQL(SQL_BOOKNOTE);
		//系统设置初始化
		ContentValues values = new ContentValues();
		// Gives the single settings row the fixed id 1 instead of an autoincrement value.
		values.put("id", 1);
		// The folder ends with a slash, so a suffix such as the "videos/" that
		// DownloadMediaService appends forms a subfolder path. For package "p" the value is the
		// external storage root followed by /Android/data/p/DigitalLibrary/.
		values.put("fileDir", Environment.getExternalStorageDirectory() + "/Android/data/"
				+ m_context.getPackageName() + "/DigitalLibrary/");
		if (new GloabFunc(m_context).IsInkScreen()) {
			values.put("sysColor", "#f8f8ff");
		}else {
			values.put("sysColor", "#76C7C0");
		}
		db.insert("t_sys_setting", "",values);

		// One row per book, with 24 integer columns h0 to h23 beside the totals. onUpgrade never
		// touches this table, so its layout comes only from a fresh install.
		String sql10 = "create table t_book_bookreadtime(id integer primary key autoincrement, bookId text, startReadData text, " +
				"h0 integer, h1 integer, h2 integer, h3 integer, h4 integer, h5 integer, h6 integer, h7 integer, h8 integer, h9 integer, h10 integer, h11 integer, " +
				"h12 integer, h13 integer, h14 integer, h15 integer, h16 integer, h17 integer, h18 integer, h19 integer, h20 integer, h21 integer, h22 integer, h23 integer, " +
				"totalSecond integer, readTimes integer, totalDays integer)";
		String sql11 = "create table t_book_bookdiandu(id integer primary key autoincrement, bookid text, bookname text, bookurl text, coverpath text, " +
				"catalogurl text, downloadstate integer, downloadurl text, evaluationsupport integer, expages integer, grade text, hasTest integer," +
				" heardnum integer, heardtime float, iconurl text, isheader integer, ispractise integer, modifytime text, powertime text, previewurl text, size double," +
				" substate integer, subjectid text, term text, testflag integer, timeconsumesum integer, titleoffset integer, titlepages integer, titleprefix text," +
				" totalwords integer, trackcount integer, type text, version text, downloadrate integer, readpage integer)";
		db.execSQL(sql10);
		db.execSQL(sql11);
	}

	/** The reader's notes table: context holds the note XML, serverId is "-1" until the server has the note. */
	private static final String SQL_BOOKNOTE = "create table if not exists t_book_booknote(id integer primary key autoincrement, bookId text, " +
			"pageNum text, context text, serverId text, annotationIndex text, lastSyncTime text, type text)";

	/**
	 * SQLiteOpenHelper calls this only when the stored version is below VERSION. The unconditional
	 * note-table statement relies on "if not exists", so it leaves databases that already have the
	 * table as they are.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		Log.i("DBOpenHelper", "UpGrade!");
		// Version 31 adds the note table, the page-turn style of the reader settings and the
		// licence and reading columns that MediaInfoDao and SelfResInfoDao read, keeping the rows of those
		// tables (the point-read and config tables below are still rebuilt, as on every upgrade).
		db.execSQL(SQL_BOOKNOTE);
		// While VERSION is 31, onUpgrade only runs with oldVersion below 31, so this branch runs
		// on every upgrade, and after a later version bump databases already at 31 would skip it.
		// An ALTER throws if its column already exists, which rolls back the whole upgrade. Coming
		// from version 30, for example, eight columns are added.
		if (oldVersion < 31) {
			db.execSQL("alter table t_txt_settings add column viewtype text");
			String[] media = {"expiredDate text", "key text"};
			for (String column : media) {
				db.execSQL("alter table t_book_mediainfo add column " + column);
			}
			String[] selfRes = {"lastReadTime integer", "pageNum integer", "totalPage integer", "expiredDate text", "key text"};
			for (String column : selfRes) {
				db.execSQL("alter table t_book_selfresinfo add column " + column);
			}
		}
		// 升级时删除并重建点读表和系统配置表，原有记录会丢失
		String sql3 = "drop table if exists t_book_bookdiandu";
		db.execSQL(sql3);
		// This definition must stay identical to sql11 in onCreate, and sql6 below to sql01, or
		// upgraded and freshly created databases would differ.
		String sql4 = "create table t_book_bookdiandu(id integer primary key autoincrement, bookid text, bookname text, bookurl text, coverpath text, " +
				"catalogurl text, downloadstate integer, downloadurl text, evaluationsupport integer, expages integer, grade text, hasTest integer," +
				" heardnum integer, heardtime float, iconurl text, isheader integer, ispractise integer, modifytime text, powertime text, previewurl text, size double," +
				" substate integer, subjectid text, term text, testflag integer, timeconsumesum integer, titleoffset integer, titlepages integer, titleprefix text," +
				" totalwords integer, trackcount integer, type text, version text, downloadrate integer, readpage integer)";
		db.execSQL(sql4);
		String sql5 = "drop table if exists t_sys_config";
		db.execSQL(sql5);
		String sql6 = "create table t_sys_config (id integer primary key autoincrement,server text, " +
				"userId text, account text, password text, token text, portrait text, productcode text, activitycode text, diandustate text, dianduerrorcode text," +
				"userType integer)";
		db.execSQL(sql6);
	}

}
