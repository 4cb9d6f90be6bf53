/*
 * Buffers analytics records in the datainfo table and hands them out in batches. saveRecord
 * appends a row, loadRecords reads the oldest rows into one separator-joined string and keeps
 * their count in sentCount, and deleteSentRecords then removes that many of the oldest rows. The
 * calls must come in that order on the shared instance, because that count is the only link
 * between a read and its delete.
 */
package com.velvalix.frame.cache;

import android.content.Context;

import com.velvalix.frame.analytics.core.EventLogger;
import com.velvalix.frame.analytics.core.EventRecord;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DataCache {
    private Context context;
    private static DataCache instance;
    private int batchLimit = 300;
    /**
     * Number of rows returned by the last loadRecords; both loadRecords and deleteSentRecords set
     * it back to 0.
     */
    private int sentCount = 0;

    private DataCache(Context context) {
        this.context = context;
    }

    public static synchronized DataCache getInstance(Context context) {
        if (instance == null) {
            instance = new DataCache(context);
        }
        return instance;
    }

    public void deleteSentRecords() {
        BigDataDbHelper dbHelper = BigDataDbHelper.getInstance(context);
        // Deletes the sentCount oldest rows by timestamp, the same order loadRecords read them in;
        // with sentCount at 0 the subquery matches no rows.
        String sql = "delete from datainfo where id in ( select id from datainfo order by timestamp asc limit 0," + sentCount + ")";
        dbHelper.execSql(sql);
        sentCount = 0;
    }

    public void saveRecord(EventRecord info) {
        Map<String, Object> dataInfo = new HashMap<>();
        dataInfo.put("message", info.toString());
        BigDataDbHelper dbHelper = BigDataDbHelper.getInstance(context);
        dbHelper.insert("datainfo", dataInfo);
    }

    public String loadRecords() {
        StringBuilder packStr = new StringBuilder();
        BigDataDbHelper dbHelper = BigDataDbHelper.getInstance(context);
        String sql = "select * from datainfo order by timestamp asc limit 0," + batchLimit;
        List<Map> datas = dbHelper.query(sql,null);
        // Reset before the size check so that a short batch leaves nothing for deleteSentRecords
        // to remove.
        sentCount = 0;
        // Nothing is packed until at least 30 records are cached
        if (datas.size() < 30) {
            return "";
        }
        if (datas != null) {
            sentCount = datas.size();
            for (Map data : datas) {
                // Example: 40 rows give 40 messages, each followed by the separator, so the string
                // ends with one.
                packStr.append(data.get("message").toString()).append(EventLogger.separator);
            }
        }
        return packStr.toString();
    }
}
