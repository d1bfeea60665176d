/*
 * Tracks whether a waterfall-style list is moving up (-1) or down (1) by comparing each scroll
 * callback's first visible position and that child's top offset with the values saved from the
 * previous callback. onScroll updates the direction, onScrollStateChanged resets it to 0 once
 * scrolling stops, and subclasses can read it through getScrollDirection or override the protected
 * setters to react.
 */
package cn.j.guang.ui.view.list;

import cn.j.guang.library.two_columns.PLA_AbsListView;

/**
 * 瀑布流列表滚动方向监听
 */
public class PlaScrollDirectionDetector implements PLA_AbsListView.OnScrollListener {

    // 判断上下滑动的临界值
    private final int scrollThreshold = 30;
    private int lastFirstVisibleItem;
    private int lastFirstItemTop;

    /**
     * 0 : stop , -1 : scroll up , 1 : scroll down
     */
    private int scrollDirection;

    @Override
    public void onScrollStateChanged(final PLA_AbsListView view, final int scrollState) {
        // 0 : 停止滚动
        if (scrollState == 0) {
            // A state of 0 means scrolling stopped, so the direction goes back to 0.
            scrollDirection = 0;
        }
    }

    @Override
    public void onScroll(final PLA_AbsListView view, int firstVisibleItem, final int visibleItemCount, final int totalItemCount) {
        // An empty list leaves both the direction and the saved position untouched.
        if (totalItemCount == 0) {
            return;
        }

        if (isSameFirstVisibleItem(firstVisibleItem)) {
            int currentFirstItemTop = getFirstChildTop(view);
            // Only a shift of more than 30 px counts. For example, a top going from 0 to -40 (a
            // difference of 40) sets up, while 0 to -20 keeps the previous direction.
            if (Math.abs(lastFirstItemTop - currentFirstItemTop) > scrollThreshold) {
                if (currentFirstItemTop < lastFirstItemTop) {
                    setScrollUp();
                } else {
                    setScrollDown();
                }
            }
            // This is saved even below the threshold, so slow steps of 30 px or less never add up
            // to a detection.
            lastFirstItemTop = currentFirstItemTop;
        } else {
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

    private boolean isSameFirstVisibleItem(int firstVisibleItem) {
        return firstVisibleItem == lastFirstVisibleItem;
    }

    private int getFirstChildTop(final PLA_AbsListView view) {
        // With no child view, the top is taken as 0.
        if (view == null || view.getChildAt(0) == null) {
            return 0;
        }
        return view.getChildAt(0).getTop();
    }
}
