package com.cmcm.picks.down.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Map;

/**
 * Model backed by a main table; save and load set the table name, then defer to the subclass.
 */
public abstract class IDatabaseModel extends IDBModel {
    
    /** the name of main table of this model */
    protected String mainTableName = "";  
	public static final String TAG = "IDatabaseModel";

    /** TRUE if the data is load from db successfully */
    protected boolean isLoaded = false;   

    public boolean isLoaded() {
    	return isLoaded;
    }
    
	protected void setLoaded(boolean value) {
		isLoaded = value;
	}
    
	/**
	 * Sets win[key] to true for each key found in the table's CREATE text. This is plain substring
	 * matching, so a key that is part of a longer column name also counts. Keys not found keep
	 * their old value; an empty map, closed db or query error leaves the map unchanged.
	 */
	static void isColumnExist(SQLiteDatabase db, String tableName, Map<String, Boolean> win) {
		if (win == null || win.size() <= 0) {
			return;
		}
		
		if (db == null || !db.isOpen()) {
			return;
		}
		
		// sqlite_master keeps the original CREATE statement, including columns added later with
		// ALTER TABLE ADD COLUMN.
		String sql = "Select sql From sqlite_master Where name = ? and type = 'table'";
		
		Cursor cursor = null;
		try {
			cursor = db.rawQuery(sql, new String[] {tableName});
			if (cursor != null &&cursor.getCount() > 0) {
				if (cursor.moveToFirst()) {
					int columnIndex = cursor.getColumnIndex("sql");
					String rtn = cursor.getString(columnIndex);
					if (rtn != null &&rtn.length() > 0) {
						for (String key : win.keySet()) {
							if (rtn.indexOf(key) >= 0) {
								win.put(key, true);
							}
						}
					}
				}
			}
		} catch (Exception ex) {
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}
	
    /**
     * save the data in the model to database
     * @param name - name of the main table
     */
    public void save(String name) {
    	// A null or empty name returns before mainTableName changes, so the previous table is
    	// kept.
    	if (name == null || name.length() <= 0) {
    		return;
    	}
    	
    	mainTableName = name;
    	saveDbData();
    }

    /**
     * load the data from database to model
     * @param name - name of the main table
     * @return  TRUE if load successfully
     */
    public boolean load(String name) {
    	// Empty names report failure without touching the database.
    	if (name == null || name.length() <= 0) {
    		return false;
    	}
    	
    	mainTableName = name;
    	return loadDbData();
    }

    protected abstract void saveDbData();

    /**
     * load the data from database to model
     * @return TRUE if operation is successful
     */
    protected abstract boolean loadDbData();

    protected abstract Object handleSQL(int operation, Object param, short index);

    @Override
    public void WriteDataToStream(DataOutputStream d) throws IOException {}

    @Override
    public void ReadDataFromStream(DataInputStream d) throws IOException {}

    @Override
    public void reset() {
    }
}
