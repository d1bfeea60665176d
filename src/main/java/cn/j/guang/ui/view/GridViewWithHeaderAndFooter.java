/*
 * Puts a flat list of grid cells in front of the caller's adapter. Every header and footer fills a
 * whole row of cells: only the row's first cell holds the view, and the rest are invisible
 * placeholders. RowAdapter maps each cell position to a header, an item, a filler or a footer,
 * forwards item calls to the wrapped adapter with shifted positions, and relays that adapter's
 * change notices to the grid through its observer. Adding or removing a header or footer refreshes
 * the grid the same way.
 */
package cn.j.guang.ui.view;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ListAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * A GridView that also shows header and footer views, each on a row of its own across all
 * columns. The adapter given to setAdapter is wrapped; header rows come first, then the items
 * (the last row filled up with empty cells), then the footer rows.
 */
public class GridViewWithHeaderAndFooter extends GridView {

    private final List<View> headers = new ArrayList<>();
    private final List<View> footers = new ArrayList<>();
    /**
     * This is always the adapter the grid sees; the caller's adapter is kept in the adapter field.
     */
    private final RowAdapter rowAdapter = new RowAdapter();
    private ListAdapter adapter;

    public GridViewWithHeaderAndFooter(Context context) {
        super(context);
    }

    public GridViewWithHeaderAndFooter(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void addHeaderView(View view) {
        headers.add(view);
        rowAdapter.notifyDataSetChanged();
    }

    public void addFooterView(View view) {
        footers.add(view);
        rowAdapter.notifyDataSetChanged();
    }

    public boolean removeFooterView(View view) {
        boolean removed = footers.remove(view);
        if (removed) {
            rowAdapter.notifyDataSetChanged();
        }
        return removed;
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        // Moves the relay observer from the old adapter to the new one, so changes in the old
        // adapter no longer refresh the grid.
        if (this.adapter != null) {
            this.adapter.unregisterDataSetObserver(rowAdapter.observer);
        }
        this.adapter = adapter;
        if (adapter != null) {
            adapter.registerDataSetObserver(rowAdapter.observer);
        }
        super.setAdapter(rowAdapter);
    }

    private int columns() {
        // Keeps the cell arithmetic below from dividing by a column count under 1.
        return Math.max(1, getNumColumns());
    }

    /** Holds a header or footer view and measures it to the grid's full width. */
    private class FullWidthRow extends FrameLayout {
        FullWidthRow(Context context) {
            super(context);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // Uses the grid's inner width rather than the cell's, so the row spans all columns;
            // this needs the grid to have been measured already.
            int width = GridViewWithHeaderAndFooter.this.getMeasuredWidth()
                    - GridViewWithHeaderAndFooter.this.getPaddingLeft() - GridViewWithHeaderAndFooter.this.getPaddingRight();
            super.onMeasure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), heightMeasureSpec);
        }
    }

    private class RowAdapter extends BaseAdapter {
        final DataSetObserver observer = new DataSetObserver() {
            @Override
            public void onChanged() {
                notifyDataSetChanged();
            }

            @Override
            public void onInvalidated() {
                notifyDataSetInvalidated();
            }
        };

        private int itemCount() {
            return adapter == null ? 0 : adapter.getCount();
        }

        private int itemCells() {
            int cols = columns();
            // Rounds the items up to whole rows; for example, 7 items in 3 columns give 9 cells,
            // the last 2 of them fillers.
            return (itemCount() + cols - 1) / cols * cols;
        }

        @Override
        public int getCount() {
            // Example: 1 header, 1 footer, 3 columns and 7 items give 3 + 3 + 9 = 15 cells.
            return (headers.size() + footers.size()) * columns() + itemCells();
        }

        /** The adapter position of a cell, or -1 for a header, footer or filler cell. */
        private int itemPosition(int position) {
            // Continuing the example, cells 3 to 9 map to items 0 to 6, and cells 10 and 11 are
            // fillers.
            int p = position - headers.size() * columns();
            return p >= 0 && p < itemCount() ? p : -1;
        }

        @Override
        public Object getItem(int position) {
            int p = itemPosition(position);
            return p < 0 ? null : adapter.getItem(p);
        }

        @Override
        public long getItemId(int position) {
            int p = itemPosition(position);
            return p < 0 ? -1 : adapter.getItemId(p);
        }

        @Override
        public boolean isEnabled(int position) {
            int p = itemPosition(position);
            return p >= 0 && adapter.isEnabled(p);
        }

        @Override
        public boolean areAllItemsEnabled() {
            // Header, footer and filler cells are not clickable, so not every cell is enabled.
            return false;
        }

        @Override
        public int getViewTypeCount() {
            // Non-item cells use the ignored type, so the count needs no extra slot for them.
            return adapter == null ? 1 : adapter.getViewTypeCount();
        }

        @Override
        public int getItemViewType(int position) {
            int p = itemPosition(position);
            // Views of the ignored type are not recycled, so a header row is never passed to the
            // wrapped adapter as convertView.
            return p < 0 ? ITEM_VIEW_TYPE_IGNORE : adapter.getItemViewType(p);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            int p = itemPosition(position);
            if (p >= 0) {
                return adapter.getView(p, convertView, parent);
            }
            int cols = columns();
            int headerCells = headers.size() * cols;
            View rowView = null;
            if (position < headerCells) {
                // Only the first cell of a header row holds the view; in the example, cell 0 is
                // header 0, and cells 1 and 2 are fillers.
                rowView = position % cols == 0 ? headers.get(position / cols) : null;
            } else if (position >= headerCells + itemCells()) {
                // Index among the footer cells; in the example, cell 12 gives f = 0, which is
                // footer 0.
                int f = position - headerCells - itemCells();
                rowView = f % cols == 0 ? footers.get(f / cols) : null;
            }
            if (rowView == null) {
                // A new invisible view keeps the cell's place in the row without drawing anything.
                View filler = new View(parent.getContext());
                filler.setVisibility(INVISIBLE);
                return filler;
            }
            // A view can have only one parent, so it is detached from the row that wrapped it last
            // time before it is wrapped again.
            if (rowView.getParent() instanceof ViewGroup) {
                ((ViewGroup) rowView.getParent()).removeView(rowView);
            }
            FullWidthRow row = new FullWidthRow(parent.getContext());
            row.addView(rowView);
            return row;
        }
    }
}
