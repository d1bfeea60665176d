/*
 * A pull-to-refresh list that reports an alpha from 0 to 1 as the list scrolls, based on the row
 * at adapter position 1. On API 9 and above, createListView installs FadeScrollListView. That list
 * registers itself as its own scroll listener and forwards every event to the listener a caller
 * sets. An alpha is reported only after setAlphaRange or enableTransparent has turned the feature
 * on, and only to a listener set through setAlphachangedListener.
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

public class FadePullToRefreshListView extends PullToRefreshListView {
    private int alphaStart;
    private int alphaEnd;
    private boolean transparentEnabled;
    /**
     * This is computed at field setup, while both bounds are still 0, so it stays 0 until
     * setAlphaRange with enabled true.
     */
    private int alphaRange = this.alphaEnd - this.alphaStart;
    private AlphaListener alphaListener;

    public FadePullToRefreshListView(Context context) {
        super(context);
    }

    public FadePullToRefreshListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FadePullToRefreshListView(Context context, PullToRefreshBase.Mode mode) {
        super(context, mode);
    }

    public FadePullToRefreshListView(Context context, PullToRefreshBase.Mode mode, PullToRefreshBase.AnimationStyle listener) {
        super(context, mode, listener);
    }

    public void setTransparentEnabled(boolean enabled) {
        this.transparentEnabled = enabled;
    }

    public void setAlphachangedListener(AlphaListener listener) {
        this.alphaListener = listener;
    }

    public void enableTransparent(int start, int end) {
        setAlphaRange(true, start, end);
    }

    /**
     * Passing enabled false turns reporting off but keeps the previous bounds.
     */
    public void setAlphaRange(boolean enabled, int start, int end) {
        this.transparentEnabled = enabled;
        if (transparentEnabled) {
            alphaStart = start;
            alphaEnd = end;
            alphaRange = alphaEnd - alphaStart;
        }
    }

    @Override
    protected ListView createListView(Context context, AttributeSet attrs) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
            return new FadeScrollListView(context, attrs);
        }
        return super.createListView(context, attrs);
    }

    public interface AlphaListener {
        public void onAlphaChanged(float alpha);
    }

    @TargetApi(9)
    protected class FadeScrollListView extends PullToRefreshListView.InternalListView implements AbsListView.OnScrollListener {
        private AbsListView.OnScrollListener scrollListener;

        public FadeScrollListView(Context context, AttributeSet attrs) {
            super(context, attrs);
        }

        @Override
        public void setOnScrollListener(AbsListView.OnScrollListener l) {
            // The list always keeps itself as the real listener so onScroll runs. The caller's
            // listener is stored and forwarded to.
            super.setOnScrollListener(this);
            this.scrollListener = l;
        }

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            if (scrollListener != null) {
                scrollListener.onScrollStateChanged(view, scrollState);
            }
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            if (scrollListener != null) {
                scrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
            }
            if (transparentEnabled) {
                // Offset is the top of child 0 plus alphaEnd. For example, bounds 0 and 200 give a
                // range of 200. A child top of -50 gives offset 150, and the alpha is 1 - 150/200
                // = 0.25.
                if (firstVisibleItem == 1) {
                    View firstItemView;
                    int currentOffset;
                    firstItemView = view.getChildAt(0);
                    currentOffset = firstItemView != null ? firstItemView.getTop() : 0;
                    currentOffset += alphaEnd;
                    if (alphaListener != null) {
                        alphaListener.onAlphaChanged(alphaForOffset(currentOffset));
                    }
                } else if (firstVisibleItem == 0 && alphaListener != null) {
                    alphaListener.onAlphaChanged(0f);
                }
            }
        }

        /**
         * An offset above the range gives 0 and an offset of 0 or less gives 1. Values in between
         * fall linearly from 1 to 0.
         */
        private float alphaForOffset(int verticalOffset) {
            if (verticalOffset > alphaRange) {
                return 0f;
            }
            if (verticalOffset <= 0) {
                return 1f;
            }
            return 1f - (float) verticalOffset / alphaRange;
        }
    }
}
