/*
 * Uses the animation clock only to produce integers between fromValue and toValue. Each new
 * integer goes to a listener instead of transforming the view. In reverse mode the count runs from
 * toValue back to fromValue.
 */
package cn.j.guang.ui.view.laddin;

import android.view.animation.Animation;
import android.view.animation.Interpolator;
import android.view.animation.Transformation;

public class ProgressAnimation extends Animation {

    public interface ProgressListener {
        void onValueChanged(int value);
    }

    private ProgressListener listener;
    private int fromValue;
    private int toValue;
    /**
     * Starts at 0, so an opening value of 0 is not reported. A forward run from 0 therefore first
     * reports 1.
     */
    int lastValue = 0;
    private boolean reverse;

    public ProgressAnimation(int fromValue, int toValue, boolean reverse, ProgressListener listener) {
        this.fromValue = fromValue;
        this.toValue = toValue;
        this.reverse = reverse;
        this.listener = listener;
    }

    @Override
    public boolean getTransformation(long currentTime, Transformation outTransformation) {
        return super.getTransformation(currentTime, outTransformation);
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation transformation) {
        Interpolator interpolator = getInterpolator();
        if (interpolator != null) {
            interpolatedTime = interpolator.getInterpolation(interpolatedTime);
        }
        int value;
        float forFloat = interpolatedTime;
        if (reverse) {
            forFloat = 1f - interpolatedTime;
        }
        // Truncates toward zero. For example, 0 to 41 at fraction 0.5 gives 20. Reversed at
        // fraction 0.25 it gives 41*0.75 = 30.75, which becomes 30.
        value = (int) (fromValue + (toValue - fromValue) * forFloat);
        // Frames that land on the same integer are dropped, so the listener hears each value at
        // most once in a row.
        if (value == lastValue) {
            return;
        }
        lastValue = value;
        if (listener != null) {
            listener.onValueChanged(lastValue);
        }
    }
}
