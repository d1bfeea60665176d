/*
 * Paints a filled bar behind the children of a RelativeLayout, its width being the stored progress
 * as a share of the view's width. setProgress jumps straight to a value and animateProgress glides
 * there; both end in a redraw through onDraw.
 */
package cn.j.guang.library.widget;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/**
 * A RelativeLayout whose background is filled from the left up to a percentage (0 to 100) in
 * its colour, e.g. a vote option's share.
 */
public class ProgressRelativeLayout extends RelativeLayout {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Percent from 0 to 100, kept as a float so animation frames can hold fractions.
     */
    private float progress;

    public ProgressRelativeLayout(Context context) {
        this(context, null);
    }

    public ProgressRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        // A ViewGroup skips onDraw unless told otherwise, so without this the bar would never be
        // painted.
        setWillNotDraw(false);
        paint.setColor(0xFFDDDDDD);
    }

    public void setColor(int color) {
        paint.setColor(color);
        invalidate();
    }

    public void setProgress(int percent) {
        // Clamps out-of-range input: -5 becomes 0 and 140 becomes 100.
        progress = Math.max(0, Math.min(100, percent));
        invalidate();
    }

    /** Fills from the current value to percent over half a second. */
    public void animateProgress(int percent) {
        // Starts from the present value, so a bar at 20 asked for 70 moves through 20..70 in 500
        // ms, redrawing on every frame.
        ValueAnimator animator = ValueAnimator.ofFloat(progress, Math.max(0, Math.min(100, percent)));
        animator.setDuration(500);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                progress = (Float) animation.getAnimatedValue();
                invalidate();
            }
        });
        animator.start();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The fill ends at width * progress / 100, so on a 500 px wide view at 40 the rectangle
        // spans 0 to 200 px at full height. It is drawn before super.onDraw, and the children are
        // drawn after onDraw, so the bar lies under them.
        canvas.drawRect(0, 0, getWidth() * progress / 100f, getHeight(), paint);
        super.onDraw(canvas);
    }
}
