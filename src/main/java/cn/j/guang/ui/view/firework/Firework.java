/*
 * Animates one firework: a trail rises straight up from the start point to the end point in 500
 * ms, then a burst image grows from scale 0 to 1.5 over 1300 ms and fades out once past 1.0. The
 * two animators write position, scale and alpha into the shared particle. draw reads those values
 * each frame and chooses the trail or the burst by whether the end height is reached. When the
 * fade ends, the listener is told, which lets the container drop this firework.
 */
package cn.j.guang.ui.view.firework;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.TypeEvaluator;
import android.animation.ValueAnimator;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.view.animation.DecelerateInterpolator;

public class Firework {

    /**
     * This is the scale at which the burst starts to fade; FireworkFactory also uses it to keep
     * the burst's top inside the view.
     */
    public static float threshold = 1.f;//放大倍数
    /**
     * Extra scale beyond threshold over which alpha goes from 0 to 1.
     */
    public static float fadeRange = .5f;//渐隐比例

    public FireworkParticle particle;
    private ValueAnimator moveAnimator;
    private ValueAnimator fadeAnimator;
    private FireworkListener listener;

    public Firework(FireworkParticle fireworkParticle, FireworkListener listener) {
        this.particle = fireworkParticle;
        this.listener = listener;
        initMoveAnimator();
        initFadeAnimator();
    }

    public void start() {
        moveAnimator.start();
    }


    public void draw(Canvas canvas) {
        Point currentPoint = particle.currentPoint;
        float scale = particle.scale;
        float alpha = particle.alpha;
        // Screen y falls as the trail rises, so reaching or passing the end height switches
        // drawing to the burst.
        if (currentPoint.y <= particle.endPoint.y) {
            Paint mAlphaPaint = new Paint();
            // alpha 0 draws fully opaque and alpha 1 fully transparent; alpha 0.5 gives 255 -
            // 127.5, which truncates to 127.
            mAlphaPaint.setAlpha((int) (255 - alpha * 255));
            Matrix mScaleMatrix = new Matrix();
            // The burst is centred horizontally on the trail's centre line and vertically on the
            // end point. It is then scaled around that same point, so it grows outward from it.
            mScaleMatrix.setTranslate(particle.endPoint.x + particle.trailBitmap.getWidth() / 2 - particle.burstBitmap.getWidth() / 2,
                    particle.endPoint.y - particle.burstBitmap.getHeight() / 2);
            mScaleMatrix.postScale(scale, scale, particle.endPoint.x + particle.trailBitmap.getWidth() / 2, particle.endPoint.y);
            canvas.drawBitmap(particle.burstBitmap, mScaleMatrix, mAlphaPaint);
        } else {
            int visibleHeight = particle.startPoint.y - currentPoint.y;
            // Until the trail has risen its own height, it is drawn scaled into the strip it has
            // covered: a 120 px trail that is 40 px up fills a rect 40 px tall.
            if (visibleHeight >= particle.trailBitmap.getHeight()) {
                canvas.drawBitmap(particle.trailBitmap, currentPoint.x, currentPoint.y, null);
            } else {
                Rect rect = new Rect(currentPoint.x, currentPoint.y, currentPoint.x + particle.trailBitmap.getWidth(), currentPoint.y + visibleHeight);
                canvas.drawBitmap(particle.trailBitmap, null, rect, null);
            }
        }
    }

    private void initMoveAnimator() {
        moveAnimator = new ValueAnimator();
        moveAnimator.setObjectValues(particle.startPoint, particle.endPoint);
        moveAnimator.setInterpolator(new DecelerateInterpolator());
        moveAnimator.setDuration(500);
        moveAnimator.setEvaluator(new TypeEvaluator() {
            @Override
            public Object evaluate(float fraction, Object startValue, Object endValue) {
                return interpolate(fraction, (Point) startValue, (Point) endValue);
            }

            public Point interpolate(float fraction, Point startValue,
                                     Point endValue) {
                // x stays fixed and y moves linearly with fraction: start 900, end 300 and
                // fraction 0.5 give 600, while the interpolator shapes the fraction.
                int y = (int) ((startValue.y - endValue.y) * fraction);
                Point point = new Point();
                point.x = startValue.x;
                point.y = startValue.y - y;
                return point;
            }
        });
        moveAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                Point currentPoint = (Point) animation.getAnimatedValue();
                particle.currentPoint = currentPoint;
            }
        });
        moveAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // The burst starts only after the rise ends.
                if (fadeAnimator != null) fadeAnimator.start();
            }
        });
    }

    private void initFadeAnimator() {
        fadeAnimator = new ValueAnimator();
        fadeAnimator.setFloatValues(0, threshold + fadeRange);
        fadeAnimator.setDuration(1300);
        fadeAnimator.setInterpolator(new DecelerateInterpolator());
        fadeAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float scale = (float) animation.getAnimatedValue();
                particle.scale = scale;
                if (scale <= threshold) {
                    particle.alpha = 0;
                } else {
                    // Example: scale 1.25 gives alpha (1.25 - 1) / 0.5 = 0.5, and at the final
                    // scale of 1.5 alpha is 1.
                    particle.alpha = (scale - threshold) / fadeRange;
                }
            }
        });
        fadeAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                notifyFinished();
            }
        });
    }

    public void notifyFinished() {
        if (listener != null) listener.onFinished(this);
    }

    public interface FireworkListener {
        void onFinished(Firework firework);
    }
}
