/*
 * Wraps the shared writable database with read and write helpers for cached textbooks, download
 * records, devices, purchased books and audio paths. open must run first, since every other method
 * uses the db handle it stores. The list save methods replace a whole table: they delete all rows,
 * then insert one row per item. Download records are kept one per book by querying for book_id and
 * then updating or inserting, and reads from the download table fill only book_id and
 * download_state in the returned beans.
 */
package com.velvalix.frame.diandu.cache;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.velvalix.frame.file.StringUtils2;
import com.velvalix.frame.diandu.bean.BookList;
import com.velvalix.frame.diandu.bean.BookList.TextbooksBean;
import com.velvalix.frame.diandu.bean.BuyBook;
import com.velvalix.frame.diandu.bean.DeviceInfo;
import com.velvalix.frame.diandu.config.AppConfig;
import com.velvalix.frame.diandu.utils.ResourcePathUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class DatabaseManager {
    private Context context;
    /**
     * Set by open and used by every other method.
     */
    private SQLiteDatabase db;
    private String booksTable = "books";
    private String buyBookTable = "buy_book";
    private String downloadTable = "download";
    private String devicesTable = "devices";
    private String audioPathTable = "audio_path";
    private static DatabaseManager instance;


    /**
     * Double-checked locking: the second null test inside the lock stops two threads that both saw
     * null from each building a manager.
     */
    public static DatabaseManager getInstance() {
        if (instance == null) {
            synchronized (DatabaseManager.class) {
                if (instance == null) {
                    instance = new DatabaseManager();
                }
            }
        }
        return instance;
    }

    /**
     * Stores the context and takes the writable database from the shared helper; calling it again
     * replaces both.
     */
    public void open(Context contextP) {
        this.context = contextP;
        DatabaseHelper casPlatformTbHelper = DatabaseHelper.getInstance(context);
        db = casPlatformTbHelper.getWritableDatabase();
    }

    /**
     * Maps one textbook bean onto a new books row; booleans become 1 or 0 and is_practise is
     * stored as its string form, which getBook reads back with Boolean.parseBoolean. Rows are only
     * appended, so inserting the same book_id twice leaves two rows.
     */
    public void insertBook(TextbooksBean bookBean) {
        ContentValues values = new ContentValues();
        values.put("book_id", bookBean.book_id);
        values.put("book_name", bookBean.book_name);
        values.put("book_url", bookBean.book_url);
        values.put("catalog_url", bookBean.catalog_url);
        values.put("download_url", bookBean.download_url);
        if (bookBean.evaluation_support) {
            values.put("evaluation_support", 1);
        } else {
            values.put("evaluation_support", 0);
        }
        values.put("grade", bookBean.grade);
        values.put("icon_url", bookBean.icon_url);
        values.put("modify_time", bookBean.modify_time);
        values.put("preview_url", bookBean.preview_url);
        values.put("size", Double.valueOf(bookBean.size));
        values.put("term", bookBean.term);
        values.put("version", bookBean.version);
        values.put("ex_pages", bookBean.getEx_pages());
        if (bookBean.isHeader) {
            values.put("isHeader", 1);
        } else {
            values.put("isHeader", 0);
        }
        values.put("type", bookBean.type);

        values.put("download_state", bookBean.download_state);
        values.put("is_practise", bookBean.is_practise + "");
        values.put("ex_pages", bookBean.ex_pages);
        values.put("titlePages", bookBean.titlePages);
        values.put("titleOffset", bookBean.titleOffset);
        values.put("titlePrefix", bookBean.titlePrefix);
        values.put("subject_id", bookBean.subject_id);
        values.put("total_words", bookBean.total_words);
        values.put("book_url_hd", bookBean.book_url_hd);
        values.put("download_url_hd", bookBean.download_url_hd);
        values.put("size_hd", bookBean.size_hd);
        db.insert(booksTable, null, values);
    }

    /**
     * Replaces the books table with every textbook in the nested grade, term and textbook lists; a
     * null list or null booklist returns before clearing, so the old cache stays.
     */
    public void saveBookList(BookList bookList) {
        if (bookList == null || bookList.booklist == null) {
            return;
        }
        clearBooks();
        for (BookList.GradeBean gradeBean : bookList.booklist) {
            for (BookList.TermBean termBean : gradeBean.grade) {
                for (BookList.TextbooksBean bookBean : termBean.textbooks) {
                    insertBook(bookBean);
                }
            }
        }
    }

    /**
     * Replaces buy_book with the given purchases; null returns without clearing, while an empty
     * list clears the table and inserts nothing.
     */
    public void saveBuyBooks(List<BuyBook> buyBooks) {
        if(buyBooks==null){
            return;
        }
        clearBuyBooks();
        for (BuyBook buyBook : buyBooks) {
            insertBuyBook(buyBook);
        }
    }

    /**
     * Replaces devices in the same way: null keeps the old rows, and an empty list leaves the
     * table empty.
     */
    public void saveDevices(List<DeviceInfo> deviceInfos) {
        if(deviceInfos==null){
            return;
        }
        clearDevices();
        for (DeviceInfo deviceInfo : deviceInfos) {
            insertDevice(deviceInfo);
        }
    }

    public void insertDevice(DeviceInfo deviceInfo) {
        ContentValues values = new ContentValues();
        values.put("create_time", deviceInfo.getCreate_time());
        values.put("dev_name", deviceInfo.getDev_name());
        values.put("dev_id", deviceInfo.getDev_id());
        db.insert(devicesTable, null, values);
    }

    /**
     * Deletes all books rows with this book_id, including duplicates left by repeated insertBook
     * calls.
     */
    public void deleteBook(String bookId) {
        String sql = "book_id = ?";
        String arg[] = {bookId};
        db.delete(booksTable, sql, arg);
    }

    /**
     * Upserts the state for one book: the query checks whether a download row exists, then update
     * changes only book_id and download_state and keeps size, version and modify_time. Otherwise a
     * new row is inserted with those columns left null.
     */
    public void saveDownloadState(String bookId, int downloadState) {
        ContentValues values = new ContentValues();
        values.put("book_id", bookId);
        values.put("download_state", downloadState);

        String selection = "book_id =?";
        String[] selectionArgs = new String[]{bookId};

        Cursor c = db.query(downloadTable,
                new String[]{"book_id"},
                selection, selectionArgs, null, null, null);

        if (c != null && c.getCount() > 0) {
            db.update(downloadTable, values, selection, selectionArgs);
        } else {
            db.insert(downloadTable, null, values);
        }
    }

    /**
     * Appends a mapping from aid to path without checking for an existing one, so repeated calls
     * for the same aid add further rows.
     */
    public void insertAudioPath(String aid, String path) {
        ContentValues values = new ContentValues();
        values.put("audio_id", aid);
        values.put("path", path);
        db.insert(audioPathTable, null, values);
    }

    /**
     * Returns the first books row for bookId as a bean, or null when there is no row or reading
     * throws. evaluation_support, isHeader and size are not read back into the bean.
     */
    public TextbooksBean getBook(String bookId) {
        TextbooksBean book = new TextbooksBean();
        try {
            String sql = "select * from " + booksTable + " where book_id=?";
            Cursor cursor = db.rawQuery(sql, new String[]{bookId});
            if (cursor != null && cursor.moveToNext()) {
                book.book_id = cursor.getString(cursor.getColumnIndex("book_id"));
                book.book_name = cursor.getString(cursor.getColumnIndex("book_name"));
                book.book_url = cursor.getString(cursor.getColumnIndex("book_url"));
                book.catalog_url = cursor.getString(cursor.getColumnIndex("catalog_url"));
                book.download_url = cursor.getString(cursor.getColumnIndex("download_url"));
                book.grade = cursor.getString(cursor.getColumnIndex("grade"));
                book.icon_url = cursor.getString(cursor.getColumnIndex("icon_url"));
                book.modify_time = cursor.getString(cursor.getColumnIndex("modify_time"));
                book.preview_url = cursor.getString(cursor.getColumnIndex("preview_url"));
                book.modify_time = cursor.getString(cursor.getColumnIndex("modify_time"));
                book.type = cursor.getString(cursor.getColumnIndex("type"));
                book.modify_time = cursor.getString(cursor.getColumnIndex("modify_time"));
                book.term = cursor.getString(cursor.getColumnIndex("term"));
                book.version = cursor.getString(cursor.getColumnIndex("version"));
                book.download_state = cursor.getInt(cursor.getColumnIndex("download_state"));
                book.ex_pages = cursor.getInt(cursor.getColumnIndex("ex_pages"));
                // is_practise was stored as the text of a boolean; parseBoolean gives true only
                // for "true" in any letter case, so null or any other text reads as false.
                book.is_practise = Boolean.parseBoolean(cursor.getString(cursor.getColumnIndex("is_practise")));
                book.titlePages = cursor.getInt(cursor.getColumnIndex("titlePages"));
                book.titleOffset = cursor.getInt(cursor.getColumnIndex("titleOffset"));
                book.titlePrefix = cursor.getString(cursor.getColumnIndex("titlePrefix"));
                book.total_words = cursor.getInt(cursor.getColumnIndex("total_words"));
                book.subject_id = cursor.getString(cursor.getColumnIndex("subject_id"));
                book.book_url_hd = cursor.getString(cursor.getColumnIndex("book_url_hd"));
                book.download_url_hd = cursor.getString(cursor.getColumnIndex("download_url_hd"));
                book.size_hd = cursor.getString(cursor.getColumnIndex("size_hd"));
                return book;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Empties books; saveBookList calls it before refilling.
     */
    public void clearBooks() {
        String sql = "delete from " + booksTable;
        db.execSQL(sql);
    }

    /**
     * Returns download_state from the first download row for bookId, or 0 when there is none, so 0
     * also covers a missing record.
     */
    public int getDownloadState(String bookId) {
        List<String> supportBookIds = new ArrayList<>();
        String sql = "select * from " + downloadTable + " where book_id=?";
        Cursor cursor = db.rawQuery(sql, new String[]{bookId});
        if (cursor != null && cursor.moveToNext()) {
            return cursor.getInt(cursor.getColumnIndex("download_state"));
        }
        return 0;
    }

    /**
     * True when any download row exists for bookId, whatever its state.
     */
    public boolean hasDownload(String bookId) {
        String selection = "book_id =?";
        String[] selectionArgs = new String[]{bookId};
        Cursor c = db.query(downloadTable,
                new String[]{"book_id"},
                selection, selectionArgs, null, null, null);
        if (c != null && c.moveToNext()) {
            return true;
        }
        return false;
    }


    /**
     * Collects book_id from every download row in state 4. download_state has text affinity, so
     * integer states written by saveDownloadState are stored as text and match the bound string
     * "4".
     */
    public List<String> getDownloadedBookIds() {
        List<String> bookIds = new ArrayList<>();
        String sql = "select * from " + downloadTable + " where download_state=?";
        Cursor cursor = db.rawQuery(sql, new String[]{"4"});
        while (cursor != null && cursor.moveToNext()) {
            bookIds.add(cursor.getString(cursor.getColumnIndex("book_id")));
        }
        return bookIds;
    }

    /**
     * Same filter as getDownloadedBookIds, but returns beans with only book_id and download_state
     * filled.
     */
    public List<TextbooksBean> getDownloadedBooks() {
        List<TextbooksBean> books = new ArrayList<>();
        String sql = "select * from " + downloadTable + " where download_state=?";
        Cursor cursor = db.rawQuery(sql, new String[]{"4"});
        while (cursor != null && cursor.moveToNext()) {
            TextbooksBean book = new TextbooksBean();
            book.book_id = cursor.getString(cursor.getColumnIndex("book_id"));
            book.download_state = cursor.getInt(cursor.getColumnIndex("download_state"));
            books.add(book);
        }
        return books;
    }

    /**
     * Reads the modify_time recorded by saveDownloadInfo. It returns an empty string when no row
     * exists, and null when the row was created by saveDownloadState alone.
     */
    public String getModifyTime(String bookId) {
        String selection = "book_id =?";
        String[] selectionArgs = new String[]{bookId};
        Cursor c = db.query(downloadTable, null,
                selection, selectionArgs, null, null, null);
        if (c != null && c.moveToNext()) {
            return c.getString(c.getColumnIndex("modify_time"));
        }
        return "";
    }

    /**
     * Same lookup as getModifyTime, for the version column.
     */
    public String getVersion(String bookId) {
        String selection = "book_id =?";
        String[] selectionArgs = new String[]{bookId};
        Cursor c = db.query(downloadTable, null,
                selection, selectionArgs, null, null, null);
        if (c != null && c.moveToNext()) {
            return c.getString(c.getColumnIndex("version"));
        }
        return "";
    }

    /**
     * Records a download with size, version and modify_time taken from the book info JSON that
     * ResourcePathUtils.readBookInfo returns for bookId, using the same update-or-insert step as
     * saveDownloadState. optString yields an empty string for a missing key, so absent fields are
     * stored as empty text rather than null. Malformed JSON is caught and printed, and then
     * nothing is written.
     */
    public void saveDownloadInfo(String bookId, int status) {
        try {
            String json = ResourcePathUtils.readBookInfo(bookId);
            // Without stored book info only the state is saved
            if (StringUtils2.isEmpty(json)) {
                saveDownloadState(bookId, status);
                return;
            }
            JSONObject object = new JSONObject(json);
            ContentValues values = new ContentValues();
            values.put("book_id", bookId);
            values.put("download_state", status);
            values.put("size", object.optString("size"));
            values.put("version", object.optString("version"));
            values.put("modify_time", object.optString("modify_time"));

            String selection = "book_id =?";
            String[] selectionArgs = new String[]{bookId};

            Cursor c = db.query(downloadTable,
                    new String[]{"book_id"},
                    selection, selectionArgs, null, null, null);

            if (c != null && c.getCount() > 0) {
                db.update(downloadTable, values, selection, selectionArgs);
            } else {
                db.insert(downloadTable, null, values);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * Removes every download row for bookId, so hasDownload returns false afterwards.
     */
    public void deleteDownload(String bookId) {
        String sql = "book_id = ?";
        String arg[] = {bookId};
        db.delete(downloadTable, sql, arg);
    }

    /**
     * Empties the download table, so every state lookup then returns 0.
     */
    public void clearDownloads() {
        String sql = "delete from " + downloadTable;
        db.execSQL(sql);
    }


    /**
     * Returns beans for download rows in state 1 or 2, filling only book_id and download_state.
     */
    public List<TextbooksBean> getDownloadingBooks() {
        List<TextbooksBean> books = new ArrayList<>();
        String sql = "select * from " + downloadTable + " where download_state=? or download_state = ?";
        Cursor cursor = db.rawQuery(sql, new String[]{"2", "1"});
        while (cursor != null && cursor.moveToNext()) {
            TextbooksBean book = new TextbooksBean();
            book.book_id = cursor.getString(cursor.getColumnIndex("book_id"));
            book.download_state = cursor.getInt(cursor.getColumnIndex("download_state"));
            books.add(book);
        }
        return books;
    }

    /**
     * Reads every devices row into a DeviceInfo; an empty table gives an empty list.
     */
    public List<DeviceInfo> getDevices() {
        List<DeviceInfo> devices = new ArrayList<>();
        String sql = "select * from " + devicesTable;
        Cursor cursor = db.rawQuery(sql, null);
        while (cursor != null && cursor.moveToNext()) {
            DeviceInfo device = new DeviceInfo();
            device.setCreate_time(cursor.getString(cursor.getColumnIndex("create_time")));
            device.setDev_name(cursor.getString(cursor.getColumnIndex("dev_name")));
            device.setDev_id(cursor.getString(cursor.getColumnIndex("dev_id")));
            devices.add(device);
        }
        return devices;
    }

    /**
     * Empties devices; saveDevices calls it before refilling.
     */
    public void clearDevices() {
        String sql = "delete from " + devicesTable;
        db.execSQL(sql);
    }


    /**
     * Stores a purchase under AppConfig.channel as user_id rather than a value from the bean.
     * isBookPurchased filters on the same value, so purchases saved under one channel are not
     * found under another.
     */
    private void insertBuyBook(BuyBook book) {
        ContentValues values = new ContentValues();
        values.put("user_id", AppConfig.channel);
        values.put("powertime", book.getPowertime());
        values.put("book_id", book.getBookid());
        db.insert(buyBookTable, null, values);
    }

    /**
     * Empties buy_book; saveBuyBooks calls it before refilling.
     */
    public void clearBuyBooks() {
        String sql = "delete from " + buyBookTable;
        db.execSQL(sql);
    }

    /**
     * True only when a buy_book row for bookId and the current channel exists and its powertime is
     * still in the future. Only the first matching row is checked, and any exception gives false.
     */
    public boolean isBookPurchased(String bookId) {
        try {
            String selection = "book_id =? and user_id=?";
            String[] selectionArgs = new String[]{bookId, AppConfig.channel};
            Cursor c = db.query(buyBookTable, new String[]{"book_id", "powertime"},
                    selection, selectionArgs, null, null, null);
            if (c != null && c.moveToNext()) {
                String time = c.getString(c.getColumnIndex("powertime"));
                return isPowertimeValid(time);
            }

        } catch (Exception e) {

        }
        return false;
    }

    /**
     * Treats powertime as epoch milliseconds. For example, "1000" is long past and gives false, a
     * value above System.currentTimeMillis gives true, and null or non-numeric text throws inside
     * the try and gives false.
     */
    private boolean isPowertimeValid(String power) {
        try {
            long time = Long.parseLong(power);
            if (time > System.currentTimeMillis()) {
                return true;
            }
        } catch (Exception e) {

        }
        return false;
    }

    /**
     * Returns the path of whichever matching audio_path row the query yields first, or null when
     * none exists; the loop breaks after one row.
     */
    public String getAudioPath(String aid) {
        String sql = "select path from " + audioPathTable + " where audio_id=?";
        Cursor cursor = db.rawQuery(sql, new String[]{aid});
        String path = null;
        while (cursor.moveToNext()) {
            path = cursor.getString(0);
            break;
        }
        cursor.close();
        return path;
    }
}
