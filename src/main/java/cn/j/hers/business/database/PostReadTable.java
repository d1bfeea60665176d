/*
 * Maps read records, each a post id with its last read time, between PostReadTable objects and the
 * database.
 */
package cn.j.hers.business.database;

import android.content.ContentValues;
import android.database.Cursor;

public class PostReadTable {

	public static final String[] columns = new String[] { "_id", "postId", "lastReadTime" };

	public long rowId;

	public long postId;

	public long lastReadTime;

	public static ContentValues toContentValues(PostReadTable p) {
		// rowId is not put. An insert with these values never sets _id, and an update leaves it
		// unchanged; rowId is only filled by fromCursor.
		ContentValues values = new ContentValues();
		values.put("postId", p.postId);
		values.put("lastReadTime", p.lastReadTime);
		return values;
	}

	public static PostReadTable fromCursor(Cursor c) {
		// Returns null only for a null cursor. Missing columns leave their long fields at 0.
		PostReadTable p = null;
		if (null != c) {
			p = new PostReadTable();
			if (c.getColumnIndex("_id") != -1) {
				p.rowId = c.getLong(c.getColumnIndexOrThrow("_id"));
			}
			if (c.getColumnIndex("postId") != -1) {
				p.postId = c.getLong(c.getColumnIndexOrThrow("postId"));
			}
			if (c.getColumnIndex("lastReadTime") != -1) {
				p.lastReadTime = c.getLong(c.getColumnIndexOrThrow("lastReadTime"));
			}

		}
		return p;
	}

}
