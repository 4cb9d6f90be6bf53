/*
 * Wraps one writable SQLite database. A subclass supplies the name, version and schema SQL; open()
 * creates or upgrades the file and keeps the handle, and the other methods run statements on that
 * handle, passing values as text. Each method that touches the handle is synchronized on the
 * helper, so calls from several threads run one at a time.
 */
package com.velvalix.frame.cache;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Map-based SQLite helper; subclasses name the database and give its schema statements.
 */
public abstract class BaseDbHelper {
    private Context context;
    /**
     * Null until open() runs; execSql, insert and query use it without a check, so open() must
     * come first.
     */
    private SQLiteDatabase database;

    public BaseDbHelper(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    protected abstract int getDatabaseVersion(Context context);

    protected abstract String getDatabaseName(Context context);

    protected abstract String[] getCreateStatements(Context context);

    protected abstract String[] getUpgradeStatements(Context context);

    public SQLiteDatabase getDatabase() {
        return database;
    }

    public synchronized void open() {
        SQLiteOpenHelper helper = new SQLiteOpenHelper(context, getDatabaseName(context), null, getDatabaseVersion(context)) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                for (String sql : getCreateStatements(context)) {
                    db.execSQL(sql);
                }
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
                // The same list runs whatever oldVersion is, for example both from 1 to 3 and from
                // 2 to 3.
                for (String sql : getUpgradeStatements(context)) {
                    db.execSQL(sql);
                }
            }
        };
        // Getting the database here is what triggers onCreate for a new file, or onUpgrade when
        // the stored version is lower.
        database = helper.getWritableDatabase();
    }

    public synchronized void execSql(String sql) {
        database.execSQL(sql);
    }

    public synchronized long insert(String table, Map<String, Object> values) {
        ContentValues contentValues = new ContentValues();
        for (Map.Entry<String, Object> entry : values.entrySet()) {
            // Each value is stored as its toString() text, so the Long 5 becomes "5", and a null
            // value becomes SQL NULL.
            contentValues.put(entry.getKey(), entry.getValue() == null ? null : entry.getValue().toString());
        }
        // Returns the new row id, or -1 if the insert failed.
        return database.insert(table, null, contentValues);
    }

    /**
     * Each row as a map from column name to its value as text; an empty list when nothing matches.
     */
    public synchronized List<Map> query(String sql, String[] args) {
        List<Map> list = new ArrayList<Map>();
        Cursor cursor = database.rawQuery(sql, args);
        try {
            String[] columnNames = cursor.getColumnNames();
            while (cursor.moveToNext()) {
                Map<String, Object> row = new HashMap<String, Object>();
                for (int i = 0; i < columnNames.length; i++) {
                    row.put(columnNames[i], cursor.getString(i));
                }
                list.add(row);
            }
        } finally {
            cursor.close();
        }
        return list;
    }
}
