/*
 * Remembers which posts have been read, storing rows in "post_detial" and mirroring post id to
 * last read time in an in-memory map. loadCache fills the map from the table and trims the table
 * to the newest 500 rows. savePostDetail inserts only posts missing from the map, so loadCache
 * must run first or posts from earlier sessions are inserted again.
 */
package cn.talrolor.hers.business.login;

import android.content.ContentValues;
import android.database.Cursor;
import android.util.Log;

import cn.j.hers.business.store.db.DbManager;
import cn.j.hers.business.database.PostReadTable;

import java.util.HashMap;
import java.util.List;

public class PostDetailDao {
    private static PostDetailDao instance;
    /**
     * Filled only by loadCache and savePostDetail; isCached answers from it alone without touching
     * the database.
     */
    private HashMap<Long, Long> cachedIds;

    private PostDetailDao() {
        cachedIds = new HashMap<>();
    }

    public static PostDetailDao getInstance() {
        if (instance == null) {
            instance = new PostDetailDao();
        }
        return instance;
    }

    public void savePostDetail(PostReadTable post) {
        Log.e("savePostDetial  ", " bean " + post.postId);
        // A post already in the map is neither inserted nor updated, so its stored lastReadTime
        // stays the first one.
        if (cachedIds.get(post.postId) == null) {
            DbManager.getInstance().insert(valuesMapper, "post_detial", post);
            cachedIds.put(post.postId, post.lastReadTime);

        }
    }

    public boolean isCached(long postId) {
        return cachedIds.containsKey(postId);
    }

    public void loadCache() {
        List<PostReadTable> postReadTableList = DbManager.getInstance().queryList(cursorMapper, "post_detial", PostReadTable.columns, null, null, null, null, "_id DESC", null);
        if (postReadTableList == null)
            return;
        // Rows arrive newest first by _id. With 503 rows holding _id 1 to 503, index 499 is _id 4,
        // and deleting _id < 4 leaves the newest 500.
        if (postReadTableList.size() > 500) {
            // 只保留最新的500条
            PostReadTable lastPost = postReadTableList.get(500 - 1);
            String selection = "_id < ?";
            String[] selectionArgs = new String[]{"" + lastPost.rowId};
            DbManager.getInstance().deleteWhere("post_detial", selection, selectionArgs);
        }
        // The loop walks the list read before the delete, so every loaded row enters the map.
        for (PostReadTable table : postReadTableList) {
            cachedIds.put(table.postId, table.lastReadTime);
        }
    }

    DbManager.ValuesConverter<PostReadTable> valuesMapper = new DbManager.ValuesConverter<PostReadTable>() {
        @Override
        public ContentValues toContentValues(PostReadTable postReadTable) {
            return PostReadTable.toContentValues(postReadTable);
        }
    };

    DbManager.RowReader<PostReadTable> cursorMapper = new DbManager.RowReader() {
        @Override
        public Object readRow(Cursor c, int columnIndex) {
            return fromCursor(c, columnIndex);
        }

        public PostReadTable fromCursor(Cursor c, int columnIndex) {
            return PostReadTable.fromCursor(c);
        }
    };

}
