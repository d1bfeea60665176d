/*
 * Draws a circular progress indicator whose progress comes from the Drawable level. onLevelChange
 * forwards the level to setProgress, which accepts 0 to 10000 and invalidates. draw then paints a
 * stroked ring with a filled pie sweeping clockwise from 12 o'clock. The centre position comes
 * from the screen width and the two ratio strings passed in. Nothing is drawn while the level is
 * 0.
 */
package cn.j.guang.ui.view.post;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;

import androidx.annotation.IntRange;
import androidx.annotation.Nullable;

import cn.j.guang.JcnApplication;
import cn.j.guang.library.util.ScreenUtils;

public class PicSizeHint extends Drawable {


    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private String text;
    private int strokeWidth;
    private int backgroundColor;
    private int textColor;
    private int progressColor;
    private int textSize;
    /**
     * Matches the Drawable level range, so a level of 10000 gives a full circle.
     */
    private int maxProgress = 10000;
    private int progress = 0;
    private int level;

    /**
     * Field initialisers run before the constructor body, so context is ready when the constructor
     * calls dipToPx.
     */
    private final Context context = JcnApplication.getApp();
    /**
     * Parsed on every draw: ratio with Float.valueOf and heightRatio with Integer.valueOf, so
     * heightRatio must be an integer string.
     */
    private final String ratio;
    private final String heightRatio;
    private Resources resources = context.getResources();

    public PicSizeHint(String ratio,String heightRatio) {
        super();

        paint.setAntiAlias(true);


        strokeWidth = dipToPx(context, 3f);
        backgroundColor = 0xFFFFFFFF;
        progressColor = 0xFFFFFFFF;
        textColor = 0xFF000000;
        textSize = 15;

        this.ratio = ratio;
        this.heightRatio = heightRatio;
    }

    /**
     * Values outside 0 to maxProgress are ignored, and the previous progress is kept.
     */
    public synchronized void setProgress(int progress) {
        if (progress < 0 || progress > maxProgress) {
            return;
        }
        this.progress = progress;
        invalidateSelf();
    }

    @Override
    public void draw(Canvas canvas) {
        if (level == 0) return;

        // f is a height derived from the screen width. With a width of 1080 and ratio "1.5", f is
        // 720.
        float f = ScreenUtils.getScreenWidth()/Float.valueOf(ratio);


        // This horizontally centres within the screen width minus 15 dp of margin on each side.
        int cx = (int) ((ScreenUtils.getScreenWidth() - ScreenUtils.dpToPx(15.0F)  * 2 )/ 2.0F);
        // Continuing the example, with heightRatio "1", cy is 720 * 1 / 2 = 360.
        int cy = (int) (f * Integer.valueOf(heightRatio)) / 2;
        // Subtracting half the stroke keeps the stroke's outer edge at 30 dp.
        int smallRadius = dipToPx(context, 30f) - strokeWidth / 2;


        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(backgroundColor);
        paint.setStrokeWidth(strokeWidth);
        canvas.drawCircle(cx, cy, smallRadius, paint);

        RectF oval = new RectF(cx -smallRadius +strokeWidth, cy-smallRadius + strokeWidth,
                cx+ smallRadius- strokeWidth, cy + smallRadius -strokeWidth);

        paint.setColor(progressColor);
        paint.setStyle(Paint.Style.FILL);
        // The sweep is computed with integer arithmetic: progress 2500 gives 2500 * 360 / 10000 =
        // 90 degrees, a quarter pie.
        canvas.drawArc(oval, -90, progress * 360 / maxProgress, true, paint);

        paint.setStyle(Paint.Style.FILL);
        paint.setColor(textColor);
        paint.setStrokeWidth(0);
        paint.setTextSize(textSize);
        paint.setTypeface(Typeface.DEFAULT_BOLD);

        // This reduces to progress / 100, so progress 2500 becomes "25%".
        int percent = (int) (((double) progress / (maxProgress * 10.0)) * 1000);
        text = percent + "%";


        float width = paint.measureText(text);

    }

    @Override
    public void setAlpha(@IntRange(from = 0, to = 255) int alpha) {
        paint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(@Nullable ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        return PixelFormat.OPAQUE;
    }

    /**
     * Rounds to the nearest pixel. For example, 3 dp at density 2.0 gives 6.5, which truncates to
     * 6.
     */
    public static int dipToPx(Context context, float dipValue) {
        float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dipValue * scale + 0.5f);
    }

    @Override
    protected boolean onLevelChange(int level) {
        // setProgress runs before level is stored, and level 0 suppresses drawing entirely.
        setProgress(level);
        this.level = level;
        return super.onLevelChange(level);
    }
}
