/*
 * Lets the user drag a stream view upward over a header until it covers the header, with a mask
 * that fades in as it moves. Touches are intercepted only for vertical drags starting inside the
 * stream view, and onTouchEvent turns each move into a translation clamped between zero and minus
 * the header height. Releasing exactly at minus the header height marks the drawer opened, and
 * close animates it back to zero. Listener callbacks report mask alpha, the opened state, and the
 * leftover drag once the stream cannot move further.
 */
package cn.j.guang.ui.view;

import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.LinearLayout;

import cn.j.guang.R;
import cn.j.hers.business.util.KeyboardUtils;

/**
 * 垂直滚动的效果
 */
public class VerticalDrawerLayout extends LinearLayout {

    private View streamHeaderView;

    private View mainHeaderMask;

    private View streamLayout;

    /**
     * Minimum vertical travel, in pixels, before a move counts as a drag and is intercepted.
     */
    private final int touchSlop;
    private float lastTouchX, lastTouchY;


    /**
     * Set only when a drag ends fully raised; cleared by close.
     */
    private boolean opened;

    public boolean isOpen() {
        return opened;
    }

    /**
     * 是否忽略当前触摸事件
     */
    private boolean ignoreTouch;

    /**
     * Measured height of the header; the stream's translation ranges from minus this value up to
     * zero.
     */
    private int headerHeight;

    public VerticalDrawerLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        streamHeaderView = findViewById(R.id.stream_header_view);
        mainHeaderMask = findViewById(R.id.main_header_mask);
        mainHeaderMask.setAlpha(0f);
        streamLayout = findViewById(R.id.stream_layout);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        try {
            try {
                // If measuring throws ClassCastException, a cache is cleared through KeyboardUtils
                // and measuring is tried once more.
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            } catch (ClassCastException e) {
                KeyboardUtils.clearArrayMapCache();
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
            // The stream is measured with this layout's own specs, so its height matches the whole
            // layout instead of the space left below the header.
            streamLayout.measure(widthMeasureSpec, heightMeasureSpec);
        } catch (Throwable e) {
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        headerHeight = streamHeaderView.getMeasuredHeight();

    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        headerHeight = streamHeaderView.getMeasuredHeight();

        if (streamLayout == null)
            return;
        // If a new layout leaves an opened stream partly raised, for example at minus 80 when the
        // header is now 120, it is snapped back to minus the header height.
        if (streamLayout.getTranslationY() != 0 && streamLayout.getTranslationY() != -headerHeight) {
            if (isOpen()) {
                streamLayout.setTranslationY(-headerHeight);
            }
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:

                // A press above the stream's current top is ignored for the whole gesture, so the
                // header stays interactive.
                if (ev.getY() < streamLayout.getY()) {
                    ignoreTouch = true;
                    break;
                }
                ignoreTouch = false;
                lastTouchY = ev.getY();
                lastTouchX = ev.getX();
                break;

            case MotionEvent.ACTION_MOVE:

                if (ignoreTouch)
                    break;

                float x = ev.getX(), y = ev.getY();
                float distanceX = x - lastTouchX;
                float distanceY = y - lastTouchY;

                // Moves shorter than the slop, or more horizontal than vertical, are left to child
                // views.
                if (Math.abs(distanceY) < touchSlop)
                    break;

                if (Math.abs(distanceX / distanceY) > 1.0f)
                    break;


                // Downward drags are taken only while the stream is partly raised, and upward
                // drags while it is not yet fully raised; otherwise children such as a list keep
                // scrolling.
                if (distanceY > 0 && streamLayout.getTranslationY() > -headerHeight && streamLayout.getTranslationY() < 0) {
                    return true;
                }

                if (distanceY < 0 && streamLayout.getTranslationY() > -headerHeight) {
                    return true;
                }

                break;
        }
        return false;
    }

    /**
     * Running translation accumulated from drag deltas; it is kept between zero and minus the
     * header height and reset by close.
     */
    private int dragOffset;
    private DrawerScrollListener scrollListener;

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float y;
        switch (event.getAction()) {

            case MotionEvent.ACTION_MOVE:
                if (ignoreTouch)
                    return false;

                y = event.getY();
                // lastTouchY comes from the press seen during interception, so the first move here
                // includes the distance travelled before the drag was taken.
                float offsetY = y - lastTouchY;
                //down
                if (offsetY > 0) {
                    if (streamLayout.getTranslationY() < 0) {
                        if (streamLayout.getTranslationY() >= -headerHeight) {
                            dragOffset += offsetY;

                            // Clamped so a downward drag never pushes the stream below its resting
                            // position.
                            if (dragOffset > 0) {
                                dragOffset = 0;
                            }

                            streamLayout.setTranslationY(dragOffset);
                            mainHeaderMask.setAlpha(calcAlphaRatio(dragOffset, headerHeight));
                            if (scrollListener != null) {
                                scrollListener.onAlphaChanged(calcAlphaRatio(dragOffset, headerHeight));
                            }
                        } else {
                            if (scrollListener != null) {
                                // With the stream above its range, the downward delta is passed
                                // on, negated, for the listener to use.
                                scrollListener.onOffsetChanged(-(int) offsetY);
                            }
                        }
                    }
                } else {
                    if (streamLayout.getTranslationY() <= 0 && streamLayout.getTranslationY() >= -headerHeight) {
                        dragOffset += offsetY;

                        // Clamped so the stream rises at most the header height; the surplus of an
                        // upward drag goes to the listener once the stream is fully raised.
                        if (dragOffset < -headerHeight) {
                            dragOffset = -headerHeight;
                        }

                        streamLayout.setTranslationY(dragOffset);
                        mainHeaderMask.setAlpha(calcAlphaRatio(dragOffset, headerHeight));
                        if (scrollListener != null) {
                            scrollListener.onAlphaChanged(calcAlphaRatio(dragOffset, headerHeight));
                        }
                    }
                    if (streamLayout.getTranslationY() == -headerHeight) {
                        if (scrollListener != null) {
                            scrollListener.onOffsetChanged(-(int) offsetY);
                        }
                    }
                }
                lastTouchY = y;
                break;

            case MotionEvent.ACTION_UP:

                // No snapping happens on release; a drawer left part way stays there and is not
                // marked opened.
                if (streamLayout.getTranslationY() == -headerHeight) {
                    opened = true;
                    mainHeaderMask.setVisibility(View.GONE);
                    if (scrollListener != null) {
                        scrollListener.onOpened();
                    }
                }
                break;
        }
        // Always consuming keeps the rest of the gesture coming to this view after interception.
        return true;
    }

    public void close() {
        dragOffset = 0;
        opened = false;
        // State is reset first, so a drawer already at rest is still marked closed.
        if (streamLayout.getTranslationY() == 0) {
            return;
        }
        mainHeaderMask.setVisibility(View.VISIBLE);
        PropertyValuesHolder pvhZ = PropertyValuesHolder.ofFloat("translationY", 0);
        ObjectAnimator oa = ObjectAnimator.ofPropertyValuesHolder(streamLayout, pvhZ);
        oa.setDuration(200);
        oa.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // The animated translation drives the mask, so alpha falls from its current value
                // to zero as the stream returns.
                float value = (Float) animation.getAnimatedValue();
                mainHeaderMask.setAlpha(calcAlphaRatio(value, headerHeight));
                if (scrollListener != null) {
                    scrollListener.onAlphaChanged(calcAlphaRatio(value, headerHeight));
                }
            }
        });
        oa.start();
    }

    private float calcAlphaRatio(float distance, int headerHeight) {
        // Alpha reaches full strength halfway up. With a header of 200, a distance of minus 50
        // gives ratio 0.25 and alpha 0.5, while minus 120 gives ratio 0.6, which is capped at 1.0.
        float alphaRatio = Math.abs(distance) / headerHeight;
        if (alphaRatio > 0.5f) {
            return 1.0f;
        } else {
            return alphaRatio * 2;
        }
    }

    public void setOnScrollListener(DrawerScrollListener listener) {
        this.scrollListener = listener;
    }

    public interface DrawerScrollListener {

        void onOpened();

        void onAlphaChanged(float alphaRatio);

        void onOffsetChanged(int offsetY);
    }
}
