/*
 * Creates every item view once in setAdapter and hands them to FlowLayout for wrapping. No data
 * observer is registered, so later changes to the adapter show only after setAdapter is called
 * again.
 */
package cn.j.guang.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.BaseAdapter;

/**
 * A FlowLayout filled from an adapter, one view per item, reporting taps by item position.
 */
public class LineBreakLayout extends FlowLayout {

    public interface ItemClickListener {
        void onItemClick(int position);
    }

    private BaseAdapter adapter;
    private ItemClickListener itemClickListener;

    public LineBreakLayout(Context context) {
        super(context);
    }

    public LineBreakLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAdapter(BaseAdapter adapter) {
        this.adapter = adapter;
        // Clears the views left by an earlier adapter.
        removeAllViews();
        for (int i = 0; i < adapter.getCount(); i++) {
            // A final copy per item is needed because the listener is created inside the loop.
            final int position = i;
            View child = adapter.getView(i, null, this);
            child.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The listener is read at tap time, so it can be set before or after
                    // setAdapter.
                    if (itemClickListener != null) {
                        itemClickListener.onItemClick(position);
                    }
                }
            });
            addView(child);
        }
    }

    public BaseAdapter getAdapter() {
        return adapter;
    }

    public void setItemClickListener(ItemClickListener listener) {
        this.itemClickListener = listener;
    }
}
