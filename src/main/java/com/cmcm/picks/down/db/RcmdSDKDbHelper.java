/*
 * Opens one shared SQLite database file for the download records through a lazily built singleton
 * helper, and hands table creation and upgrades to DownloadModel. newInstance builds the helper on
 * its first call from the context in DownloadJarApplication.mContext, so that context must be set
 * before then. closedb closes the helper and drops the singleton, so the next newInstance call
 * builds a fresh one. The private column check reads a table's stored CREATE statement from
 * sqlite_master and marks, in a map the caller supplies, which expected columns already appear in
 * it.
 */
package com.cmcm.picks.down.db;

import android.annotation.SuppressLint;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.cmcm.picks.down.application.DownloadJarApplication;

import java.util.HashMap;
import java.util.Map;

@SuppressLint("Override")
public class RcmdSDKDbHelper extends SQLiteOpenHelper {

    private static final String TAG = "RcmdSDKDbHelper";

    private static final String DB_NAME = "shoujikongDownload.db";
    /**
     * Raising this number makes SQLiteOpenHelper call onUpgrade, with the stored and new versions,
     * the next time the database opens.
     */
    private static final int VERSION = 1;

    /**
     * Schema of the marketdownloadingapplist table as a CREATE statement; the "if not exists"
     * clause lets it run without error against a database that already has the table.
     */
    String downloadsql = "create table if not exists "
            + "marketdownloadingapplist"
            + "(id INTEGER primary key AUTOINCREMENT,"
            + "appid INTEGER," + "appname VARCHAR,"
            + "apppackage_name VARCHAR," + "appdownloadurl VARCHAR,"
            + "downloadedsize INTEGER," + "apptempfilelocalpath VARCHAR,"
            + "progressnum INTEGER," + "appsize INTEGER,"
            + "patch_size INTEGER,"
            + "appstate INTEGER," + "applogourl VARCHAR,"
            + "appisupgrade INTEGER," + "appversionname VARCHAR,"
            + "appvercode INTEGER," + "appsignature VARCHAR,"
            + "signature_type INTEGER," + "marketname VARCHAR,"
            + "download_success_time INTEGER," + "marketapp_id INTEGER"
            + ")";


    private RcmdSDKDbHelper() {
        super(DownloadJarApplication.mContext, DB_NAME, null, VERSION);
    }

    private static RcmdSDKDbHelper dbHelper = null;
    /**
     * Creation is guarded by the class lock, so concurrent first calls still get one helper.
     */
    public static RcmdSDKDbHelper newInstance() {
        synchronized (RcmdSDKDbHelper.class) {
            if (dbHelper == null) {
                dbHelper = new RcmdSDKDbHelper();
            }
            return dbHelper;
        }
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Runs only when the database file is first created; the tables come from DownloadModel.
        DownloadModel.onCreate(db);
    }

    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }

    /**
     * @param oldVersion
     * @param newVersion
     *            当数据库版本升级时，调用此函数
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        DownloadModel.onUpgrade(db, oldVersion, newVersion);
    }

    /**
     * Returns a new map on each call, holding ten column names each marked false, ready for
     * isColumnExist to flag the ones present.
     */
    private Map<String, Boolean> getMarketDownloadingApplistAddColumnMap() {
        Map<String, Boolean> marketDownloadingApplistMap = new HashMap<String, Boolean>();
        marketDownloadingApplistMap.put("applogourl", false);
        marketDownloadingApplistMap.put("appisupgrade", false);
        marketDownloadingApplistMap.put("appversionname", false);
        marketDownloadingApplistMap.put("appvercode", false);
        marketDownloadingApplistMap.put("appsignature", false);
        marketDownloadingApplistMap.put("signature_type", false);
        marketDownloadingApplistMap.put("marketname", false);
        marketDownloadingApplistMap.put("patch_size", false);
        marketDownloadingApplistMap.put("download_success_time", false);
        marketDownloadingApplistMap.put("marketapp_id", false);

        return marketDownloadingApplistMap;
    }

    /**
     * Reports its results through the map, not a return value: each key found in the table's
     * CREATE text is set to true and the others stay false. A null or empty map, a closed
     * database, a missing table or any query error leaves the map unchanged.
     */
    private void isColumnExist(SQLiteDatabase db, String tableName,
            Map<String, Boolean> addcolumlistMap) {
        if (addcolumlistMap == null || addcolumlistMap.size() <= 0) {
            return;
        }
        if (db == null || !db.isOpen()) {
            return;
        }

        StringBuilder sb = new StringBuilder();
        sb.append("Select sql From sqlite_master Where name = '" + tableName
                + "' and type = 'table'");

        Cursor cursor = null;
        String sql = null;
        try {
            cursor = db.rawQuery(sb.toString(), null);
            if (cursor != null && cursor.getCount() > 0 && cursor.moveToFirst()) {
                sql = cursor.getString(cursor.getColumnIndex("sql"));
                if (sql != null && sql.length() > 0) {
                    // The match is a plain substring search, so a key also counts as present when
                    // it occurs inside a longer name; with the schema above, "marketname" and
                    // "patch_size" both flip to true.
                    for (String key : addcolumlistMap.keySet()) {
                        if (sql.indexOf(key) >= 0) {
                            addcolumlistMap.put(key, true);
                        }
                    }
                }
            }
        } catch (Exception e) {

        } finally {
            // Closing in finally releases the cursor even when the query or the read throws.
            if (cursor != null) {
                cursor.close();
                cursor = null;
            }
        }

    }
    
    /**
     * Acts on the shared helper, not on this instance; afterwards newInstance creates a new
     * helper.
     */
    public void closedb() {
        if (null != dbHelper) {
            dbHelper.close();
            dbHelper = null;
        }
    }

}
