/*
 * Maps per-user send-count rows between SendTimesTable objects and either ContentValues or a
 * cursor row.
 */
package cn.j.hers.business.database;

import android.content.ContentValues;
import android.database.Cursor;

public class SendTimesTable {

	/**
	 * _id is listed for queries, but toContentValues never writes it and fromCursor never reads
	 * it.
	 */
	public static final String[] columns = new String[] { "_id", "userId", "sendTime", "sendTimes" };

	public String userId;
	/**
	 * sendTime is text and sendTimes is an int count; they are separate columns despite the
	 * similar names.
	 */
	public String sendTime;
	public int sendTimes;

	public static ContentValues toContentValues(SendTimesTable s) {
		ContentValues values = new ContentValues();
		values.put("userId", s.userId);
		values.put("sendTime", s.sendTime);
		values.put("sendTimes", s.sendTimes);
		return values;
	}

	public static SendTimesTable fromCursor(Cursor c) {
		// Returns null only for a null cursor. An absent sendTimes column leaves the count at 0,
		// and absent text columns leave their fields null.
		SendTimesTable p = null;
		if (null != c) {
			p = new SendTimesTable();
			if (c.getColumnIndex("userId") != -1) {
				p.userId = c.getString(c.getColumnIndexOrThrow("userId"));
			}
			if (c.getColumnIndex("sendTime") != -1) {
				p.sendTime = c.getString(c.getColumnIndexOrThrow("sendTime"));
			}
			if (c.getColumnIndex("sendTimes") != -1) {
				p.sendTimes = c.getInt(c.getColumnIndexOrThrow("sendTimes"));
			}

		}
		return p;
	}

}
