// Stand-in for the daimajia AndroidSwipeLayout library: a row whose top child (the surface) slides left to show the children under it.
package com.daimajia.swipe;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

public class SwipeLayout extends FrameLayout {
    public interface SwipeListener {
        /** The surface has slid fully open. */
        void b(SwipeLayout layout);

        /** The surface moved; its left and top edges. */
        void onUpdate(SwipeLayout layout, int leftEdge, int topEdge);
    }

    private final List<SwipeListener> listeners = new ArrayList<>();
    private final int touchSlop;
    private boolean swipeEnabled = true;
    private float downX;
    private float downY;
    private float startOffset;
    private boolean dragging;

    public SwipeLayout(Context context) {
        this(context, null);
    }

    public SwipeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    /** Adds a listener. */
    public void a(SwipeListener listener) {
        if (!listeners.contains(listener)) listeners.add(listener);
    }

    /** Removes a listener. */
    public void b(SwipeListener listener) {
        listeners.remove(listener);
    }

    public void setSwipeEnabled(boolean enabled) {
        swipeEnabled = enabled;
        if (!enabled) i();
    }

    /** Closes the row: the surface slides back over the rest. */
    public void i() {
        moveTo(0);
    }

    private View surface() {
        return getChildCount() > 0 ? getChildAt(getChildCount() - 1) : null;
    }

    /** How far the surface can slide: the widest child under it. */
    private int maxOffset() {
        int max = 0;
        for (int n = 0; n < getChildCount() - 1; n++) max = Math.max(max, getChildAt(n).getWidth());
        return max;
    }

    private void moveTo(float offset) {
        View s = surface();
        if (s == null) return;
        float x = Math.max(-maxOffset(), Math.min(0, offset));
        if (s.getTranslationX() == x) return;
        s.setTranslationX(x);
        for (SwipeListener l : new ArrayList<>(listeners)) {
            l.onUpdate(this, s.getLeft() + (int) x, s.getTop());
        }
        if (x != 0 && x == -maxOffset()) {
            for (SwipeListener l : new ArrayList<>(listeners)) l.b(this);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (!swipeEnabled || getChildCount() < 2) return false;
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = ev.getX();
                downY = ev.getY();
                View s = surface();
                startOffset = s == null ? 0 : s.getTranslationX();
                dragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                float dx = ev.getX() - downX;
                if (Math.abs(dx) > touchSlop && Math.abs(dx) > Math.abs(ev.getY() - downY)) {
                    dragging = true;
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                break;
            default:
                break;
        }
        return dragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!swipeEnabled || getChildCount() < 2) return super.onTouchEvent(ev);
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = ev.getX();
                View s = surface();
                startOffset = s == null ? 0 : s.getTranslationX();
                super.onTouchEvent(ev);
                return true;
            case MotionEvent.ACTION_MOVE:
                if (dragging || Math.abs(ev.getX() - downX) > touchSlop) {
                    dragging = true;
                    moveTo(startOffset + ev.getX() - downX);
                    return true;
                }
                return super.onTouchEvent(ev);
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (dragging) {
                    dragging = false;
                    View sf = surface();
                    // Only the position decides here, so past half open snaps open, where the
                    // library also weighs the fling's speed.
                    boolean open = sf != null && -sf.getTranslationX() > maxOffset() / 2f;
                    moveTo(open ? -maxOffset() : 0);
                    return true;
                }
                return super.onTouchEvent(ev);
            default:
                return super.onTouchEvent(ev);
        }
    }
}
