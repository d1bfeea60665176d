/*
 * Tracks whether a standard AbsListView is moving up (-1) or down (1) by comparing each scroll
 * callback's first visible position and that child's top offset with the values saved from the
 * previous call. onScroll sets the direction, onScrollStateChanged resets it to 0 on
 * SCROLL_STATE_IDLE, and subclasses read it via getScrollDirection or override the protected
 * setters.
 */
package cn.j.guang.ui.view.list;

import android.widget.AbsListView;

/**
 * 列表滚动方向监听
 */
public class ScrollDirectionDetector implements AbsListView.OnScrollListener {

    // 判断上下滑动的临界值
    private final int scrollThreshold = 30;
    private int lastFirstVisibleItem;
    private int lastFirstItemTop;

    /**
     * 0 : stop , -1 : scroll up , 1 : scroll down
     */
    private int scrollDirection;

    @Override
    public void onScrollStateChanged(final AbsListView view, final int scrollState) {
        if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
            scrollDirection = 0;
        }
    }

    @Override
    public void onScroll(final AbsListView view, final int firstVisibleItem, final int visibleItemCount, final int totalItemCount) {
        if (totalItemCount == 0) {
            // An empty list leaves the direction and the saved position unchanged.
            return;
        }

        if (isSameFirstVisibleItem(firstVisibleItem)) {
            int currentFirstItemTop = getFirstChildTop(view);
            // Within the same first item, only a top shift of more than 30 px counts. For example,
            // moving from 10 to -25 (a difference of 35) sets up.
            if (Math.abs(lastFirstItemTop - currentFirstItemTop) > scrollThreshold) {
                if (currentFirstItemTop < lastFirstItemTop) {
                    setScrollUp();
                } else {
                    setScrollDown();
                }
            }
            // This is updated on every call, so small steps of 30 px or less never add up to a
            // detection.
            lastFirstItemTop = currentFirstItemTop;
        } else {
            // A new first item decides the direction at once: a higher position means up.
            if (firstVisibleItem > lastFirstVisibleItem) {
                setScrollUp();
            } else {
                setScrollDown();
            }
            lastFirstItemTop = getFirstChildTop(view);
            lastFirstVisibleItem = firstVisibleItem;
        }
    }

    protected int getScrollDirection() {
        return scrollDirection;
    }

    protected void setScrollUp() {
        scrollDirection = -1;
    }

    protected void setScrollDown() {
        scrollDirection = 1;
    }

    private boolean isSameFirstVisibleItem(final int firstVisibleItem) {
        return firstVisibleItem == lastFirstVisibleItem;
    }

    private int getFirstChildTop(final AbsListView view) {
        // With no child view, the top is taken as 0.
        if (view == null || view.getChildAt(0) == null) {
            return 0;
        }
        return view.getChildAt(0).getTop();
    }

}
