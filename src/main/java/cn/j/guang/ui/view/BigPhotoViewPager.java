/*
 * Wraps ViewPager's own touch handling in both the intercept path and the touch path. An
 * IllegalArgumentException raised there ends that event instead of the app, and any other
 * exception still propagates.
 */
package cn.j.guang.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

/**
 * Pager for zoomable photos: a multi-touch gesture that the zoomed photo consumed can leave the
 * pager with a stale pointer index, which ViewPager throws on; such an event is dropped.
 */
public class BigPhotoViewPager extends ViewPager {

    public BigPhotoViewPager(Context context) {
        super(context);
    }

    public BigPhotoViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        try {
            // Returning false leaves the gesture with the page's child view instead of starting a
            // page drag.
            return super.onInterceptTouchEvent(ev);
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        try {
            // A caught exception reports the event as unconsumed.
            return super.onTouchEvent(ev);
        } catch (IllegalArgumentException e) {
            return false;
        }
    }
}
