/*
 * Stores red-point rows in "tab_redpoint", each with an id, a location, a click flag and an expiry
 * time. Callers save, list, find or delete rows. markReadByLocation flags a location's rows as
 * clicked, and findUnexpiredUnclicked returns those still unclicked and unexpired.
 */
package cn.talrolor.hers.business.login;

import android.content.ContentValues;
import android.database.Cursor;

import cn.j.hers.business.store.db.DbManager;
import cn.j.hers.business.database.LocationClickTable;

import java.util.Date;
import java.util.List;

public class RedPointDao {
    private static RedPointDao instance;


    private RedPointDao() {

    }

    public static RedPointDao getInstance() {
        if (instance == null) {
            instance = new RedPointDao();
        }
        return instance;
    }

    /**
     * Rows are replaced rather than updated: the location's rows are deleted and each is inserted
     * again with isClicked 1. A location with no rows leaves the table unchanged.
     */
    public void markReadByLocation(String location) {

        String selection = "location = ?  ";
        String[] selectionArgs = new String[]{location};
        List<LocationClickTable> locationClickTables = DbManager.getInstance().queryList(cursorMapper, "tab_redpoint", LocationClickTable.columns, selection, selectionArgs, null, null, null, null);
        if (locationClickTables == null) return;
        for (LocationClickTable table : locationClickTables) {
            table.isClicked = 1;
            DbManager.getInstance().deleteByColumn("tab_redpoint", "location", table.location);
            DbManager.getInstance().insert(valuesMapper, "tab_redpoint", table);
        }
    }

    public List<LocationClickTable> findAll() {
        return DbManager.getInstance().queryList(cursorMapper, "tab_redpoint", LocationClickTable.columns, null, null, null, null, null, null);
    }

    /**
     * Returns a list because the query places no limit on matches for the id.
     */
    public List<LocationClickTable> findById(long id) {
        String selection = "id = ?  ";
        String[] selectionArgs = new String[]{String.valueOf(id)};
        return DbManager.getInstance().queryList(cursorMapper, "tab_redpoint", LocationClickTable.columns, selection, selectionArgs, null, null, null, null);
    }

    public void saveRedPoint(LocationClickTable locationClickTable) {
        // Inserts without checking for an existing row with the same id or location.
        DbManager.getInstance().insert(valuesMapper, "tab_redpoint", locationClickTable);
    }

    public void deleteById(LocationClickTable locationClickTable) {
        // Only the id is used, so every row carrying that id is deleted.
        DbManager.getInstance().deleteByColumn("tab_redpoint", "id", String.valueOf(locationClickTable.id));
    }

    public List<LocationClickTable> findUnexpiredUnclicked() {
        // Expiry is compared with the current time in milliseconds and isClicked with 0, both
        // bound as strings. At time 5000 a row expiring at 5000 is returned, one expiring at 4999
        // is not, and a clicked row never is.
        String selection = "expiretTime >= ? and isClicked = ?";
        String[] selectionArgs = new String[]{String.valueOf(new Date().getTime()), String.valueOf(0)};

        return DbManager.getInstance().queryList(cursorMapper, "tab_redpoint", LocationClickTable.columns, selection, selectionArgs, null, null, null, null);
    }

    DbManager.ValuesConverter<LocationClickTable> valuesMapper = new DbManager.ValuesConverter<LocationClickTable>() {
        @Override
        public ContentValues toContentValues(LocationClickTable locationClickTable) {
            return LocationClickTable.toContentValues(locationClickTable);
        }
    };

    /**
     * readRow ignores columnIndex and delegates to LocationClickTable.fromCursor.
     */
    DbManager.RowReader<LocationClickTable> cursorMapper = new DbManager.RowReader() {
        @Override
        public Object readRow(Cursor c, int columnIndex) {
            return fromCursor(c, columnIndex);
        }

        public LocationClickTable fromCursor(Cursor c, int columnIndex) {
            return LocationClickTable.fromCursor(c);
        }
    };

}
