/*
 * Records per-package usage in the "plugin" table, one row per package name.
 * saveOrUpdateLastLively inserts a row the first time a package is seen and afterwards only
 * rewrites its last-active time. updatePath changes the path of an existing row. Rows are
 * converted by PackageUsageTable's own toContentValues and fromCursor.
 */
package cn.talrolor.hers.business.login;

import android.content.ContentValues;
import android.database.Cursor;

import cn.j.hers.business.store.db.DbManager;
import cn.j.hers.business.database.PackageUsageTable;

import java.util.List;

public class PluginDao {
    private static PluginDao instance;


    private PluginDao() {

    }

    public static PluginDao getInstance() {
        if (instance == null) {
            instance = new PluginDao();
        }
        return instance;
    }

    public void saveOrUpdateLastLively(String packageName, long time) {

        // The time is stored as its decimal string, so 1234 becomes "1234". The lookup decides
        // between insert and update.
        PackageUsageTable packageUsageTable = findByPackage(packageName);
        if (packageUsageTable == null) {
            packageUsageTable = new PackageUsageTable();
            packageUsageTable.packageName = packageName;
            packageUsageTable.lastLively = "" + time;
            savePlugin(packageUsageTable);

        } else {
            ContentValues values = new ContentValues();
            values.put("lastlively", "" + time);
            String whereClause = "package";
            String whereArgs = packageName;
            // Only the lastlively column changes; the row's other columns keep their values.
            DbManager.getInstance().updateByColumn("plugin", whereClause, whereArgs, values);
        }

    }
    public void updatePath(String packageName, String path) {

        // For an unknown package nothing is written and no row is created.
        if (findByPackage(packageName) != null) {
            ContentValues values = new ContentValues();
            values.put("path", path);
            String whereClause = "package";
            String whereArgs = packageName;
            DbManager.getInstance().updateByColumn("plugin", whereClause, whereArgs, values);
        }

    }

    public PackageUsageTable findByPackage(String packagename) {
        String selection = "package= ? ";
        // Package names are stored and matched as plain text, without the encryption used for
        // account rows.
        String[] selectionArgs = new String[]{packagename};
        return DbManager.getInstance().queryFirst(cursorMapper, "plugin", PackageUsageTable.columns, selection, selectionArgs, null, null, null, null);
    }

    public List<PackageUsageTable> findAll() {
        return DbManager.getInstance().queryList(cursorMapper, "plugin", PackageUsageTable.columns, null, null, null, null, null, null);
    }

    public void savePlugin(PackageUsageTable packageUsageTable) {
        DbManager.getInstance().insert(valuesMapper, "plugin", packageUsageTable);

    }

    DbManager.ValuesConverter<PackageUsageTable> valuesMapper = new DbManager.ValuesConverter<PackageUsageTable>() {
        @Override
        public ContentValues toContentValues(PackageUsageTable packageUsageTable) {
            return PackageUsageTable.toContentValues(packageUsageTable);
        }
    };

    /**
     * readRow ignores columnIndex and delegates to PackageUsageTable.fromCursor.
     */
    DbManager.RowReader<PackageUsageTable> cursorMapper = new DbManager.RowReader() {
        @Override
        public Object readRow(Cursor c, int columnIndex) {
            return fromCursor(c, columnIndex);
        }

        public PackageUsageTable fromCursor(Cursor c, int columnIndex) {
            return PackageUsageTable.fromCursor(c);
        }
    };

}
