/*
 * Holds one row of package-usage data and maps it to and from the database. toContentValues copies
 * the four string fields into ContentValues under the names in columns, and fromCursor copies them
 * back from a cursor's current row. The Java field packageName is stored under the column name
 * package, so code that queries by column must use package.
 */
package cn.j.hers.business.database;

import android.content.ContentValues;
import android.database.Cursor;

public class PackageUsageTable {

	public static final String[] columns = new String[] { "package", "userId", "path", "lastlively" };

	public String packageName;

	public String userId;

	public String path;

	public String lastLively;

	public static ContentValues toContentValues(PackageUsageTable p) {
		ContentValues values = new ContentValues();
		values.put("userId", p.userId);
		values.put("package", p.packageName);
		values.put("path", p.path);
		// lastLively is stored as the string given; nothing here formats or parses it.
		values.put("lastlively", p.lastLively);
		return values;
	}

	public static PackageUsageTable fromCursor(Cursor c) {
		// Returns null only for a null cursor. A column absent from the cursor leaves its field
		// null.
		PackageUsageTable p = null;
		if (null != c) {
			p = new PackageUsageTable();
			if (c.getColumnIndex("userId") != -1) {
				p.userId = c.getString(c.getColumnIndexOrThrow("userId"));
			}
			if (c.getColumnIndex("package") != -1) {
				p.packageName = c.getString(c.getColumnIndexOrThrow("package"));
			}
			if (c.getColumnIndex("path") != -1) {
				p.path = c.getString(c.getColumnIndexOrThrow("path"));
			}
			if (c.getColumnIndex("lastlively") != -1) {
				p.lastLively = c.getString(c.getColumnIndexOrThrow("lastlively"));
			}
		}
		return p;
	}

}
