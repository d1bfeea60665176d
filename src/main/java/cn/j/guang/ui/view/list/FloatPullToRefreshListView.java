/*
 * A pull-to-refresh list that reports scroll direction (up, down, at top) by following how far the
 * first visible child moves between scroll callbacks. On API 9 and above, createListView installs
 * FloatScrollListView. The list hears its own scroll events only after setEnableFloatButton(true).
 * A proxy listener set through setProxyScrollListener gets every event before the tracking runs. A
 * touch scroll records the first child's position and size, each later onScroll adds the movement
 * to accumulatedOffset, and a direction fires once it differs from the last reported offset by at
 * least 15 px.
 */
package cn.j.guang.ui.view.list;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;

import cn.j.guang.library.pulltorefresh.PullToRefreshBase;
import cn.j.guang.library.pulltorefresh.PullToRefreshListView;

public class FloatPullToRefreshListView extends PullToRefreshListView {
    public interface ScrollDirectionListener {
        public void onScrollUp();

        public void onScrollDown();

        public void onScrollTop();
    }

    private boolean floatEnabled;

    private ScrollDirectionListener directionListener;

    public FloatPullToRefreshListView(Context context) {
        super(context);
    }

    public FloatPullToRefreshListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FloatPullToRefreshListView(Context context, PullToRefreshBase.Mode mode) {
        super(context, mode);
    }

    public FloatPullToRefreshListView(Context context, PullToRefreshBase.Mode mode, PullToRefreshBase.AnimationStyle listener) {
        super(context, mode, listener);
    }

    /**
     * The flag is set before updateFloatButton, which reads it to decide whether to register.
     */
    public void setEnableFloatButton(boolean enabled) {
        floatEnabled = enabled;
        // The cast holds only when createListView built the list, which happens on API 9 and above.
        FloatScrollListView listview = (FloatScrollListView) getRefreshableView();
        listview.updateFloatButton();
    }

    public void setProxyScrollListener(AbsListView.OnScrollListener listener) {
        // The proxy gets every scroll event first, even when direction tracking is off.
        FloatScrollListView listview = (FloatScrollListView) getRefreshableView();
        listview.setOnProxyScrollListener(listener);
    }

    public ScrollDirectionListener getDirectionListener() {
        return directionListener;
    }

    public void setDirectionListener(ScrollDirectionListener directionListener) {
        this.directionListener = directionListener;
    }

    @Override
    protected ListView createListView(Context context, AttributeSet attrs) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
            return new FloatScrollListView(context, attrs);
        }
        return super.createListView(context, attrs);
    }

    @TargetApi(9)
    protected class FloatScrollListView extends PullToRefreshListView.InternalListView implements AbsListView.OnScrollListener {

        /**
         * Receives the forwarded events, because setOnScrollListener is given this list itself.
         */
        private OnScrollListener proxyListener;

        private boolean scrolling;
        private int itemHeight;
        private int itemTop;
        private int itemBottom;
        private int firstPosition;
        private int accumulatedOffset;
        private int lastOffset;

        public FloatScrollListView(Context context, AttributeSet attrs) {
            super(context, attrs);
        }

        /**
         * Passing false does not unregister. onScroll then returns early if there is also no
         * direction listener.
         */
        public void updateFloatButton() {
            if (floatEnabled) {
                setOnScrollListener(this);
            }
        }

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            if (proxyListener != null) {
                proxyListener.onScrollStateChanged(view, scrollState);
            }
            if (directionListener != null || floatEnabled) {
                // An empty list has no child 0 to measure.
                if (view.getCount() == 0) {
                    return;
                }
                switch (scrollState) {
                    case OnScrollListener.SCROLL_STATE_IDLE:
                        scrolling = false;
                        break;
                    // Starting a touch scroll sets the baseline geometry. A fling leaves scrolling
                    // unchanged, so tracking goes on until the list is idle.
                    case OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
                        View v = view.getChildAt(0);
                        firstPosition = view.getFirstVisiblePosition();
                        itemTop = v.getTop();
                        itemBottom = v.getBottom();
                        itemHeight = v.getHeight();
                        scrolling = true;
                        break;
                }
            }
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            if (proxyListener != null) {
                proxyListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
            }
            if (directionListener == null && !floatEnabled) {
                return;
            }
            View firstItemView = view.getChildAt(0);
            int currentOffset = 0;
            // Within 10 px of the top of position 0, onScrollTop fires. Both offsets are reset to
            // the child top, so later movement is measured from there.
            if (firstVisibleItem == 0 && firstItemView != null) {
                currentOffset = firstItemView.getTop();
                if (Math.abs(currentOffset) <= 10) {
                    if (directionListener != null) {
                        directionListener.onScrollTop();
                    }
                    lastOffset = accumulatedOffset = currentOffset;
                    return;
                }
            }
            trackScroll(view, firstVisibleItem, totalItemCount);
            currentOffset = accumulatedOffset;
            // For example, lastOffset 0 and accumulatedOffset -20 differ by 20. Since 0 > -20,
            // onScrollUp fires. A change of 14 fires nothing.
            if (Math.abs(lastOffset - currentOffset) < 15) {
                return;
            }
            if (directionListener != null) {
                if (lastOffset > currentOffset) {
                    directionListener.onScrollUp();
                } else {
                    directionListener.onScrollDown();
                }
            }
            // lastOffset moves only when a direction fires, so small moves add up until they reach
            // 15 px.
            lastOffset = currentOffset;
        }

        /**
         * Adds the first child's movement since the last call to accumulatedOffset. If the first
         * position advanced, the old top plus the old height gives where the new first child's top
         * used to be. For example, old top -90 and height 100 give 10, and a new top of -5 gives
         * -15. If the position went back, the old bottom minus the old height gives the new
         * child's former bottom. If the position is unchanged, the bottoms are compared.
         */
        private void trackScroll(AbsListView view, int firstVisibleItem, int totalItemCount) {
            int off;
            // Nothing accumulates before a touch scroll has recorded a baseline.
            if (totalItemCount == 0 || !scrolling) {
                return;
            }
            View v = view.getChildAt(0);
            if (v == null) {
                return;
            }
            int top = v.getTop();
            int bottom = v.getBottom();
            int height = v.getHeight();
            if (firstVisibleItem > firstPosition) {
                itemTop += itemHeight;
                off = top - itemTop;
            } else if (firstVisibleItem < firstPosition) {
                itemBottom -= itemHeight;
                off = bottom - itemBottom;
            } else {
                off = bottom - itemBottom;
            }
            accumulatedOffset += off;
            // The current child becomes the baseline for the next call.
            itemTop = top;
            itemBottom = bottom;
            itemHeight = height;
            firstPosition = firstVisibleItem;
        }

        public void setOnProxyScrollListener(OnScrollListener proxyListener) {
            this.proxyListener = proxyListener;
        }

    }

}
