// Stand-in for the daimajia AndroidSwipeLayout library: a list adapter whose rows are made once (generateView) and bound on each show (fillValues).
package com.daimajia.swipe.adapters;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

public abstract class BaseSwipeAdapter extends BaseAdapter {
    /** The id of the SwipeLayout in a row. */
    public abstract int getSwipeLayoutResourceId(int position);

    public abstract View generateView(int position, ViewGroup parent);

    public abstract void fillValues(int position, View convertView);

    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {
        // Unlike the library's adapter, no open or closed state is kept per row, so a reused row
        // keeps its slide.
        View v = convertView == null ? generateView(position, parent) : convertView;
        fillValues(position, v);
        return v;
    }
}
