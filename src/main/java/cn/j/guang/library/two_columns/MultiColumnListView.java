/*
 * Sets a vertical two-span StaggeredGridLayoutManager on the base list, so adapter views share two
 * columns while headers and footers, marked full span by the base, cross both.
 */
package cn.j.guang.library.two_columns;

import android.content.Context;
import android.util.AttributeSet;

import androidx.recyclerview.widget.StaggeredGridLayoutManager;

/**
 * A two-column staggered list: items fill whichever column is shorter, as in a picture wall.
 */
public class MultiColumnListView extends PLA_AbsListView {

    public MultiColumnListView(Context context) {
        this(context, null);
    }

    public MultiColumnListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setLayoutManager(new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL));
    }
}
