/*
 * Adds an item click listener to RecyclerView; subclasses call performItemClick when a row is
 * tapped, and nothing happens while no listener is set.
 */
package cn.j.guang.library.two_columns;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Adapter;

import androidx.recyclerview.widget.RecyclerView;

/**
 * A view that shows the items of an Adapter and reports taps on them.
 */
public abstract class PLA_AdapterView<T extends Adapter> extends RecyclerView {

    public interface OnItemClickListener {
        /** position counts the header views first, as in a ListView. */
        void onItemClick(PLA_AdapterView<?> parent, View view, int position, long id);
    }

    /**
     * Only one listener is kept; setting another replaces it, and null turns clicks off.
     */
    private OnItemClickListener onItemClickListener;

    public PLA_AdapterView(Context context) {
        super(context);
    }

    public PLA_AdapterView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        onItemClickListener = listener;
    }

    protected void performItemClick(View view, int position, long id) {
        if (onItemClickListener != null) {
            onItemClickListener.onItemClick(this, view, position, id);
        }
    }
}
