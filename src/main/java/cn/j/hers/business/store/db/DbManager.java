/*
 * Wraps an SQLite helper for the app database so other code can insert, delete, update, count and
 * query rows without opening the database itself. A single shared instance is created lazily in
 * getInstance. Writes go through getDatabase(true) and reads through getDatabase(false). Callers
 * supply a ValuesConverter to turn an item into column values and a RowReader to turn a cursor row
 * into an item. Every read method closes its cursor before returning.
 */
package cn.j.hers.business.store.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import cn.talrolor.hers.business.JcnBizApplication;

import java.util.ArrayList;
import java.util.List;

/**
 * Sql化数据管理类
 */
public class DbManager {

    /**
     * Created on the first getInstance call and reused after that.
     */
    private static DbManager instance;

    protected String primaryKey = "_id";
    /**
     * Every read and write gets its database from this helper through getDatabase.
     */
    protected SQLiteOpenHelper dbHelper;

    public static DbManager getInstance() {
        if (instance == null) {
            instance = new DbManager();
        }
        return instance;
    }

    /**
     * Builds the helper from the application context, so the manager does not hold any screen's
     * context.
     */
    public DbManager() {
        dbHelper = new HersDbHelper(JcnBizApplication.getAppContext());
    }

    /**
     * Returns the new row id cast to int; SQLiteDatabase.insert returns -1 when the insert fails,
     * and the cast keeps that as -1.
     */
    public <T> int insert(ValuesConverter<T> valueConverter, String table, T item) {
        return (int) getDatabase(true).insert(table, null,
                valueConverter.toContentValues(item));
    }

    public int deleteByColumn(String table, String column, String value) {
        // Only the value is bound as a parameter; the column name is pasted into the clause, so
        // ("lvjing_img", "uuid", "abc") runs "uuid=?" with ["abc"]. Returns the number of rows
        // removed.
        return getDatabase(true).delete(table, column + "=?", new String[]{value});
    }

    public int deleteWhere(String table, String where, String[] args) {
        // A null where removes every row of the table.
        return getDatabase(true).delete(table, where, args);
    }

    public int updateByColumn(String table, String column, String value, ContentValues values) {
        return getDatabase(true).update(table, values, column + "=?", new String[]{value});
    }

    /**
     * The table itself stays; only its rows are removed.
     */
    public int clearTable(String table) {
        return getDatabase(true).delete(table, null, null);
    }

    /**
     * 查询指定表的记录数目
     *
     * @return 出现异常则返回0
     */
    public long countRows(String table, String where) {
        // The where text is pasted in, so ("_status", "type=1002") becomes "SELECT count(*) FROM
        // _status WHERE type=1002". An empty where leaves a bare WHERE, which fails and falls into
        // the catch that returns 0.
        String sql = "SELECT count(*) FROM " + table + " WHERE " + where;
        Cursor cursor = null;
        try {
            cursor = getDatabase(false).rawQuery(sql, null);
            if (cursor == null) {
                return 0;
            }
            // count(*) always yields exactly one row, so moving to the first row is enough.
            cursor.moveToFirst();
            return cursor.getLong(0);
        } catch (Exception e) {
            e.printStackTrace();
            return 0;
        } finally {
            // Runs on every path, including the early returns above.
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Reads only the first row and returns null when the query matches nothing. Exceptions from
     * the query or the reader are not caught here and reach the caller.
     */
    public <T> T queryFirst(RowReader<T> rowReader, String table, String[] columnList,
                            String selection, String[] selectionArgs, String groupBy, String having,
                            String orderBy, String limit) {
        Cursor cursor = getDatabase(false).query(table, columnList, selection, selectionArgs, groupBy,
                having, orderBy, limit);
        try {
            if (cursor.moveToFirst()) {
                // The reader gets the total number of matching rows as rowNum, not a position.
                return rowReader.readRow(cursor, cursor.getCount());
            } else {
                return null;
            }
        } finally {
            cursor.close();
        }
    }

    /**
     * Collects every row in order. An exception while reading is printed, and the rows read before
     * it are still returned; an exception from the query itself is thrown before the try and
     * reaches the caller.
     */
    public <T> List<T> queryList(RowReader<T> rowReader, String table, String[] columnList,
                                 String selection, String[] selectionArgs, String groupBy, String having,
                                 String orderBy, String limit) {
        List<T> list = new ArrayList<T>();
        Cursor cursor = getDatabase(false).query(table, columnList, selection, selectionArgs, groupBy,
                having, orderBy, limit);
        try {
            while (cursor.moveToNext()) {
                // rowNum is passed as 1 for every row, so readers cannot use it to tell rows
                // apart.
                T item = rowReader.readRow(cursor, 1);
                list.add(item);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            cursor.close();
        }
        return list;
    }

    /**
     * The helper creates or upgrades the database the first time either of these opens it.
     */
    public SQLiteDatabase getDatabase(boolean writable) {
        if (writable) {
            return dbHelper.getWritableDatabase();
        } else {
            return dbHelper.getReadableDatabase();
        }
    }

    /**
     * Turns one item into the column values that insert writes.
     */
    public static interface ValuesConverter<T> {
        ContentValues toContentValues(T item);
    }

    /**
     * Called with the cursor already on a row; queryList advances the cursor itself between calls.
     */
    public static interface RowReader<T> {
        T readRow(Cursor cursor, int rowNum);
    }
}
