/*
 * Speeds up repeated child lookups. The first call for an id runs findViewById and stores the
 * result in a SparseArray tag on the parent, and later calls read it back; find only delegates.
 */
package cn.zendador.ui.helper;

import android.util.SparseArray;
import android.view.View;

/**
 * Finds child views and caches them in a SparseArray kept as the parent's tag.
 */
public class ViewFinder {

    @SuppressWarnings("unchecked")
    public static <T extends View> T findCachedView(View view, int id) {
        // The parent's tag must be unused or already this SparseArray, or the cast fails.
        SparseArray<View> holder = (SparseArray<View>) view.getTag();
        if (holder == null) {
            holder = new SparseArray<View>();
            view.setTag(holder);
        }
        View childView = holder.get(id);
        if (childView == null) {
            childView = view.findViewById(id);
            holder.put(id, childView);
        }
        return (T) childView;
    }

    public static <T extends View> T find(View view, int id) {
        return findCachedView(view, id);
    }
}
