/*
 * Converts LvjingImageEntity objects to ContentValues and back for the lvjing_img table, and
 * supplies ALTER TABLE statements that add columns to an existing table. toContentValues writes
 * each listed field except _id, turning the three booleans into 1 or 0. fromCursor reverses this,
 * reading a column only when the cursor has it. The add...ColumnSql statements bring a table that
 * lacks the watermark, mDegree, centerX, centerY and mScale columns up to the columns list. Until
 * they have run, those fields come back from fromCursor at their Java defaults.
 */
package cn.j.hers.business.database;

import android.content.ContentValues;
import android.database.Cursor;

import cn.j.hers.business.model.post.LvjingImageEntity;

public class LvjingImageTable {

	/**
	 * The mapping is by name, so each entry must match the keys used in toContentValues and
	 * fromCursor exactly, spellings such as global_wartermark_falg included.
	 */
	public static final String[] columns = new String[] { "_id", "origin_img_path", "origin_thumb_img_path", "id",
            "lvjing_img_path", "lvjing_thumb_img_path", "lvjing_scaled_img_path", "origin_copy_img_path",
            "meiyan_img_path", "shuiyin_img_path", "uuid", "deleted", "hasShuiyin", "global_wartermark_falg", "mDegree", "centerX", "centerY", "mScale" };

	public static ContentValues toContentValues(LvjingImageEntity p) {
		ContentValues values = new ContentValues();
		values.put("origin_img_path", p.origin_img_path);
		values.put("origin_thumb_img_path", p.origin_thumb_img_path);
		values.put("id", p.id);
		values.put("lvjing_img_path", p.lvjing_img_path);
		values.put("lvjing_thumb_img_path", p.lvjing_thumb_img_path);
		values.put("lvjing_scaled_img_path", p.lvjing_scaled_img_path);
		values.put("origin_copy_img_path", p.origin_copy_img_path);
		values.put("meiyan_img_path", p.meiyan_img_path);
		values.put("shuiyin_img_path", p.shuiyin_img_path);
		values.put("uuid", p.uuid);
		// Booleans are stored as INTEGER 1 or 0. fromCursor treats only exactly 1 as true, so a
		// stored 2 or NULL reads back as false.
		values.put("deleted", p.deleted ? 1 : 0);
        values.put("hasShuiyin", p.hasShuiyin ? 1 : 0);
        values.put("global_wartermark_falg", p.globalWatermarkFlag ? 1 : 0);
        // These four are read back with getFloat for mDegree and mScale and with getInt for
        // centerX and centerY.
        values.put("mDegree",p.mDegree);
        values.put("centerX",p.centerX);
        values.put("centerY",p.centerY);
        values.put("mScale",p.mScale);
		return values;
	}

	public static LvjingImageEntity fromCursor(Cursor c) {
		// Returns null only for a null cursor. Each field is guarded by getColumnIndex != -1, so a
		// projection without that column, or a table not yet altered, leaves the field untouched
		// instead of making getColumnIndexOrThrow throw.
		LvjingImageEntity p = null;
		if (null != c) {
			p = new LvjingImageEntity();
			if (c.getColumnIndex("origin_img_path") != -1) {
				p.origin_img_path = c.getString(c.getColumnIndexOrThrow("origin_img_path"));
			}
			if (c.getColumnIndex("origin_thumb_img_path") != -1) {
				p.origin_thumb_img_path = c.getString(c.getColumnIndexOrThrow("origin_thumb_img_path"));
			}
			if (c.getColumnIndex("id") != -1) {
				p.id = c.getString(c.getColumnIndexOrThrow("id"));
			}
			if (c.getColumnIndex("lvjing_img_path") != -1) {
				p.lvjing_img_path = c.getString(c.getColumnIndexOrThrow("lvjing_img_path"));
			}
			if (c.getColumnIndex("lvjing_thumb_img_path") != -1) {
				p.lvjing_thumb_img_path = c.getString(c.getColumnIndexOrThrow("lvjing_thumb_img_path"));
			}
			if (c.getColumnIndex("lvjing_scaled_img_path") != -1) {
				p.lvjing_scaled_img_path = c.getString(c.getColumnIndexOrThrow("lvjing_scaled_img_path"));
			}
			if (c.getColumnIndex("origin_copy_img_path") != -1) {
				p.origin_copy_img_path = c.getString(c.getColumnIndexOrThrow("origin_copy_img_path"));
			}
			if (c.getColumnIndex("meiyan_img_path") != -1) {
				p.meiyan_img_path = c.getString(c.getColumnIndexOrThrow("meiyan_img_path"));
			}
			if (c.getColumnIndex("shuiyin_img_path") != -1) {
				p.shuiyin_img_path = c.getString(c.getColumnIndexOrThrow("shuiyin_img_path"));
			}
			if (c.getColumnIndex("uuid") != -1) {
				p.uuid = c.getString(c.getColumnIndexOrThrow("uuid"));
			}
			if (c.getColumnIndex("deleted") != -1) {
				p.deleted = c.getInt(c.getColumnIndexOrThrow("deleted")) == 1;
			}
            if (c.getColumnIndex("hasShuiyin") != -1) {
                p.hasShuiyin = c.getInt(c.getColumnIndexOrThrow("hasShuiyin")) == 1;
            }
			if (c.getColumnIndex("global_wartermark_falg") != -1) {
				p.globalWatermarkFlag = c.getInt(c.getColumnIndexOrThrow("global_wartermark_falg")) == 1;
			}
			if (c.getColumnIndex("mDegree") != -1) {
				p.mDegree = c.getFloat(c.getColumnIndexOrThrow("mDegree"));
			}
			if (c.getColumnIndex("centerX") != -1) {
				p.centerX = c.getInt(c.getColumnIndexOrThrow("centerX"));
			}
			if (c.getColumnIndex("centerY") != -1) {
				p.centerY = c.getInt(c.getColumnIndexOrThrow("centerY"));
			}
			if (c.getColumnIndex("mScale") != -1) {
				p.mScale = c.getFloat(c.getColumnIndexOrThrow("mScale"));
			}

		}
		return p;
	}

    /**
     * Of the added columns, only this one has DEFAULT 0, so rows already present read back
     * globalWatermarkFlag as false. SQLite rejects ADD COLUMN for a column that already exists, so
     * each of these statements can succeed only once per database.
     */
    public static String addWatermarkFlagColumnSql() {
        return " ALTER TABLE lvjing_img ADD COLUMN global_wartermark_falg INTEGER DEFAULT 0";
    }
	/**
	 * Without a DEFAULT, rows already in the table get NULL in mDegree, and likewise in centerX,
	 * centerY and mScale.
	 */
	public static String addDegreeColumnSql(){
		return " ALTER TABLE lvjing_img ADD COLUMN mDegree FLOAT ";
	}
	public static String addCenterXColumnSql(){
		return " ALTER TABLE lvjing_img ADD COLUMN centerX INTEGER ";
	}
	public static String addCenterYColumnSql(){
		return " ALTER TABLE lvjing_img ADD COLUMN centerY INTEGER ";
	}
	public static String addScaleColumnSql(){
		return " ALTER TABLE lvjing_img ADD COLUMN mScale FLOAT ";
	}
}
