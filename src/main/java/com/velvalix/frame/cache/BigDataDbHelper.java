/*
 * Keeps one process-wide SQLite helper for a database file with a single datainfo table, where
 * each row holds a message string, an auto-increment id and an insertion timestamp. The overridden
 * hooks give the base helper its name, version and schema, and getInstance opens the database when
 * it first creates the helper.
 */
package com.velvalix.frame.cache;

import android.content.Context;

public class BigDataDbHelper extends BaseDbHelper {
    private static BigDataDbHelper instance;

    private BigDataDbHelper(Context context) {
        super(context);
    }

    public static BigDataDbHelper getInstance(Context context) {
        if (instance == null) {
            // The second null check inside the lock stops two racing callers from each building a
            // helper.
            synchronized (BaseDbHelper.class) {
                if (instance == null) {
                    instance = new BigDataDbHelper(context);
                    if (instance.getDatabase() == null || !instance.getDatabase().isOpen()) {
                        instance.open();
                    }
                }
            }
        }
        return instance;
    }

    @Override
    protected int getDatabaseVersion(Context context) {
        return 1;
    }

    @Override
    protected String getDatabaseName(Context context) {
        return "bigdata.db";
    }

    @Override
    protected String[] getCreateStatements(Context context) {
        return new String[]{"CREATE TABLE datainfo (id INTEGER PRIMARY KEY AUTOINCREMENT,message TEXT,timestamp DATETIME DEFAULT CURRENT_TIMESTAMP)"};
    }

    @Override
    protected String[] getUpgradeStatements(Context context) {
        // Empty because the version stays at 1, so there is no older schema to migrate.
        return new String[0];
    }
}
