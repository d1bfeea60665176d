/*
 * Turns a GestureDetector's scroll, fling and tap callbacks into a horizontal scroll offset and
 * clicks. Once dataChanged is set, the next measure rebuilds the items from the adapter. Items are
 * measured at their natural width and laid side by side, and the scroll position is kept between 0
 * and maxScroll. Touch events reach the detector through feed from both the intercept path and the
 * touch path. Once a mostly horizontal scroll sets dragging, the intercept takes the gesture from
 * the children.
 */
package cn.j.guang.ui.view.list;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.OverScroller;

/**
 * A list that lays its adapter's items out in one row and scrolls sideways (drag and fling). A tap
 * on an item goes to the item click listener; a tap elsewhere, or with no item listener, to the
 * click listener. Every item view is kept, so it suits the short strips it is used for.
 */
public class HorizontalListView extends AdapterView<ListAdapter> {

    private ListAdapter adapter;
    private int dividerWidth;
    /**
     * Sum of item widths and gaps from the last measure; maxScroll depends on it.
     */
    private int contentWidth;
    private OnClickListener clickListener;
    private final OverScroller scroller;
    private final GestureDetector gestureDetector;
    private boolean dragging;
    /**
     * Starts true so the first measure builds the item views.
     */
    private boolean dataChanged = true;
    private long lastEventTime = -1;
    private int lastAction = -1;

    private final DataSetObserver observer = new DataSetObserver() {
        @Override
        public void onChanged() {
            // The rebuild waits for onMeasure, which requestLayout schedules.
            dataChanged = true;
            requestLayout();
            invalidate();
        }

        @Override
        public void onInvalidated() {
            onChanged();
        }
    };

    public HorizontalListView(Context context) {
        this(context, null);
    }

    public HorizontalListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        scroller = new OverScroller(context);
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                // A touch stops a running fling where it is.
                scroller.forceFinished(true);
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                // Only a mostly horizontal move starts a drag; a vertical move is left to the
                // parent.
                if (!dragging && Math.abs(distanceX) > Math.abs(distanceY)) {
                    dragging = true;
                    if (getParent() != null) {
                        // Keeps a parent, such as a vertical list, from taking the rest of this
                        // gesture.
                        getParent().requestDisallowInterceptTouchEvent(true);
                    }
                }
                if (dragging) {
                    // distanceX is the previous X minus the current X, so moving the finger left
                    // gives a positive value and scrolls toward the end.
                    scrollTo(clamp(getScrollX() + (int) distanceX), 0);
                }
                return dragging;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                // The velocity is negated because a finger moving right must lower the scroll X;
                // the fling is bounded to 0 through maxScroll.
                scroller.fling(getScrollX(), 0, (int) -velocityX, 0, 0, maxScroll(), 0, 0);
                postInvalidateOnAnimation();
                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                // Adding the scroll offset turns the touch point into content coordinates, the
                // frame that the children's hit rects use.
                onTap((int) e.getX() + getScrollX(), (int) e.getY());
                return true;
            }
        });
    }

    public int getDividerWidth() {
        return dividerWidth;
    }

    @Override
    public ListAdapter getAdapter() {
        return adapter;
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        if (this.adapter != null) {
            this.adapter.unregisterDataSetObserver(observer);
        }
        this.adapter = adapter;
        if (adapter != null) {
            adapter.registerDataSetObserver(observer);
        }
        scrollTo(0, 0);
        // Runs the same path as a data change: it marks the rebuild and requests layout.
        observer.onChanged();
    }

    @Override
    public View getSelectedView() {
        return null;
    }

    /** Scrolls so that the item at the position (or the end of the row) is in view. */
    @Override
    public void setSelection(int position) {
        // The child index equals the adapter position because each item has exactly one child;
        // this needs a completed layout.
        if (position >= getChildCount()) {
            scrollTo(maxScroll(), 0);
        } else if (position >= 0) {
            scrollTo(clamp(getChildAt(position).getLeft()), 0);
        }
    }

    @Override
    public void setOnClickListener(OnClickListener listener) {
        clickListener = listener;
    }

    private void rebuild() {
        // The InLayout variants add and remove views without requesting another layout, because
        // this runs during measure.
        removeAllViewsInLayout();
        if (adapter == null) return;
        for (int i = 0; i < adapter.getCount(); i++) {
            View child = adapter.getView(i, null, this);
            ViewGroup.LayoutParams params = child.getLayoutParams();
            if (params == null) {
                // Items without params stretch to the row's height and keep their own width.
                params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
            }
            addViewInLayout(child, -1, params, true);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (dataChanged) {
            rebuild();
            dataChanged = false;
        }
        int height = 0;
        contentWidth = 0;
        int childHeightSpec = getChildMeasureSpec(heightMeasureSpec, getPaddingTop() + getPaddingBottom(), LayoutParams.WRAP_CONTENT);
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            ViewGroup.LayoutParams params = child.getLayoutParams();
            // An item without a positive fixed width is measured at its natural width.
            int widthSpec = params.width > 0 ? MeasureSpec.makeMeasureSpec(params.width, MeasureSpec.EXACTLY)
                    : MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
            int heightSpec = params.height > 0 ? MeasureSpec.makeMeasureSpec(params.height, MeasureSpec.EXACTLY) : childHeightSpec;
            child.measure(widthSpec, heightSpec);
            // Example: items 100 and 120 wide with a gap of 0 give a contentWidth of 220.
            contentWidth += child.getMeasuredWidth() + (i > 0 ? dividerWidth : 0);
            height = Math.max(height, child.getMeasuredHeight());
        }
        setMeasuredDimension(resolveSize(contentWidth + getPaddingLeft() + getPaddingRight(), widthMeasureSpec),
                resolveSize(height + getPaddingTop() + getPaddingBottom(), heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        int x = getPaddingLeft();
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            child.layout(x, getPaddingTop(), x + child.getMeasuredWidth(), getPaddingTop() + child.getMeasuredHeight());
            x += child.getMeasuredWidth() + dividerWidth;
        }
        // The content may have shrunk, so the current offset is pulled back into range.
        scrollTo(clamp(getScrollX()), 0);
    }

    private int maxScroll() {
        // Example: content 500 wide, no padding and a view 320 wide give 180; content narrower
        // than the view gives 0.
        return Math.max(0, contentWidth + getPaddingLeft() + getPaddingRight() - getWidth());
    }

    private int clamp(int x) {
        return Math.max(0, Math.min(x, maxScroll()));
    }

    @Override
    public void computeScroll() {
        if (scroller.computeScrollOffset()) {
            // Each frame of the fling moves the view and asks for the next frame until the
            // scroller finishes.
            scrollTo(clamp(scroller.getCurrX()), 0);
            postInvalidateOnAnimation();
        }
    }

    private void onTap(int x, int y) {
        Rect rect = new Rect();
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            child.getHitRect(rect);
            // Without an item click listener, the tap falls through to the click listener, even
            // over an item.
            if (rect.contains(x, y) && getOnItemClickListener() != null) {
                performItemClick(child, i, adapter.getItemId(i));
                return;
            }
        }
        if (clickListener != null) {
            clickListener.onClick(this);
        }
    }

    /** Feeds the gesture detector once per event: an event may pass both intercept and touch. */
    private void feed(MotionEvent ev) {
        // An event that no child consumes comes back to onTouchEvent after passing
        // onInterceptTouchEvent, so a matching time and action mark a repeat.
        if (ev.getEventTime() == lastEventTime && ev.getActionMasked() == lastAction) {
            return;
        }
        lastEventTime = ev.getEventTime();
        lastAction = ev.getActionMasked();
        gestureDetector.onTouchEvent(ev);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            dragging = false;
        }
        feed(ev);
        // Returning true once dragging makes the rest of the gesture go to onTouchEvent.
        return dragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        feed(event);
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            dragging = false;
        }
        // Always consumes the event, so a gesture that starts between items still receives its
        // moves and its up.
        return true;
    }
}
