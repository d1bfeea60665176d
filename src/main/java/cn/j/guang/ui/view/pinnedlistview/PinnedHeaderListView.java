/*
 * Keeps one header view outside the view tree and redraws it after each pass over the list's
 * children, so it covers them at the top. Each draw asks the adapter for the section of the first
 * visible row and reuses the header view while its view type stays the same. It measures and lays
 * that view out by hand, then shifts it up when the next row starts a new section. setAdapter
 * resets the cached header, and clicks are translated from list rows to section coordinates.
 */
package cn.j.guang.ui.view.pinnedlistview;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * A sectioned ListView whose adapter is a PinnedHeaderAdapter: the header of the section at the
 * top stays drawn over the list until the next section's header pushes it up. Clicks on items are
 * reported with their section and position in it.
 */
public class PinnedHeaderListView extends ListView {

    public interface PinnedHeaderAdapter extends ListAdapter {
        boolean isSectionHeaderPosition(int position);

        int getSectionForPosition(int position);

        int getPositionInSection(int position);

        View getSectionHeaderView(int section, View convertView, ViewGroup parent);

        int getHeaderViewType(int section);

        boolean isSectionPinned(int section);
    }

    /** onChildClick for an item of a section; onItemClick for a section header row. */
    public interface OnItemClickListener extends AdapterView.OnItemClickListener {
        void onChildClick(AdapterView<?> parent, View view, int section, int position, long id);
    }

    /**
     * Null when the adapter is not a PinnedHeaderAdapter; then nothing is pinned and clicks pass
     * through with their raw positions.
     */
    private PinnedHeaderAdapter pinnedAdapter;
    private View pinnedHeader;
    /**
     * View type of pinnedHeader; -1 matches no type, so the next draw gets a fresh view.
     */
    private int pinnedHeaderType = -1;

    public PinnedHeaderListView(Context context) {
        super(context);
    }

    public PinnedHeaderListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        pinnedAdapter = adapter instanceof PinnedHeaderAdapter ? (PinnedHeaderAdapter) adapter : null;
        pinnedHeader = null;
        pinnedHeaderType = -1;
        super.setAdapter(adapter);
    }

    public void setOnItemClickListener(final OnItemClickListener listener) {
        super.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Subtracts the list's own header views to get the adapter position.
                int p = position - getHeaderViewsCount();
                if (pinnedAdapter == null || p < 0 || p >= pinnedAdapter.getCount()
                        || pinnedAdapter.isSectionHeaderPosition(p)) {
                    listener.onItemClick(parent, view, position, id);
                } else {
                    listener.onChildClick(parent, view, pinnedAdapter.getSectionForPosition(p),
                            pinnedAdapter.getPositionInSection(p), id);
                }
            }
        });
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // Drawing after the children puts the header on top of them.
        super.dispatchDraw(canvas);
        int first = getFirstVisiblePosition() - getHeaderViewsCount();
        if (pinnedAdapter == null || first < 0 || first >= pinnedAdapter.getCount() || getChildCount() == 0) {
            return;
        }
        int section = pinnedAdapter.getSectionForPosition(first);
        if (!pinnedAdapter.isSectionPinned(section)) {
            return;
        }
        int type = pinnedAdapter.getHeaderViewType(section);
        // The cached view is offered for reuse only when it has the same type.
        pinnedHeader = pinnedAdapter.getSectionHeaderView(section, type == pinnedHeaderType ? pinnedHeader : null, this);
        pinnedHeaderType = type;
        int width = getWidth() - getPaddingLeft() - getPaddingRight();
        pinnedHeader.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        int height = pinnedHeader.getMeasuredHeight();
        // The header is not attached to the list, so it is measured and laid out here on every
        // draw.
        pinnedHeader.layout(0, 0, width, height);
        int offset = 0;
        if (getChildCount() > 1 && first + 1 < pinnedAdapter.getCount() && pinnedAdapter.isSectionHeaderPosition(first + 1)) {
            // Example: a header 40 high with the next section's header row top at 25 gives an
            // offset of -15, so the next header pushes this one up. Once that top reaches 40 or
            // more, the offset stays 0.
            offset = Math.min(0, getChildAt(1).getTop() - height);
        }
        canvas.save();
        canvas.translate(getPaddingLeft(), offset);
        // The header is only drawn, not added as a child, so the pinned header receives no
        // touches.
        pinnedHeader.draw(canvas);
        canvas.restore();
    }
}
