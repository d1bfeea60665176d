/*
 * Stores edited-image records as rows of the lvjing_img table through DbManager, looked up by
 * their uuid. Saving removes any stored row with the same uuid and then inserts the new one.
 * Column mapping in both directions is done by LvjingImageTable. Lookups return the first matching
 * row, or null.
 */
package cn.talrolor.hers.business.login;

import android.content.ContentValues;
import android.database.Cursor;

import cn.j.hers.business.model.post.LvjingImageEntity;
import cn.j.hers.business.store.db.DbManager;
import cn.j.hers.business.database.LvjingImageTable;

public class LvjingImageDao {

    private static LvjingImageDao instance;

    /**
     * Used by insert to turn an entity into the column values of one row.
     */
    DbManager.ValuesConverter<LvjingImageEntity> entityConverter = new DbManager.ValuesConverter<LvjingImageEntity>() {

        @Override
        public ContentValues toContentValues(LvjingImageEntity item) {
            return LvjingImageTable.toContentValues(item);
        }
    };

    /**
     * Used by findByUuid; the row count passed in is ignored and only the current row is read.
     */
    DbManager.RowReader<LvjingImageEntity> cursorMapper = new DbManager.RowReader<LvjingImageEntity>() {

        @Override
        public LvjingImageEntity readRow(Cursor cursor, int count) {
            return readEntity(cursor, count);
        }

        public LvjingImageEntity readEntity(Cursor cursor, int count) {
            return LvjingImageTable.fromCursor(cursor);
        }

    };

    private LvjingImageDao() {
    }

    public static LvjingImageDao getInstance() {
        if (instance == null) {
            instance = new LvjingImageDao();
        }
        return instance;
    }

    /**
     * The delete and the insert are separate statements with no shared transaction, so the old row
     * is already gone when the insert runs.
     */
    public void save(LvjingImageEntity entity) {
        deleteExisting(entity);
        insert(entity);
    }

    public void insert(LvjingImageEntity entity) {
        DbManager.getInstance().insert(entityConverter, "lvjing_img", entity);
    }

    public void deleteExisting(LvjingImageEntity entity) {
        // The lookup only decides whether to delete. The delete then matches on the uuid value and
        // removes every row carrying it, not just the one found.
        LvjingImageEntity existing = findByUuid(entity.uuid);
        if (existing != null) {
            deleteByUuid(existing);
        }
    }

    public void deleteByUuid(LvjingImageEntity entity) {
        DbManager.getInstance().deleteByColumn("lvjing_img", "uuid", entity.uuid);
    }

    public void deleteAll() {
        DbManager.getInstance().clearTable("lvjing_img");
    }

    /**
     * Binds uuid as a parameter and returns the first matching row, or null when none match.
     */
    public LvjingImageEntity findByUuid(String uuid) {
        String[] args = new String[]{uuid};
        LvjingImageEntity entity = DbManager.getInstance().queryFirst(cursorMapper, "lvjing_img",
                LvjingImageTable.columns, "uuid= ? ", args, null, null, null, null);
        return entity;
    }
}
