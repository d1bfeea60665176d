/*
 * Hosts a scrolling child between two zero-height loading rows in a vertical LinearLayout and
 * turns a vertical drag at an allowed end into a refresh. onInterceptTouchEvent uses the drag
 * direction, the mode and the subclass's isReady checks to decide whether a pull begins.
 * onTouchEvent then grows the matching row to the drag distance divided by FRICTION. On a release
 * past triggerHeight it calls startRefresh, which fixes the row at triggerHeight and notifies one
 * listener. The refreshing flag stays set until onRefreshComplete collapses both rows, so callers
 * must call it once loading ends.
 */
package cn.j.guang.library.pulltorefresh;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.j.guang.library.R;

/**
 * Wraps a scrolling view T: pulling it down at its top (or up at its end) past a threshold and
 * letting go starts a refresh, shown by a loading row, until onRefreshComplete.
 */
public abstract class PullToRefreshBase<T extends View> extends LinearLayout {

    /** The ends that may be pulled. */
    public enum Mode {
        DISABLED, PULL_FROM_START, PULL_FROM_END, BOTH;

        boolean allowsStart() {
            return this == PULL_FROM_START || this == BOTH;
        }

        boolean allowsEnd() {
            return this == PULL_FROM_END || this == BOTH;
        }
    }

    /** Look of the loading rows; both show a spinner and a label. */
    public enum AnimationStyle {
        ROTATE, FLIP
    }

    public interface OnRefreshListener<V extends View> {
        void onRefresh(PullToRefreshBase<V> refreshView);
    }

    /** Told separately of a pull at the start and at the end. */
    public interface OnRefreshListener2<V extends View> {
        void onPullDownToRefresh(PullToRefreshBase<V> refreshView);

        void onPullUpToRefresh(PullToRefreshBase<V> refreshView);
    }

    /** Sets the labels of both loading rows. */
    public class LoadingLayoutProxy {
        public void setLastUpdatedLabel(CharSequence label) {
            header.setSubLabel(label);
            footer.setSubLabel(label);
        }
    }

    /**
     * The row grows by half the finger's travel: a 200 px drag shows a 100 px row.
     */
    private static final float FRICTION = 2f;

    private final T refreshableView;
    private final LoadingLayout header;
    private final LoadingLayout footer;
    /**
     * Row height a pull must reach to arm a refresh, and the height a refreshing row keeps; at a
     * density of 3 it is 180 px.
     */
    private final int triggerHeight;
    /**
     * Travel up to this many pixels is not a pull, so taps and small jitters still reach the
     * child.
     */
    private final int touchSlop;
    private Mode mode = Mode.PULL_FROM_START;
    private boolean pullToRefreshEnabled = true;
    private boolean scrollingWhileRefreshing = true;
    /**
     * True from startRefresh until onRefreshComplete; while set, touches are never tracked as
     * pulls.
     */
    private boolean refreshing;
    /**
     * True once a gesture has been claimed as a pull, from the move that passes touchSlop until
     * release or cancel.
     */
    private boolean pulling;
    /**
     * Chooses which row the current pull, and the refresh it starts, drives.
     */
    private boolean pullingFromStart;
    /**
     * Y of the last down; pull distance is measured from here, so it includes the slop.
     */
    private float initialY;
    private OnRefreshListener<T> onRefreshListener;
    private OnRefreshListener2<T> onRefreshListener2;

    public PullToRefreshBase(Context context) {
        this(context, (AttributeSet) null);
    }

    public PullToRefreshBase(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        // 60 dp converted with the display density and truncated to whole pixels.
        triggerHeight = (int) (60 * getResources().getDisplayMetrics().density);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        header = new LoadingLayout(context, true);
        footer = new LoadingLayout(context, false);
        // This runs inside the super constructor chain, before a subclass's own fields are
        // initialised, so overrides must not rely on those fields.
        refreshableView = createRefreshableView(context, attrs);
        // The child sits in its own FrameLayout so an empty view can be stacked over it;
        // getContentFrame depends on this parent.
        FrameLayout content = new FrameLayout(context);
        content.addView(refreshableView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        // Both rows start at height 0 and appear only when LoadingLayout.show changes their
        // height; weight 1 gives the content all the remaining space.
        addView(header, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0));
        addView(content, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
        addView(footer, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0));
    }

    public PullToRefreshBase(Context context, Mode mode) {
        this(context);
        // The mode is set after this(context) has finished building the views, overriding the
        // PULL_FROM_START default.
        this.mode = mode;
    }

    public PullToRefreshBase(Context context, Mode mode, AnimationStyle style) {
        this(context, mode);
    }

    protected abstract T createRefreshableView(Context context, AttributeSet attrs);

    /** true when the content shows its first item at the top, so a pull down may start. */
    protected abstract boolean isReadyForPullStart();

    /** true when the content shows its last item at the bottom, so a pull up may start. */
    protected abstract boolean isReadyForPullEnd();

    public T getRefreshableView() {
        return refreshableView;
    }

    /** The frame holding the refreshable view, where an empty view is placed too. */
    protected FrameLayout getContentFrame() {
        return (FrameLayout) refreshableView.getParent();
    }

    public Mode getMode() {
        return mode;
    }

    public void setMode(Mode mode) {
        this.mode = mode;
    }

    /** The loading rows are shown without a pull indicator, whatever is asked. */
    public void setShowIndicator(boolean show) {
    }

    public void setPullToRefreshEnabled(boolean enabled) {
        pullToRefreshEnabled = enabled;
    }

    public void setScrollingWhileRefreshingEnabled(boolean enabled) {
        scrollingWhileRefreshing = enabled;
    }

    public boolean isRefreshing() {
        return refreshing;
    }

    public LoadingLayoutProxy getLoadingLayoutProxy() {
        return new LoadingLayoutProxy();
    }

    /**
     * Setting one kind of listener clears the other, so only one is ever notified.
     */
    public void setOnRefreshListener(OnRefreshListener<T> listener) {
        onRefreshListener = listener;
        onRefreshListener2 = null;
    }

    public void setOnRefreshListener(OnRefreshListener2<T> listener) {
        onRefreshListener2 = listener;
        onRefreshListener = null;
    }

    /** Shows the loading row at the top and starts a refresh, as a pull would. */
    public void setRefreshing() {
        setRefreshing(true);
    }

    /**
     * Starts a refresh at the top only when none is running; a call while refreshing does nothing.
     */
    public void setRefreshing(boolean doScroll) {
        if (!refreshing) {
            startRefresh(true);
        }
    }

    /** Hides the loading rows; the next pull can start a refresh. */
    public void onRefreshComplete() {
        // Also clears pulling, which drops a pull in progress; both rows return to height 0 with
        // their pull labels and a hidden spinner.
        refreshing = false;
        pulling = false;
        header.show(0, R.string.pull_to_refresh_pull_label_, false);
        footer.show(0, R.string.pull_to_refresh_from_bottom_pull_label, false);
    }

    /**
     * Sets refreshing before the listener runs, so a listener that calls onRefreshComplete
     * synchronously leaves the view idle; with no listener set, the row stays shown until
     * onRefreshComplete.
     */
    private void startRefresh(boolean fromStart) {
        refreshing = true;
        if (fromStart) {
            header.show(triggerHeight, R.string.pull_to_refresh_refreshing_label_, true);
        } else {
            footer.show(triggerHeight, R.string.pull_to_refresh_from_bottom_refreshing_label, true);
        }
        if (onRefreshListener != null) {
            onRefreshListener.onRefresh(this);
        } else if (onRefreshListener2 != null) {
            if (fromStart) {
                onRefreshListener2.onPullDownToRefresh(this);
            } else {
                onRefreshListener2.onPullUpToRefresh(this);
            }
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // While refreshing, pulls are not detected. The child keeps the gesture unless scrolling
        // while refreshing is off; then every touch is intercepted and dropped, because
        // onTouchEvent passes it to LinearLayout.
        if (refreshing) {
            return !scrollingWhileRefreshing;
        }
        if (!pullToRefreshEnabled || mode == Mode.DISABLED) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // The down is never intercepted, so the child still receives it, and each gesture
                // starts unclaimed.
                initialY = event.getY();
                pulling = false;
                break;
            case MotionEvent.ACTION_MOVE:
                float dy = event.getY() - initialY;
                // With initialY 100 and touchSlop 24, a move to y 130 gives dy 30, a pull down
                // that needs a start-allowing mode and content at its top; a move to y 70 is the
                // upward case.
                if (!pulling && Math.abs(dy) > touchSlop) {
                    if (dy > 0 && mode.allowsStart() && isReadyForPullStart()) {
                        pulling = true;
                        pullingFromStart = true;
                    } else if (dy < 0 && mode.allowsEnd() && isReadyForPullEnd()) {
                        pulling = true;
                        pullingFromStart = false;
                    }
                }
                break;
            default:
                break;
        }
        // Returning true steals the rest of the gesture from the child, which gets a cancel, and
        // sends later events to onTouchEvent.
        return pulling;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!pulling) {
            return super.onTouchEvent(event);
        }
        // Measured over the whole travel since the down and not capped, so the row keeps following
        // the finger; with triggerHeight 180, a 360 px drag gives 180 and arms the refresh.
        int distance = (int) (Math.abs(event.getY() - initialY) / FRICTION);
        boolean armed = distance >= triggerHeight;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                if (pullingFromStart) {
                    header.show(distance, armed ? R.string.pull_to_refresh_release_label_ : R.string.pull_to_refresh_pull_label_, false);
                } else {
                    footer.show(distance, armed ? R.string.pull_to_refresh_from_bottom_release_label
                            : R.string.pull_to_refresh_from_bottom_pull_label, false);
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                pulling = false;
                // Only a lift while armed refreshes; a cancel, or a lift short of the trigger,
                // collapses the rows through onRefreshComplete.
                if (armed && event.getActionMasked() == MotionEvent.ACTION_UP) {
                    startRefresh(pullingFromStart);
                } else {
                    onRefreshComplete();
                }
                return true;
            default:
                return true;
        }
    }

    /** A loading row: spinner, label and an optional second label. */
    private static class LoadingLayout extends LinearLayout {
        private final ProgressBar progress;
        private final TextView label;
        private final TextView subLabel;

        /**
         * top chooses between the pull-down and pull-up labels for the starting text.
         */
        LoadingLayout(Context context, boolean top) {
            super(context);
            setGravity(Gravity.CENTER);
            progress = new ProgressBar(context, null, android.R.attr.progressBarStyleSmall);
            addView(progress);
            LinearLayout texts = new LinearLayout(context);
            texts.setOrientation(VERTICAL);
            texts.setGravity(Gravity.CENTER_HORIZONTAL);
            label = new TextView(context);
            label.setText(top ? R.string.pull_to_refresh_pull_label_ : R.string.pull_to_refresh_from_bottom_pull_label);
            subLabel = new TextView(context);
            subLabel.setVisibility(GONE);
            texts.addView(label);
            texts.addView(subLabel);
            LayoutParams lp = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            lp.leftMargin = (int) (8 * context.getResources().getDisplayMetrics().density);
            addView(texts, lp);
        }

        /**
         * Needs the row to have layout params, which it has once the constructor adds it to the
         * parent; height 0 hides it.
         */
        void show(int height, int labelId, boolean loading) {
            ViewGroup.LayoutParams lp = getLayoutParams();
            lp.height = height;
            setLayoutParams(lp);
            label.setText(labelId);
            // INVISIBLE rather than GONE keeps the spinner's space, so the label does not shift
            // when loading starts.
            progress.setVisibility(loading ? VISIBLE : INVISIBLE);
        }

        void setSubLabel(CharSequence text) {
            subLabel.setText(text);
            // A null or empty text hides the second label entirely, so the main label centres
            // alone.
            subLabel.setVisibility(text == null || text.length() == 0 ? GONE : VISIBLE);
        }
    }
}
