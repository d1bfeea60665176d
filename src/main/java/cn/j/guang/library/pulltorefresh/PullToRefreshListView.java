/*
 * Supplies a ListView as the refreshable content and tells the base class when the list is at its
 * top or bottom, so a pull may start there. createRefreshableView builds the list through the
 * overridable createListView. It then gives the list the platform list id and a non-selectable
 * empty header. The adapter, click, scroll and empty-view setters forward to the list, and
 * setEmptyView first moves the view into the content frame.
 */
package cn.j.guang.library.pulltorefresh;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * A pull-to-refresh ListView. The list itself is getRefreshableView(); the adapter and list
 * listeners may also be set here.
 */
public class PullToRefreshListView extends PullToRefreshBase<ListView> {

    /** The list inside; subclasses extend it to add scroll handling. */
    public static class InternalListView extends ListView {
        public InternalListView(Context context, AttributeSet attrs) {
            super(context, attrs);
        }

        /** An empty view that has no parent yet is shown in the list's frame, in place of the one before it. */
        @Override
        public void setEmptyView(View emptyView) {
            View old = getEmptyView();
            // The old view is removed only when it sits in the list's own parent, so an empty view
            // placed elsewhere by the caller is left alone.
            if (old != null && old != emptyView && old.getParent() != null && old.getParent() == getParent()) ((ViewGroup) getParent()).removeView(old);
            // A view that already has a parent stays where it is, since adding it to a second
            // parent would throw.
            if (emptyView != null && emptyView.getParent() == null && getParent() instanceof ViewGroup) {
                ((ViewGroup) getParent()).addView(emptyView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT));
            }
            super.setEmptyView(emptyView);
        }
    }

    public PullToRefreshListView(Context context) {
        super(context);
    }

    public PullToRefreshListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PullToRefreshListView(Context context, Mode mode) {
        super(context, mode);
    }

    public PullToRefreshListView(Context context, Mode mode, AnimationStyle style) {
        super(context, mode, style);
    }

    @Override
    protected final ListView createRefreshableView(Context context, AttributeSet attrs) {
        ListView list = createListView(context, attrs);
        // Gives the list the platform's standard list id.
        list.setId(android.R.id.list);
        // The first row is an empty header, so adapter item i is list position i + 1.
        list.addHeaderView(new FrameLayout(context), null, false);
        return list;
    }

    /** Makes the list; override to use a ListView subclass. */
    protected ListView createListView(Context context, AttributeSet attrs) {
        return new InternalListView(context, attrs);
    }

    @Override
    protected boolean isReadyForPullStart() {
        ListView list = getRefreshableView();
        // A list with no rows, or with no laid-out children yet, counts as both at its top and at
        // its end, so a pull works before data arrives.
        if (list.getCount() == 0 || list.getChildCount() == 0) {
            return true;
        }
        // Position 0 is the empty header row; the list is at its top only when that row is first
        // and its top edge is not above the top padding, so a partly scrolled first row does not
        // count.
        return list.getFirstVisiblePosition() == 0 && list.getChildAt(0).getTop() >= list.getPaddingTop();
    }

    @Override
    protected boolean isReadyForPullEnd() {
        ListView list = getRefreshableView();
        if (list.getCount() == 0 || list.getChildCount() == 0) {
            return true;
        }
        View last = list.getChildAt(list.getChildCount() - 1);
        // At the end only when the last row is the last visible one and its bottom edge lies
        // within the bottom padding.
        return list.getLastVisiblePosition() == list.getCount() - 1
                && last.getBottom() <= list.getHeight() - list.getPaddingBottom();
    }

    public void setAdapter(ListAdapter adapter) {
        getRefreshableView().setAdapter(adapter);
    }

    public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
        getRefreshableView().setOnItemClickListener(listener);
    }

    public void setOnScrollListener(AbsListView.OnScrollListener listener) {
        getRefreshableView().setOnScrollListener(listener);
    }

    /** Shows emptyView in place of the list while the list has no items. */
    public void setEmptyView(View emptyView) {
        // emptyView must be non-null. It is moved out of any other parent into the content frame,
        // over the list. The list's own setEmptyView then finds it already parented and only
        // toggles visibility.
        if (emptyView.getParent() != getContentFrame()) {
            if (emptyView.getParent() instanceof ViewGroup) {
                ((ViewGroup) emptyView.getParent()).removeView(emptyView);
            }
            getContentFrame().addView(emptyView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
        }
        getRefreshableView().setEmptyView(emptyView);
    }
}
