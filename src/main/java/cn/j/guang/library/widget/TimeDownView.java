/*
 * Shows a falling count in its own text by reposting one Runnable on the view's message queue each
 * second, then hides itself when the count runs out. startCountDown resets any count already
 * running, and detaching the view stops it.
 */
package cn.j.guang.library.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * Counts down whole seconds (3, 2, 1) on screen, then hides itself.
 */
public class TimeDownView extends TextView {

    private int remaining;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            // A count of zero or less hides the view and ends the chain, so startCountDown(0)
            // hides it at once.
            if (remaining <= 0) {
                setVisibility(GONE);
                return;
            }
            setText(String.valueOf(remaining));
            remaining--;
            // Example: startCountDown(3) shows 3 now, 2 after one second and 1 after two, then
            // hides after three.
            postDelayed(this, 1000);
        }
    };

    public TimeDownView(Context context) {
        super(context);
    }

    public TimeDownView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void startCountDown(int seconds) {
        // Drops a pending tick so that two chains never count down together.
        removeCallbacks(tick);
        remaining = seconds;
        setVisibility(VISIBLE);
        tick.run();
    }

    @Override
    protected void onDetachedFromWindow() {
        removeCallbacks(tick);
        super.onDetachedFromWindow();
    }
}
