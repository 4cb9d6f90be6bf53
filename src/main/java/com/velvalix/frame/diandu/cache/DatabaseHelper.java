/*
 * Defines the SQLite schema for the local database named by dbName, with tables for cached
 * textbooks, per-book download records, devices, purchased books and audio file paths. The
 * framework calls onCreate when the database file does not yet exist, and calls onUpgrade when the
 * stored version is below vesion. getInstance hands out one shared helper, so callers work on the
 * same database.
 */
package com.velvalix.frame.diandu.cache;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DatabaseHelper extends SQLiteOpenHelper {
    /**
     * Schema version passed to SQLiteOpenHelper; raising it makes the framework call onUpgrade
     * with the previously stored number on the next open.
     */
    private static final int vesion = 4;
    private static final String dbName = "db_diandu";
    private static DatabaseHelper instance;

    public DatabaseHelper(Context context) {
        super(context, dbName, null, vesion);
    }

    /**
     * Returns the shared helper; the context given on the first call is the one kept, and contexts
     * passed on later calls are ignored.
     */
    public static DatabaseHelper getInstance(Context context) {
        if (instance == null) {
            instance = new DatabaseHelper(context);
        }
        return instance;
    }

    /**
     * Creates all five tables; each statement uses if not exists, so running it over existing
     * tables leaves them and their rows in place.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        String sql;
        // books holds the fields of one textbook entry, with booleans kept as 1 or 0 in char
        // columns and is_practise as text, matching what DatabaseManager.insertBook writes.
        sql = "create table if not exists  books (id integer primary key autoincrement," +
                "book_id text," +
                "book_name text," +
                " book_url text,catalog_url text," +
                " download_url text," +
                " evaluation_support char," +
                " grade text," +
                " icon_url text," +
                " modify_time text," +
                " preview_url text," +
                " size numeric," +
                " term text," +
                " version text," +
                " isHeader char," +
                "  type text," +
                "ex_pages numeric," +
                "download_state text ," +
                "is_practise text," +
                "titlePages numeric," +
                "titleOffset numeric," +
                "titlePrefix text," +
                "subject_id text," +
                " total_words numeric," +
                "book_url_hd text," +
                "download_url_hd text," +
                "size_hd text" +
                "" +
                ")";
        db.execSQL(sql);
        // download has no unique constraint on book_id; one row per book is kept only by the
        // query-then-update-or-insert steps in DatabaseManager.
        sql = "create table if not exists download " +
                "(id integer primary key autoincrement," +
                " book_id text," +
                "download_state text," +
                "size text," +
                "version text," +
                "modify_time text" +
                ")";
        db.execSQL(sql);
        sql = "create table if not exists devices (" +
                "id integer primary key autoincrement," +
                "create_time text," +
                "dev_name text," +
                " dev_id text" +
                ")";
        db.execSQL(sql);
        sql = "create table if not exists buy_book (id integer primary key autoincrement, " +
                "user_id text," +
                "book_id text," +
                "powertime text" +
                ")";
        db.execSQL(sql);
        sql = "create table if not exists audio_path (id integer primary key autoincrement,audio_id text,path text)";
        db.execSQL(sql);
    }

    /**
     * Only databases at versions 1, 2 or 3 are changed: their books table is rebuilt with the
     * current columns, which discards cached book rows, while download, devices, buy_book and
     * audio_path keep their data. Any other old version leaves everything as it is.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        if (oldVersion == 1 || oldVersion == 2 || oldVersion == 3) {
            // Dropping first is needed because create if not exists would otherwise keep the older
            // books layout unchanged.
            db.execSQL("DROP TABLE IF EXISTS " + "books");
            String sql = "create table if not exists  books (id integer primary key autoincrement," +
                    "book_id text," +
                    "book_name text," +
                    " book_url text,catalog_url text," +
                    " download_url text," +
                    " evaluation_support char," +
                    " grade text," +
                    " icon_url text," +
                    " modify_time text," +
                    " preview_url text," +
                    " size numeric," +
                    " term text," +
                    " version text," +
                    " isHeader char," +
                    "  type text," +
                    "ex_pages numeric," +
                    "download_state text ," +
                    "is_practise text," +
                    "titlePages numeric," +
                    "titleOffset numeric," +
                    "titlePrefix text," +
                    "subject_id text," +
                    " total_words numeric," +
                    "book_url_hd text," +
                    "download_url_hd text," +
                    "size_hd text" +
                    ")";
            db.execSQL(sql);
        }
    }
}
