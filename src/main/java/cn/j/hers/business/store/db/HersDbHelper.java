/*
 * Opens the "hers.db" database at schema version 9 and keeps its tables in step with that version.
 * New installs get every table from onCreate in one pass. Older installs run only the onUpgrade
 * steps whose version bound they fall under. A downgrade drops all tables and rebuilds them empty.
 * The status, account and lvjing tables use SQL supplied by their table classes.
 */
package cn.j.hers.business.store.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import cn.j.guang.library.util.Logger;
import cn.j.hers.business.database.AccountTable;
import cn.j.hers.business.database.LvjingImageTable;
import cn.j.hers.business.database.StatusTable;

public class HersDbHelper extends SQLiteOpenHelper {
    /**
     * Tag for the verbose log lines below.
     */
    private static final String tag = "a";

    public HersDbHelper(Context context) {
        // Raising the version number makes existing installs run onUpgrade with their stored
        // version. onCreate must then also build the final schema for new installs.
        super(context, "hers.db", null, 9);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        Logger.logVerbose(tag, "---onCreate---");
        db.execSQL("CREATE TABLE IF NOT EXISTS record_times (_id INTEGER PRIMARY KEY, userId TEXT NOT NULL, sendTime TEXT,sendTimes INTEGER )");
        db.execSQL("CREATE TABLE IF NOT EXISTS post_detial (_id INTEGER PRIMARY KEY, postId INTEGER NOT NULL, lastReadTime INTEGER )");
        db.execSQL("CREATE TABLE IF NOT EXISTS tab_redpoint (_id INTEGER PRIMARY KEY, expiretTime INTEGER , location TEXT,isClicked INTEGER ,id INTEGER )");
        // Already includes the watermark flag, degree, centre and scale columns, which the upgrade
        // steps add separately for older installs.
        db.execSQL("CREATE TABLE IF NOT EXISTS lvjing_img (_id INTEGER PRIMARY KEY, origin_img_path TEXT , origin_thumb_img_path TEXT, id TEXT, lvjing_img_path TEXT, lvjing_thumb_img_path TEXT, lvjing_scaled_img_path TEXT, origin_copy_img_path TEXT, meiyan_img_path TEXT, shuiyin_img_path TEXT, uuid TEXT, deleted INTEGER,hasShuiyin INTEGER,global_wartermark_falg INTEGER,mDegree FLOAT ,centerX INTEGER ,centerY INTEGER ,mScale FLOAT )");
        db.execSQL("CREATE TABLE IF NOT EXISTS plugin (package TEXT PRIMARY KEY, userId TEXT, path TEXT, lastlively TEXT)");
        db.execSQL(StatusTable.createTableSql());
        db.execSQL(AccountTable.createTableSql());
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Logger.logVerbose(tag, "---onUpgrade--- oldVersion : " + oldVersion + " newVersion : " + newVersion);
        if (oldVersion < 2) {
            // Rebuilding the table discards the red-point rows stored before.
            db.execSQL("DROP TABLE IF EXISTS tab_redpoint");
            db.execSQL("CREATE TABLE IF NOT EXISTS tab_redpoint (_id INTEGER PRIMARY KEY, expiretTime INTEGER , location TEXT,isClicked INTEGER ,id INTEGER )");
        }
        if (oldVersion < 4) {
            // The status table is rebuilt from scratch, and any rows stored in it are lost.
            db.execSQL(StatusTable.dropTableSql());
            db.execSQL(StatusTable.createTableSql());
        }
        // Uses equality, not less-than, so installs below 4, whose status table was just rebuilt
        // by the block above, skip this column step.
        if (oldVersion == 4) {// 备注：两个if不能合并
            db.execSQL(StatusTable.addRefId2ColumnSql());
        }
        if (oldVersion < 6) {
            db.execSQL(LvjingImageTable.addWatermarkFlagColumnSql());
        }
        if (oldVersion < 7) {
            db.execSQL("CREATE TABLE IF NOT EXISTS plugin (package TEXT PRIMARY KEY, userId TEXT, path TEXT, lastlively TEXT)");
        }
        if (oldVersion < 8) {
            db.execSQL(LvjingImageTable.addDegreeColumnSql());
            db.execSQL(LvjingImageTable.addCenterXColumnSql());
            db.execSQL(LvjingImageTable.addCenterYColumnSql());
            db.execSQL(LvjingImageTable.addScaleColumnSql());
        }
        // Installs from before version 9 had no account table.
        if (oldVersion < 9) {
            db.execSQL(AccountTable.createTableSql());
        }
    }

    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS record_times");
        db.execSQL("DROP TABLE IF EXISTS post_detial");
        db.execSQL("DROP TABLE IF EXISTS tab_redpoint");
        db.execSQL("DROP TABLE IF EXISTS lvjing_img");
        db.execSQL("DROP TABLE IF EXISTS plugin");
        db.execSQL(StatusTable.dropTableSql());
        db.execSQL(AccountTable.dropTableSql());
        onCreate(db);
    }

}
