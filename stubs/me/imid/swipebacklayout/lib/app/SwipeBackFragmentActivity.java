// Stand-in for the SwipeBackLayout library: a FragmentActivity that closes when the user swipes right from its left edge (unless switched off).
package me.imid.swipebacklayout.lib.app;

import android.view.MotionEvent;

import androidx.fragment.app.FragmentActivity;

public class SwipeBackFragmentActivity extends FragmentActivity {
    private static final int EDGE_DP = 20;

    private boolean swipeBackEnabled = true;
    private boolean tracking;
    private float downX;
    private float downY;

    public void setSwipeBackEnable(boolean enable) {
        swipeBackEnabled = enable;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (swipeBackEnabled) {
            switch (ev.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    tracking = ev.getX() < EDGE_DP * getResources().getDisplayMetrics().density;
                    downX = ev.getX();
                    downY = ev.getY();
                    break;
                case MotionEvent.ACTION_UP:
                    float dx = ev.getX() - downX;
                    if (tracking && dx > getWindow().getDecorView().getWidth() / 3f
                            && dx > Math.abs(ev.getY() - downY)) {
                        tracking = false;
                        // Finishes at once on release, whereas the library's layout follows the
                        // finger and slides the page away with a shadow at its edge.
                        finish();
                        return true;
                    }
                    tracking = false;
                    break;
                case MotionEvent.ACTION_CANCEL:
                    tracking = false;
                    break;
                default:
                    break;
            }
        }
        return super.dispatchTouchEvent(ev);
    }
}
