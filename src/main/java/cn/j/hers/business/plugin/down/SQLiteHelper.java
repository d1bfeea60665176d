/*
 * Opens the "filedownloader" database at version 3 and builds the download table from DataKeeper's
 * SQL. Upgrading from below version 2 drops and rebuilds the table, losing saved records, while
 * version 2 only gains the plugin column; any downgrade also drops and rebuilds the table.
 */
package cn.j.hers.business.plugin.down;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class SQLiteHelper extends SQLiteOpenHelper {

    private static final String mDatabasename = "filedownloader";

    private static final int mVersion = 3;  //版本号

    private static SQLiteDatabase.CursorFactory mFactory = null;

    public static final String TABLE_NAME = "downloadinfo"; // 表名

    public SQLiteHelper(Context context) {
        super(context, mDatabasename, mFactory, mVersion);
    }

    public SQLiteHelper(Context context, String name, SQLiteDatabase.CursorFactory factory,
            int version) {
        //context:上下文，name：数据库名字，factory：数据库光标，version：版本号
        super(context, name, factory, version);
    }

    /**
     * 当数据库表创建的时候被调用
     *
     **/
    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(DataKeeper.getCreateTableSql());
    }

    /**
     * 当数据库发生变化之后调用-- 即版本号改变，方法将在新版本与旧版本不一致的时候被调用
     *
     **/
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Example: going from 1 to 3 takes only the rebuild branch, so the create SQL alone must
        // produce the current schema, while going from 2 to 3 runs only the added column.
        if (oldVersion < 2) { //旧版本低于2 重建表
            db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
            onCreate(db); //重新创建表
        }else if(oldVersion < 3){//旧版本为2 添加插件标记字段
            db.execSQL(DataKeeper.addColumnIsPluginSql());
        }
    }

    /**
     * 当数据库回退的时候调用
     */
    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
        onCreate(db);
    }
}
