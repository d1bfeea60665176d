/*
 * Square progress indicator that draws an outer ring, then a filled pie wedge that grows clockwise
 * from twelve o'clock in proportion to progress / max, then a centred percentage label. Ring width
 * and both colours come from styled attributes; text colour and size come only from setters. The
 * getters and setters for progress and max are synchronized.
 */
package cn.j.guang.ui.view.post;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.Nullable;

import cn.j.guang.R;

/**
 * 圆形进度View
 */
public class CircleProgressView extends View {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int ringWidth;
    private int ringColor;
    private int progressColor;
    private int max = 100;
    private int progress = 0;
    private int textColor;
    private int textSize;
    private final Context context;
    private int measuredWidth;
    private int measuredHeight;
    private Resources resources;
    private String progressText;

    public CircleProgressView(Context context) {
        this(context, null);
    }

    public CircleProgressView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CircleProgressView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        this.context = context;
        resources = context.getResources();
        TypedArray typedArray =  context.obtainStyledAttributes(attrs, R.styleable.CircleProgressView);
        // These read by index from the CircleProgressView styleable array. The ring width defaults
        // to 2dp and both colours to white.
        ringWidth =  typedArray.getDimensionPixelSize(2, dpToPx(context,2));
        ringColor = typedArray.getColor(1, Color.WHITE);  // -1
        progressColor =  typedArray.getColor(0, Color.WHITE); // -1
        typedArray.recycle();

        paint.setAntiAlias(true);

    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        measuredWidth = MeasureSpec.getSize(widthMeasureSpec);
        measuredHeight =  MeasureSpec.getSize(heightMeasureSpec);
        // The spec mode is ignored, and the view becomes a square of the smaller side, so 300 by
        // 200 gives 200 by 200.
        int w = measuredWidth > measuredHeight ? measuredHeight : measuredWidth;
        setMeasuredDimension(w, w);
    }

    public synchronized void setMax(int max) {
        // A negative max becomes 0, and progress is lowered to fit; no redraw is requested here.
        if (max < 0) { max = 0; }

        if (this.progress > max) {
            this.progress = max;
        }

        this.max = max;
    }

    public synchronized int getMax() {
        return max;
    }

    public synchronized void setProgress(int progress) {
        // Values outside 0..max are ignored rather than clamped.
        if (progress >= 0 && progress <= max) {
            this.progress = progress;
            invalidate();
        }
    }

    public synchronized int getProgress() {
        return progress;
    }

    public void setRingColor(int ringColor) {
        // These setters take color resource ids, not color values, and the new colours show at the
        // next draw.
        this.ringColor = resources.getColor(ringColor);
    }

    public void setProgressColor(int color) {
        this.progressColor = resources.getColor(color);
    }

    public void setTextColor(int textColor) {
        this.textColor = resources.getColor(textColor);
    }

    public void setTextSize(int textSize) {
        this.textSize = textSize;
    }

    public void setRingWidthDip(int ringWidthDip) {
        this.ringWidth = dpToPx(context, ringWidthDip);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int x = getWidth() / 2;
        int y = getHeight() / 2;
        // Half the stroke width is subtracted so the ring stays inside the view. A 100px view with
        // a 4px ring gets radius 48, so the stroke spans 46 to 50 px from the centre.
        int radius = (Math.min(getWidth(), getHeight()) / 2) - (ringWidth / 2);

        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(ringColor);
        paint.setStrokeWidth(ringWidth);
        canvas.drawCircle(x, y, radius, paint);//外部的圆

        RectF oval = new RectF(x - radius, y - radius, x + radius, y + radius);  //用于定义的圆弧的形状和大小的界限
        paint.setColor(progressColor);
        paint.setStyle(Paint.Style.FILL);
        // The sweep uses integer maths, so progress 25 of 100 gives 90 degrees. A max of 0 draws
        // no wedge.
        canvas.drawArc(oval, -90, max > 0 ? 360 * progress / max : 0, true, paint);

        //进度文字
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(textColor);
        paint.setStrokeWidth(0);
        paint.setTextSize(textSize);
        paint.setTypeface(Typeface.DEFAULT_BOLD);
        // This equals progress / max × 100, truncated: 37 of 120 gives 30.8, shown as "30%".
        progressText = (int) (progress / (max * 10.0) * 1000.0) + "%";
        float textWidth = paint.measureText(progressText);
        // Subtracting half of descent + ascent centres the glyphs vertically on y.
        canvas.drawText(progressText, x - textWidth / 2, y - (paint.descent() + paint.ascent()) / 2, paint);
    }

    public static int dpToPx(Context context, float dp) {
        // Adding 0.5 rounds to the nearest pixel: 2dp at density 2.75 is 5.5, which becomes 6.
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }
}
