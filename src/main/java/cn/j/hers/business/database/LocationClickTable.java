/*
 * Maps rows of a location-click table to and from this plain holder. toContentValues copies the
 * four public fields into insert or update values, and fromCursor reads them back from a cursor's
 * current row, skipping any column the cursor lacks.
 */
package cn.j.hers.business.database;

import android.content.ContentValues;
import android.database.Cursor;

public class LocationClickTable {

	public static final String[] columns = new String[] { "_id", "expiretTime", "location", "isClicked", "id" };

	public long expiretTime;
	public String location;
	public int isClicked;
	public long id;

	public static ContentValues toContentValues(LocationClickTable l) {
		ContentValues values = new ContentValues();
		values.put("expiretTime", l.expiretTime);
		values.put("location", l.location);
		values.put("isClicked", l.isClicked);
		// _id is never put, so these values do not set it.
		values.put("id", l.id);
		return values;
	}

	public static LocationClickTable fromCursor(Cursor c) {
		// Returns null only when the cursor is null. A column missing from the projection leaves
		// its field at 0 or null, because getColumnIndex then returns -1 and getColumnIndexOrThrow
		// is never reached.
		LocationClickTable p = null;
		if (null != c) {
			p = new LocationClickTable();
			if (c.getColumnIndex("expiretTime") != -1) {
				p.expiretTime = c.getLong(c.getColumnIndexOrThrow("expiretTime"));
			}
			if (c.getColumnIndex("location") != -1) {
				p.location = c.getString(c.getColumnIndexOrThrow("location"));
			}
			if (c.getColumnIndex("isClicked") != -1) {
				p.isClicked = c.getInt(c.getColumnIndexOrThrow("isClicked"));
			}
			if (c.getColumnIndex("id") != -1) {
				p.id = c.getLong(c.getColumnIndexOrThrow("id"));
			}

		}
		return p;
	}

}
