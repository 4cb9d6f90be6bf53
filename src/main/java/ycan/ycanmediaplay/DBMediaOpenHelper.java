/*
 * Owns the app's SQLite database file and its single media_table, handed out as one shared helper
 * bound to the application context. Creating the database builds the table. Any version change
 * drops and recreates the table, so all stored rows are lost.
 */
package ycan.ycanmediaplay;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

//数据库的创建
public class DBMediaOpenHelper extends SQLiteOpenHelper {

    private static final String DBNAME = "ycan_media_paly_data.db";

    /**
     * 数据库的版本号，一定要大于0
     */
    private static final int VERSION = 3;
    /**
     * Lazily created by getInstance; the null check there is not synchronized.
     */
    private static DBMediaOpenHelper instance;

    private DBMediaOpenHelper(Context context) {
        // Passing a null cursor factory selects the default cursors. A database stored at a lower
        // version than VERSION goes through onUpgrade on open.
        super(context, DBNAME, null, VERSION);
    }

    public static DBMediaOpenHelper getInstance(Context context) {
        if (instance == null) {
            // Holding the application context keeps this long-lived instance from referencing
            // whichever Activity or component first called it.
            instance = new DBMediaOpenHelper(context.getApplicationContext());
        }

        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("create table " + "media_table" + "(id integer primary key autoincrement, location text, " +
                "time integer, length integer, type text, title text, artist text, mediaid text, mediafileId text)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.i("DBOpenHelper", "UpGrade!");
        db.execSQL("drop table " + "media_table"); //删除表
        db.execSQL("create table " + "media_table" + "(id integer primary key autoincrement, location text, " +
                "time integer, length integer, type text, title text, artist text, mediaid text, mediafileId text)");
    }
}
