/*
 * Adapts a ListView-style ListAdapter to RecyclerView through an inner WrapperAdapter, installed
 * once in the constructor and never replaced. Positions run headers first, then adapter items,
 * then footers. setAdapter and the header and footer methods only change the shared lists or the
 * adapter field, then ask the wrapper to rebind everything. Changes reported by the ListAdapter
 * reach the wrapper through a DataSetObserver, and RecyclerView scroll callbacks reach a listener
 * with ListView's onScroll arguments.
 */
package cn.j.guang.library.two_columns;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ListAdapter;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A scrolling list of a ListAdapter's views with header and footer views that span the whole
 * width, on a RecyclerView. Scroll events are reported the way a ListView reports them.
 */
public abstract class PLA_AbsListView extends PLA_AdapterView<ListAdapter> {

    public interface OnScrollListener {
        /**
         * These values match RecyclerView's SCROLL_STATE_IDLE, DRAGGING and SETTLING, which are
         * passed through unchanged.
         */
        int SCROLL_STATE_IDLE = 0;
        int SCROLL_STATE_TOUCH_SCROLL = 1;
        int SCROLL_STATE_FLING = 2;

        void onScrollStateChanged(PLA_AbsListView view, int scrollState);

        void onScroll(PLA_AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount);
    }

    private final List<View> headers = new ArrayList<>();
    private final List<View> footers = new ArrayList<>();
    /** View type of each header and footer view. */
    private final Map<View, Integer> fixedTypes = new HashMap<>();
    /**
     * Header and footer types count up from Integer.MIN_VALUE, below the 0 to getViewTypeCount() -
     * 1 range a ListAdapter returns, and every added view gets its own type.
     */
    private int nextFixedType = Integer.MIN_VALUE;
    private ListAdapter listAdapter;
    private OnScrollListener onScrollListener;
    private final WrapperAdapter wrapper = new WrapperAdapter();
    /**
     * Both callbacks trigger a full rebind; no finer item notifications are sent.
     */
    private final DataSetObserver observer = new DataSetObserver() {
        @Override
        public void onChanged() {
            wrapper.notifyDataSetChanged();
        }

        @Override
        public void onInvalidated() {
            wrapper.notifyDataSetChanged();
        }
    };

    public PLA_AbsListView(Context context) {
        this(context, null);
    }

    public PLA_AbsListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Calls RecyclerView's setAdapter; the public setAdapter(ListAdapter) below only swaps the
        // inner adapter behind this wrapper.
        super.setAdapter(wrapper);
        addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                if (onScrollListener != null) {
                    // newState is forwarded as is, which works because the constants above share
                    // RecyclerView's values.
                    onScrollListener.onScrollStateChanged(PLA_AbsListView.this, newState);
                }
            }

            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                // Every scroll step, in either axis, reports the visible range.
                reportScroll();
            }
        });
    }

    /**
     * Moves the observer from the old adapter to the new one, so only the current adapter's
     * changes rebind the list; null leaves just headers and footers.
     */
    public void setAdapter(ListAdapter adapter) {
        if (listAdapter != null) {
            listAdapter.unregisterDataSetObserver(observer);
        }
        listAdapter = adapter;
        if (adapter != null) {
            adapter.registerDataSetObserver(observer);
        }
        wrapper.notifyDataSetChanged();
    }

    public void setOnScrollListener(OnScrollListener listener) {
        onScrollListener = listener;
    }

    public void addHeaderView(View view) {
        // The type must be in fixedTypes before the rebind, since getItemViewType and
        // onCreateViewHolder look views up there.
        fixedTypes.put(view, nextFixedType++);
        headers.add(view);
        wrapper.notifyDataSetChanged();
    }

    public void addFooterView(View view) {
        fixedTypes.put(view, nextFixedType++);
        footers.add(view);
        wrapper.notifyDataSetChanged();
    }

    public void removeFooterView(View view) {
        // Rebinds only when the view was actually listed as a footer.
        if (footers.remove(view)) {
            wrapper.notifyDataSetChanged();
        }
    }

    public int getHeaderViewsCount() {
        return headers.size();
    }

    public void setSelection(int position) {
        // position is a RecyclerView position, so headers count.
        scrollToPosition(position);
    }

    private int itemCount() {
        return listAdapter != null ? listAdapter.getCount() : 0;
    }

    private void reportScroll() {
        // Only a staggered grid gives the per-span positions read below; with any other layout
        // manager, onScroll is never called.
        if (onScrollListener == null || !(getLayoutManager() instanceof StaggeredGridLayoutManager)) {
            return;
        }
        StaggeredGridLayoutManager lm = (StaggeredGridLayoutManager) getLayoutManager();
        // Each span reports its own first and last visible positions, and the smallest first and
        // largest last give the range. A span showing nothing reports NO_POSITION (-1), which is
        // skipped for first and harmless in the max. Firsts {3, 2} and lasts {7, 8} give first 2
        // and a count of 7.
        int first = Integer.MAX_VALUE;
        int last = -1;
        for (int p : lm.findFirstVisibleItemPositions(null)) {
            if (p >= 0) first = Math.min(first, p);
        }
        for (int p : lm.findLastVisibleItemPositions(null)) {
            last = Math.max(last, p);
        }
        // With nothing visible, first is 0 and the count 0.
        if (first == Integer.MAX_VALUE) {
            first = 0;
        }
        // The total counts headers and footers as well as adapter items.
        onScrollListener.onScroll(this, first, last >= first ? last - first + 1 : 0, wrapper.getItemCount());
    }

    /** Headers, then the ListAdapter's views (each kept in a frame so it can be reused), then footers. */
    private class WrapperAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        @Override
        public int getItemCount() {
            return headers.size() + itemCount() + footers.size();
        }

        /**
         * Returns the header or footer at position, or null for an adapter item; with 1 header, 5
         * items and 1 footer, positions 0 and 6 are fixed and 1 to 5 map to items 0 to 4.
         */
        private View fixedView(int position) {
            if (position < headers.size()) {
                return headers.get(position);
            }
            int footer = position - headers.size() - itemCount();
            return footer >= 0 ? footers.get(footer) : null;
        }

        @Override
        public int getItemViewType(int position) {
            View fixed = fixedView(position);
            // Adapter items use the ListAdapter's own type at the item's index, so views of one
            // type share holders.
            return fixed != null ? fixedTypes.get(fixed) : listAdapter.getItemViewType(position - headers.size());
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = null;
            // Finds the header or footer owning viewType; adapter types match no entry and get an
            // empty frame.
            for (Map.Entry<View, Integer> e : fixedTypes.entrySet()) {
                if (e.getValue() == viewType) {
                    view = e.getKey();
                }
            }
            if (view != null) {
                // A view can have only one parent, so the fixed view is detached from any earlier
                // holder before it becomes this holder's item view.
                if (view.getParent() instanceof ViewGroup) {
                    ((ViewGroup) view.getParent()).removeView(view);
                }
                StaggeredGridLayoutManager.LayoutParams lp = new StaggeredGridLayoutManager.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                // Full span makes headers and footers cross both columns.
                lp.setFullSpan(true);
                view.setLayoutParams(lp);
            } else {
                view = new FrameLayout(parent.getContext());
                view.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT));
            }
            return new RecyclerView.ViewHolder(view) {
            };
        }

        @Override
        public void onBindViewHolder(@NonNull final RecyclerView.ViewHolder holder, int position) {
            // A header or footer is already its holder's content and needs no binding.
            if (fixedView(position) != null) {
                return;
            }
            final int index = position - headers.size();
            FrameLayout frame = (FrameLayout) holder.itemView;
            View old = frame.getChildCount() > 0 ? frame.getChildAt(0) : null;
            // The frame's current child goes back to getView as convertView, as a ListView
            // recycles rows; only a different returned view replaces it.
            View view = listAdapter.getView(index, old, frame);
            if (view != old) {
                frame.removeAllViews();
                if (view.getParent() instanceof ViewGroup) {
                    ((ViewGroup) view.getParent()).removeView(view);
                }
                frame.addView(view);
            }
            // Each bind sets a fresh listener that reads the position at click time instead of
            // capturing it.
            frame.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    int pos = holder.getLayoutPosition(); // the row where the finger is, also while a data change waits for its next layout
                    if (pos != RecyclerView.NO_POSITION) {
                        // The reported position counts headers, while getItemId takes the adapter
                        // index: with 2 headers, a tap at position 5 asks for the id of item 3.
                        performItemClick(v, pos, listAdapter.getItemId(pos - headers.size()));
                    }
                }
            });
        }
    }
}
