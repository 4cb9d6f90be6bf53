/*
 * Thin wrapper over one writable SQLite handle opened through the shared DBMediaOpenHelper.
 * Inserts, updates, deletes and replaces pass straight through. findOne, findList and count run
 * raw SQL and copy cursor rows into maps keyed by column name. getValue picks a getter by each
 * cell's storage type, so integers arrive as Integer, reals as Float, text as String and blobs as
 * byte arrays. The map-returning queries close their own cursors, while rawQuery and query hand an
 * open cursor to the caller.
 */
package ycan.ycanmediaplay;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

//数据库的基本操作
public class MediaBaseDao {
    private DBMediaOpenHelper helper;
    /**
     * 此类表示数据库操作的句柄
     */
    private SQLiteDatabase db;

    public MediaBaseDao(Context context) {
        // Opening the writable database here runs onCreate or onUpgrade when needed, so
        // constructing the first DAO can drop and rebuild the table.
        helper = DBMediaOpenHelper.getInstance(context);
        // 获取可写数据库，之后的操作都复用该句柄
        db = helper.getWritableDatabase();

    }

    public void add(String table, String nullColumnHack, ContentValues values) {
        // The row id that insert returns, or -1 on error, is not passed back to the caller.
        db.insert(table, nullColumnHack, values);
    }

    public void update(String table, ContentValues values, String whereClause, String... args) {
        // Each element of args binds in order to a ? placeholder in whereClause.
        db.update(table, values, whereClause, args);
    }
    /*只能获取一行数据*/
    public Map<String, Object> findOne(String sql, String... args) {
        // Returns null when the query yields no row. If it yields several rows, only the first is
        // read.
        Cursor cursor = db.rawQuery(sql, args);
        Map<String, Object> map = null;
        //moveToNext的时候首先会判断它将要跳转到的下一个位置是否存在，如果存在就往下移一行，同时返回true
        // 如果要跳转的位置不存在，就不会移动，同时返回false
        if (cursor.moveToNext()) {
            map = new HashMap<String, Object>();
            //得到有多少列
            String[] columnNames = cursor.getColumnNames();
            //遍历第几列，得到相对应的参数值

            for (String columnname : columnNames) {
                getValue(map, cursor, columnname);

            }
        }
        cursor.close();
        return map;

    }

    public List<Map<String, Object>> findList(String sql, String... args) {
        Cursor cursor = db.rawQuery(sql, args);
        List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
        //moveToNext的时候首先会判断它将要跳转到的下一个位置是否存在，如果存在就往下移一行，同时返回true
        // 如果要跳转的位置不存在，就不会移动，同时返回false
        while (cursor.moveToNext()) {
            Map<String, Object> map = new HashMap<String, Object>();
            //得到有多少列
            String[] columnNames = cursor.getColumnNames();
            //遍历第几列，得到相对应的参数值

            for (String columnname : columnNames) {
                getValue(map, cursor, columnname);
            }
            list.add(map);
        }
        cursor.close();

        // An empty result gives null instead of an empty list, so callers must check for null
        // before iterating.
        int len = list.size();
        if (len == 0)
            return null;
        else
            return list;

    }

    public void detele(String table, String whereClause, String... args) {
        // Passing a null whereClause to delete removes every row of the table.
        db.delete(table, whereClause, args);
    }

    /**
     * 得到总数
     */
    public long count(String sql, String... args) {
        // Reads only the first column of the first row, as with select count(*), and stays 0 when
        // there is no row.
        long count = 0;
        Cursor cursor = db.rawQuery(sql, args);
        if (cursor.moveToNext()) {
            count = cursor.getLong(0);// 取出查询记录中的第1个字段
        }
        cursor.close();
        return count;
    }

    /**
     * 执行原始SQL语句
     * rawQuery(String sql, String[] selectionArgs)
     */
    public Cursor rawQuery(String sql, String... args) {
        // The caller owns the returned cursor and must close it.
        return db.rawQuery(sql, args);
    }

    private void getValue(Map<String, Object> map, Cursor cursor, String columnname) {
        int columnIndex = cursor.getColumnIndex(columnname);
        // The type is checked per cell, not per column, so one column can produce different Java
        // types from row to row.
        int type = cursor.getType(columnIndex);
        switch (type) {
            case Cursor.FIELD_TYPE_NULL:  //0
                // A NULL cell is still stored, so the key exists in the map with a null value.
                map.put(columnname, null);
                break;
            case Cursor.FIELD_TYPE_INTEGER: //1
                map.put(columnname, cursor.getInt(columnIndex));
                break;
            case Cursor.FIELD_TYPE_FLOAT: //2
                // REAL values are read with getFloat, so they come back as Float with single
                // precision.
                map.put(columnname, cursor.getFloat(columnIndex));
                break;
            case Cursor.FIELD_TYPE_STRING: //3
                map.put(columnname, cursor.getString(columnIndex));
                break;
            case Cursor.FIELD_TYPE_BLOB: //4
                map.put(columnname, cursor.getBlob(columnIndex));
                break;
        }
    }

    public void replace(String table, String nullColumnHackString, ContentValues values) {

        // SQLite replace semantics apply: an existing row that clashes on a unique key, such as
        // id, is removed before the new row is inserted.
        db.replace(table, nullColumnHackString, values);
    }


    /**
     * @param table         表的名称
     * @param columns       要查询什么数据
     * @param selection     查询的条件
     * @param selectionArgs 对应占位符？的参数
     * @param groupBy       分组
     * @param having        进一步过滤
     * @param orderBy       排序
     */
    public Cursor query(String table, String[] columns, String selection,
                        String[] selectionArgs, String groupBy, String having,
                        String orderBy) {
        // The returned cursor stays open, and the caller must close it.
        Cursor cursor = db.query(table, columns, selection, selectionArgs,
                groupBy, having, orderBy);
        return cursor;
    }


}
