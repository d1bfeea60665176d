/*
 * Draws a fixed-colour circular progress ring: a light grey full circle with a pink arc that
 * starts at the top and grows clockwise. setProgress clamps its input to 0 to 100 and requests a
 * redraw. onDraw turns that value into a sweep of progress * 360 / 100 degrees, so 25 gives a 90
 * degree arc.
 */
package cn.j.guang.ui.view.progress;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import cn.j.guang.R;

/**
 * 圆形进度条
 */
public class ImageProgressView extends View {
    Paint paint;
    RectF oval;
    float radius = 0;
    /**
     * Stroke width in pixels, not dp.
     */
    float strokeWidth = 15;
    float progress = 0;

    public ImageProgressView(Context context) {
        super(context);
        init(context, null);
    }

    public ImageProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public ImageProgressView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    void init(Context context, AttributeSet attrs) {
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ImageProgressView);
        a.getDrawable(0);
        a.recycle();
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.STROKE);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Integer division happens before the float conversion, so a width of 101 gives a centre
        // of 50.
        float centerWidth = getMeasuredWidth() / 2;
        float centerHeight = getMeasuredHeight() / 2;

        // The radius is inset by half the stroke so the ring's outer edge meets the view's left
        // and right sides.
        radius = centerWidth - strokeWidth / 2;

        paint.setAntiAlias(true);
        paint.setStrokeWidth(strokeWidth);
        paint.setColor(Color.parseColor("#eae8e6"));
        canvas.drawCircle(centerWidth, centerHeight, radius, paint);

        paint.setColor(Color.parseColor("#ff34b3"));
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(strokeWidth);

        // The arc bounds are computed on the first draw and reused afterwards, even if the view's
        // size changes.
        if (oval == null) {
            oval = new RectF(centerWidth - radius, centerHeight - radius, centerWidth + radius, centerHeight + radius);
        }
        canvas.drawArc(oval, 270, progress * 360 / 100, false, paint);
        super.onDraw(canvas);
    }

    /**
     * 设置进度，取值范围 0~100
     */
    public void setProgress(float pro) {
        this.progress = pro;
        if (progress >= 100) {
            progress = 100;
        }
        if (progress <= 0) {
            progress = 0;
        }
        // postInvalidate makes this callable from a background thread.
        postInvalidate();

    }
}
