/*
 * Keeps one row per media location in the database table named by `table`, reached through
 * MediaBaseDao. addMedia writes a full row, mediaItemExists and getMedia look a row up by its
 * location, getMedias reads all rows in pages into a map keyed by location, and updateMedia
 * changes one column of the row for a path. Every public method is synchronized, so calls on one
 * MediaDao instance never interleave. Location is the lookup key in every query.
 */
package ycan.ycanmediaplay;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.Locale;

public class MediaDao {
    /**
     * Used in every query, including the raw SQL text built in getMedias.
     */
    private String table = "media_table"; //表名

    private MediaBaseDao dao = null;

    /**
     * Page size for getMedias; a page that returns fewer rows than this ends its loop.
     */
    private final int CHUNK_SIZE = 50;//每次读取数目

    public MediaDao(Context context) {
        dao = new MediaBaseDao(context);
    }

    /**
     * Copies the eight fields of the object into ContentValues and hands them to dao.replace; the
     * picture and track columns that updateMedia writes are not among them.
     */
    public synchronized void addMedia(MediaObject media) {
        ContentValues values = new ContentValues();
        values.put("location", media.getLocation());
        values.put("time", media.getTime());
        values.put("length", media.getLength());
        values.put("type", media.getType());
        values.put("title", media.getTitle());
        values.put("artist", media.getArtist());
        values.put("mediaid", media.getmediaId());
        values.put("mediafileId", media.getmediafileId());

        dao.replace(table, "NULL", values);
    }

    /**
     * 通过查询在个数据，判断播放路径是否存在
     *
     * @param location
     * @return
     */
    public synchronized boolean mediaItemExists(String location) {
        // Any exception from the query is reported as false, the same answer as an absent
        // location.
        try {
            Cursor cursor = dao.query(table,new String[]{"location"},"location=?",new String[]{location},null,null,null);
            // moveToFirst is true only when at least one row matched, so the cursor can be closed
            // before the answer is returned.
            boolean hasLocation = cursor.moveToFirst();
            cursor.close();
            return hasLocation;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * 获取所有歌曲，分页获取
     *
     * @return
     */
    public synchronized HashMap<String, MediaObject> getMedias() {
        // A repeated location overwrites the earlier entry, since the map key is the location.
        HashMap<String, MediaObject> items = new HashMap<>();
        Cursor cursor = null;
        MediaObject item = null;
        // i is the page number; page i starts at row CHUNK_SIZE * i, e.g. page 2 uses LIMIT 50
        // OFFSET 100.
        int i = 0;
        do {
            // The column order here fixes the cursor indexes read below: 0 is the location, 3 and
            // 4 are read as longs and the rest as strings.
            String sql = String.format(Locale.CHINA, "SELECT %s,%s,%s,%s,%s,%s,%s,%s FROM %s LIMIT %d OFFSET %d", "location", "title", "artist", "time", "length", "type", "mediaid", "mediafileId", table, CHUNK_SIZE, CHUNK_SIZE * i);
            cursor = dao.rawQuery(sql);
            int numberOfRows = 0;
            if (cursor.moveToFirst()) {
                do {
                    numberOfRows++;
                    String path = cursor.getString(0);
                    item = new MediaObject(path, cursor.getString(1), cursor.getString(2), cursor.getLong(3), cursor.getLong(4), cursor.getString(5), cursor.getString(6), cursor.getString(7));
                    items.put(item.getLocation(), item);
                    cursor.moveToNext();
                } while (!cursor.isAfterLast());
            }
            cursor.close();
            i++;
            // A full page means more rows may follow, so the loop goes on; a short or empty page
            // ends it. With 120 rows the pages hold 50, 50 and 20; with exactly 100 rows a third
            // query returns no rows and ends the loop.
            if (numberOfRows != this.CHUNK_SIZE) {
                break;
            }
        } while (true);
        return items;
    }

    /**
     * 获取要播放的数据
     *
     * @param location
     * @return
     */
    public synchronized MediaObject getMedia(String location) {
        Cursor cursor;
        // An IllegalArgumentException from the query yields null, and null is also returned when
        // no row matches.
        try {
            cursor = dao.query(table, new String[]{"title", "artist", "time", "length", "type", "mediaid", "mediafileId"}, "location=?", new String[]{location}, null, null, null);
        } catch (IllegalArgumentException e) {
            return null;
        }
        MediaObject item = null;
        // Only the first matching row is used; the location passed in is reused because it is not
        // among the queried columns.
        if (cursor.moveToFirst()) {
            item = new MediaObject(location, cursor.getString(0), cursor.getString(1), cursor.getLong(2), cursor.getLong(3), cursor.getString(4), cursor.getString(5), cursor.getString(6));
        }
        cursor.close();
        return item;
    }

    //媒体列表
    public enum mediaColumn {
        /**
         * Only PICTURE, TIME, LENGTH, AUDIOTRACK and SPUTRACK are handled in updateMedia; any
         * other constant makes it return without writing.
         */
        MEDIA_TABLE_NAME,//表名
        MEDIA_PATH,//路径
        MEDIA_TIME,//播放时间
        MEDIA_LENGTH,//视频时长
        MEDIA_TYPE,//文件类型(媒体：音频或视频)
        MEDIA_PICTURE,//图片
        MEDIA_TITLE,//标题
        MEDIA_ARTIST,//歌手
        MEDIA_GENRE,//音乐主题类型（流派）
        MEDIA_ALBUM,//专辑
        MEDIA_WIDTH,//视频宽
        MEDIA_HEIGHT,//视频高
        MEDIA_ARTWORKURL,//图片路径--->封面图
        MEDIA_AUDIOTRACK,//音轨
        MEDIA_SPUTRACK,//字幕
    }


    /**
     * 更新媒体字段
     *
     * @param mediapath
     * @param col
     * @param o
     */
    public synchronized void updateMedia(String mediapath, mediaColumn col, Object o) {
        // The path fills the single location=? placeholder of the update, so a null path returns
        // at once.
        if (mediapath == null) return;
        ContentValues values = new ContentValues();
        switch (col) {
            // The bitmap is stored as JPEG bytes at quality 90; a null object stores a one-byte
            // array instead, so a PICTURE update always writes something.
            case MEDIA_PICTURE: {
                if (o != null) {
                    Bitmap bitmap = (Bitmap) o;
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 90, baos);
                    values.put("picture", baos.toByteArray());
                } else {
                    values.put("picture", new byte[1]);
                }
                break;
            }
            case MEDIA_TIME: {//更新播放时间
                // o must be a Long for TIME and LENGTH and an Integer for the two track columns,
                // or the cast throws ClassCastException.
                if (o != null) {
                    values.put("time", (Long) o);
                }
                break;
            }
            case MEDIA_AUDIOTRACK: {
                if (o != null) {
                    values.put("audio_track", (Integer) o);
                }
                break;
            }
            case MEDIA_SPUTRACK: {
                if (o != null) {
                    values.put("spu_track", (Integer) o);
                }
                break;
            }
            case MEDIA_LENGTH: {//更新视频时长
                if (o != null) {
                    values.put("length", (Long) o);
                }
                break;
            }
            // Unhandled columns leave without touching the database.
            default:
                return;
        }
        // For TIME, LENGTH and the two track columns, a null value leaves values empty, and then
        // update is skipped.
        if (values.size() == 0) return;
        dao.update(table, values, "location=?", mediapath);
    }
}
