/*
 * Appends footer views after the wrapped adapter's items. Positions past the inner count map to
 * view types of FOOTER_TYPE plus the footer's index, and their holders wrap the footer views
 * themselves and are never bound. Everything else, including the load-more check, goes through
 * LoadMoreAdapter.
 */
package cn.j.guang.library.widget.recycler.wrapper;

import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import java.util.ArrayList;
import java.util.List;

/**
 * A LoadMoreAdapter with footer views after the items; a footer spans all columns.
 */
public class FooterLoadMoreAdapter<A extends RecyclerView.Adapter> extends LoadMoreAdapter<A> {

    /** View types of footers, far from those of the wrapped adapter. */
    private static final int FOOTER_TYPE = 0x7F000000;

    /**
     * Footers in display order; each addition rebinds the whole list.
     */
    private final List<View> footers = new ArrayList<>();

    public FooterLoadMoreAdapter(A inner) {
        super(inner);
    }

    public void addFooterView(View footer) {
        footers.add(footer);
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return inner.getItemCount() + footers.size();
    }

    @Override
    public int getItemViewType(int position) {
        int items = inner.getItemCount();
        // Example: 10 inner items and 2 footers give 12 positions, and position 11 becomes
        // FOOTER_TYPE + 1, the second footer.
        return position >= items ? FOOTER_TYPE + position - items : super.getItemViewType(position);
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        if (viewType >= FOOTER_TYPE && viewType < FOOTER_TYPE + footers.size()) {
            View footer = footers.get(viewType - FOOTER_TYPE);
            // A view may have only one parent, so the footer is taken out of any previous one
            // before a new holder wraps it.
            if (footer.getParent() instanceof ViewGroup) {
                ((ViewGroup) footer.getParent()).removeView(footer);
            }
            StaggeredGridLayoutManager.LayoutParams lp = new StaggeredGridLayoutManager.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            // Full span makes the footer cross all columns of a staggered grid.
            lp.setFullSpan(true);
            footer.setLayoutParams(lp);
            return new RecyclerView.ViewHolder(footer) {
            };
        }
        return super.onCreateViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // Footers are prebuilt views with nothing to bind, and the load-more check in super
        // applies to inner positions only.
        if (position < inner.getItemCount()) {
            super.onBindViewHolder(holder, position);
        }
    }
}
