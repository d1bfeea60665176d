/*
 * Watches every touch on the list with a GestureDetector before the list handles it, and calls the
 * tap listener on a single tap while the list behaves as usual.
 */
package cn.j.guang.ui.view.list;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.ListView;

/**
 * A ListView that also reports a single tap anywhere on it (used to close the keyboard).
 */
public class TapListView extends ListView {

    public interface OnTapListener {
        void onTap();
    }

    private OnTapListener tapListener;
    private final GestureDetector detector;

    public TapListView(Context context) {
        this(context, null);
    }

    public TapListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        detector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                if (tapListener != null) {
                    tapListener.onTap();
                }
                return false;
            }
        });
    }

    public void setOnTapListener(OnTapListener listener) {
        this.tapListener = listener;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Dispatch sees events before any child or scroll handling, so taps on items are noticed
        // too. The detector's result is ignored, and the event always continues to the list.
        detector.onTouchEvent(ev);
        return super.dispatchTouchEvent(ev);
    }
}
