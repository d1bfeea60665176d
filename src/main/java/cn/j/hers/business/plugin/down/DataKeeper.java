/*
 * Keeps download progress records in SQLite through one shared instance, one record per user id
 * and task id. Writes go through saveDownLoadInfo, which deletes and then inserts, and through
 * updateDownLoadInfo, which edits a row in place. Reads go through query, which maps each row back
 * to an SQLDownLoadInfo. toValues and query must use the same column names that getCreateTableSql
 * defines. All public methods lock the one instance, so a save's delete and insert never
 * interleave with other calls made through it.
 */
package cn.j.hers.business.plugin.down;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import cn.talrolor.hers.business.JcnBizApplication;

import java.util.ArrayList;

/**
 * Stores the download records (SQLDownLoadInfo) in the downloadinfo table of SQLiteHelper, one
 * row per user and task id.
 */
public class DataKeeper {
    /**
     * Created lazily by getDao and then shared by every caller.
     */
    private static DataKeeper dao;
    private final SQLiteHelper helper;

    private DataKeeper() {
        helper = new SQLiteHelper(JcnBizApplication.getContext());
    }

    public static synchronized DataKeeper getDao() {
        if (dao == null) {
            dao = new DataKeeper();
        }
        return dao;
    }

    /**
     * id only orders the rows. No constraint makes the user and task pair unique; saveDownLoadInfo
     * keeps it unique.
     */
    public static String getCreateTableSql() {
        return "CREATE TABLE IF NOT EXISTS " + SQLiteHelper.TABLE_NAME
                + " (id INTEGER PRIMARY KEY AUTOINCREMENT, userID TEXT, taskID TEXT, url TEXT,"
                + " fileName TEXT, filePath TEXT, fileSize INTEGER, downloadSize INTEGER,"
                + " isPlugin INTEGER DEFAULT 0)";
    }

    /**
     * Adds isPlugin to a table created before that column existed; old rows take the default 0 and
     * so read as not a plugin.
     */
    public static String addColumnIsPluginSql() {
        return "ALTER TABLE " + SQLiteHelper.TABLE_NAME + " ADD COLUMN isPlugin INTEGER DEFAULT 0";
    }

    /**
     * Inserts the record, replacing the one stored for the same user and task.
     */
    public synchronized void saveDownLoadInfo(SQLDownLoadInfo info) {
        SQLiteDatabase db = helper.getWritableDatabase();
        // Deleting first keeps one row per user and task. Without it, a second save would add a
        // duplicate, and getDownLoadInfo would keep returning the older row.
        db.delete(SQLiteHelper.TABLE_NAME, "userID=? AND taskID=?",
                new String[]{info.getUserID(), info.getTaskID()});
        // The new row gets a fresh id, so a re-saved record moves to the end of the id order.
        db.insert(SQLiteHelper.TABLE_NAME, null, toValues(info));
    }

    /**
     * Changes nothing when no row matches and never inserts, so a record must be saved once before
     * updates have any effect.
     */
    public synchronized void updateDownLoadInfo(SQLDownLoadInfo info) {
        helper.getWritableDatabase().update(SQLiteHelper.TABLE_NAME, toValues(info),
                "userID=? AND taskID=?", new String[]{info.getUserID(), info.getTaskID()});
    }

    /**
     * Matches the url exactly across all users and tasks, removing every such row.
     */
    public synchronized void deleteDownLoadInfo(String url) {
        helper.getWritableDatabase().delete(SQLiteHelper.TABLE_NAME, "url=?", new String[]{url});
    }

    public synchronized SQLDownLoadInfo getDownLoadInfo(String userId, String taskId) {
        ArrayList<SQLDownLoadInfo> list = query("userID=? AND taskID=?", new String[]{userId, taskId});
        // Returns the lowest-id match, or null when nothing is stored.
        return list.isEmpty() ? null : list.get(0);
    }

    public synchronized ArrayList<SQLDownLoadInfo> getUserDownLoadInfo(String userId) {
        // Rows come back in id order, which is the order of their last save.
        return query("userID=?", new String[]{userId});
    }

    private ArrayList<SQLDownLoadInfo> query(String selection, String[] args) {
        ArrayList<SQLDownLoadInfo> list = new ArrayList<SQLDownLoadInfo>();
        // A null column list selects every column, and ordering by id keeps results in insertion
        // order.
        Cursor c = helper.getReadableDatabase().query(SQLiteHelper.TABLE_NAME, null, selection, args,
                null, null, "id");
        try {
            // An empty result skips the loop and gives an empty list, never null.
            while (c.moveToNext()) {
                SQLDownLoadInfo info = new SQLDownLoadInfo();
                // getColumnIndexOrThrow throws if a column is missing, for example isPlugin on a
                // table that was never altered.
                info.setUserID(c.getString(c.getColumnIndexOrThrow("userID")));
                info.setTaskID(c.getString(c.getColumnIndexOrThrow("taskID")));
                info.setUrl(c.getString(c.getColumnIndexOrThrow("url")));
                info.setFileName(c.getString(c.getColumnIndexOrThrow("fileName")));
                info.setFilePath(c.getString(c.getColumnIndexOrThrow("filePath")));
                info.setFileSize(c.getLong(c.getColumnIndexOrThrow("fileSize")));
                info.setDownloadSize(c.getLong(c.getColumnIndexOrThrow("downloadSize")));
                // Any stored value other than 1 reads as false.
                info.setPlugin(c.getInt(c.getColumnIndexOrThrow("isPlugin")) == 1);
                list.add(info);
            }
        } finally {
            // Closing in finally frees the cursor even when a column lookup throws.
            c.close();
        }
        return list;
    }

    /**
     * Never sets id, so SQLite assigns it on insert.
     */
    private static ContentValues toValues(SQLDownLoadInfo info) {
        ContentValues values = new ContentValues();
        values.put("userID", info.getUserID());
        values.put("taskID", info.getTaskID());
        values.put("url", info.getUrl());
        values.put("fileName", info.getFileName());
        values.put("filePath", info.getFilePath());
        values.put("fileSize", info.getFileSize());
        values.put("downloadSize", info.getDownloadSize());
        // The boolean becomes 1 or 0 to match the INTEGER column that query compares with 1.
        values.put("isPlugin", info.isPlugin() ? 1 : 0);
        return values;
    }
}
