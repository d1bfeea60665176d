package cn.j.guang.ui.view;

import android.view.View;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Grid layout manager whose measured height is the sum of one item's height per row, so it can
 * wrap its content. Every adapter item is bound and measured on each measure pass, then recycled.
 */
public class WrapableGridlayout extends GridLayoutManager {

    protected WrapableGridlayout() {
        // No context is passed and the span count starts at 1.
        super(null, 1);
    }

    @Override
    public void onMeasure(RecyclerView.Recycler recycler, RecyclerView.State state, int widthSpec, int heightSpec) {
        final int itemCount = state.getItemCount();
        int h = 0;
        for (int i = 0; i < itemCount; ++i) {
            View view = recycler.getViewForPosition(i);
            // For adding Item Decor Insets to view
            measureChild(view, widthSpec, heightSpec);

            // Only the first item in each row adds height; with 3 spans and 7 items, items 0, 3
            // and 6 count, so taller items later in a row are not included.
            if (i % getSpanCount() == 0) {
                h += getDecoratedMeasuredHeight(view);
            }
            recycler.recycleView(view);
        }
        setMeasuredDimension(View.MeasureSpec.getSize(widthSpec), h);
    }
}
