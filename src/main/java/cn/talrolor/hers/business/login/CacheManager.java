/*
 * Keeps small per-reference records in the _status table, keyed by a numeric type and a refId
 * string, each row holding either an integer status or a refId2 string. Type 1002 and type 1001
 * hold statuses and type 1003 holds ref values. Each save first trims its type, removing 50 rows
 * once 120 are stored, then writes the row inside a transaction on DbManager's writable database.
 * Save failures are swallowed and rolled back. Readers return -1-based false or the empty string
 * when no row matches.
 */
package cn.talrolor.hers.business.login;

import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import cn.j.hers.business.store.db.DbManager;

public class CacheManager {

    /**
     * Created once under a class lock in getInstance.
     */
    private static CacheManager instance;

    private CacheManager() {
    }

    public static CacheManager getInstance() {
        if (instance == null) {
            synchronized (CacheManager.class) {
                if (instance == null) {
                    instance = new CacheManager();
                }
            }
        }
        return instance;
    }

    public long countByType(int type) {
        // The type is pasted into the where text; countRows returns 0 when the query fails, which
        // skips trimming.
        return DbManager.getInstance().countRows("_status", "type=" + type);
    }

    public void saveStatus(final String refId, int status) {
        // Status records use type 1002.
        saveStatusOfType(refId, status, 1002);
    }

    public void saveStatusType1001(final String refId, int status) {
        // Same as saveStatus but under type 1001.
        saveStatusOfType(refId, status, 1001);
    }

    /**
     * The count is taken before the transaction begins. Any row already stored for refId and this
     * type is removed before a new row is inserted. For example, with 120 rows stored and none for
     * refId, 50 are deleted and one is added, leaving 71.
     */
    public void saveStatusOfType(final String refId, int status, int type) {
        // Getting the writable database opens it, and may run create or upgrade steps first.
        SQLiteDatabase db = DbManager.getInstance().getDatabase(true);
        long total = countByType(type);
        try {
            db.beginTransaction();
            // once 120 rows of this type are stored, the first 50 of them are dropped
            if (total >= 120) {
                String sql = "DELETE FROM _status WHERE _id IN (SELECT _id FROM _status WHERE type=? LIMIT 50)";
                db.execSQL(sql, new String[]{String.valueOf(type)});
            }

            // Removing the old row for this type and refId keeps at most one row per pair, so a
            // repeated save replaces the status instead of adding a second row.
            db.execSQL("DELETE FROM _status WHERE type=? AND refId=?", new Object[]{type, refId});
            // status and type are ints pasted into the SQL; only refId is bound as a parameter.
            String sql = "INSERT INTO _status(refId,status,type)" +
                    " VALUES(?," + status + "," + type + ")";
            db.execSQL(sql, new Object[]{refId});
            // Reached only if every statement above succeeded; otherwise endTransaction rolls back
            // everything, including the trimming delete.
            db.setTransactionSuccessful();
        } catch (Exception e) {
            // failures are ignored; the transaction is rolled back
        } finally {
            // Errors from ending the transaction are printed, not thrown, so callers never learn
            // that a save failed.
            try {
                db.endTransaction();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void saveRefValue(final String refId, final String refValue) {
        // Ref values use type 1003.
        saveRefValueOfType(refId, refValue, 1003);
    }

    /**
     * Trims like saveStatusOfType but keeps an existing row and changes only its refId2. For
     * example, the first save of ("42", "a") inserts a row, and a later save of ("42", "b")
     * updates that row to "b".
     */
    public void saveRefValueOfType(final String refId, final String refValue, int type) {
        SQLiteDatabase db = DbManager.getInstance().getDatabase(true);
        long total = countByType(type);
        try {
            db.beginTransaction();
            // once 120 rows of this type are stored, the first 50 of them are dropped
            if (total >= 120) {
                String sql = "DELETE FROM _status WHERE _id IN (SELECT _id FROM _status WHERE type=? LIMIT 50)";
                db.execSQL(sql, new String[]{String.valueOf(type)});
            }

            String whereStr = "type=" + String.valueOf(type) +
                    " AND refId=?";
            String tableName = "_status";
            // Runs inside the transaction, so it sees the trimming delete above. A row for refId
            // that was just trimmed counts as absent and is inserted again.
            long count = DatabaseUtils.queryNumEntries(db, tableName, whereStr, new String[]{refId});
            if (count <= 0) {
                String sql = "INSERT INTO _status(refId,refId2,type)" +
                        " VALUES(?,?," + type + ")";
                db.execSQL(sql, new Object[]{refId, refValue});
            } else {// refId已经存在，只修改它的refId2
                String sql = "UPDATE _status SET refId2=?" +
                        " WHERE " + whereStr;
                // Bind order matches the placeholders: the new value for SET, then refId for the
                // where.
                db.execSQL(sql, new Object[]{refValue, refId});
            }
            db.setTransactionSuccessful();
        } catch (Exception e) {
            // failures are ignored; the transaction is rolled back
        } finally {
            try {
                db.endTransaction();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public boolean hasStatus(String refId) {
        // Reads the type 1002 record written by saveStatus.
        return hasStatusOfType(refId, 1002);
    }

    public boolean hasStatusType1001(String refId) {
        return hasStatusOfType(refId, 1001);
    }

    /**
     * True only when a matching row's status is exactly 1. No row leaves status at -1, so the
     * result is false, and any other stored value is also false.
     */
    public boolean hasStatusOfType(String refId, int type) {
        SQLiteDatabase db = DbManager.getInstance().getDatabase(false);

        String sql = "SELECT status FROM _status" +
                " WHERE type=" + type +
                " AND refId=?";
        // Cursor is closed in the finally below, whether or not a row is found.
        Cursor cursor = db.rawQuery(sql, new String[]{refId});
        int status = -1;
        try {
            if (cursor.moveToFirst()) {
                status = cursor.getInt(cursor.getColumnIndex("status"));
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return status == 1;
    }

    /**
     * 注意该方法使用了数据库
     */
    public String getRefValue(String refId) {
        // Reads the type 1003 record written by saveRefValue.
        return getRefValueOfType(refId, 1003);
    }

    /**
     * 注意该方法使用了数据库
     */
    public String getRefValueOfType(String refId, int type) {
        // Returns the empty string when no row matches. A matching row whose refId2 is SQL NULL
        // yields null instead.
        SQLiteDatabase db = DbManager.getInstance().getDatabase(false);

        String sql = "SELECT refId2 FROM _status" +
                " WHERE type=" + type +
                " AND refId=?";
        Cursor cursor = db.rawQuery(sql, new String[]{refId});
        String refId2 = "";
        try {
            if (cursor.moveToFirst()) {
                int index = cursor.getColumnIndex("refId2");
                // getColumnIndex returns -1 when the result has no refId2 column, and the empty
                // default is kept in that case.
                if (index != -1) {
                    refId2 = cursor.getString(index);
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return refId2;
    }
}
