/*
 * Draws an image inside text, centred against the surrounding font. getSize and draw both get the
 * drawable through resolveDrawable, which reuses a weakly held copy until it is collected. getSize
 * widens the line's font metrics so the whole drawable fits. draw then shifts the canvas so the
 * drawable sits a little below the line top.
 */
package cn.j.guang.ui.view.image;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.style.ImageSpan;

import cn.j.guang.library.util.ScreenUtils;

import java.lang.ref.WeakReference;

/**
 * @description: 重写ImageSpan，缓存Drawable并调整其垂直位置
 */


public class CachedDrawableSpan extends ImageSpan {

    public CachedDrawableSpan(Drawable b) {
        super(b);
    }

    private WeakReference<Drawable> cachedDrawable;

    /**
     * Returns the cached drawable while the weak reference still holds it; on first use or after
     * collection it calls getDrawable again and caches that result.
     */
    private Drawable resolveDrawable() {
        Drawable d = null;
        if (cachedDrawable != null) {
            d = cachedDrawable.get();
        }

        if (d == null) {
            d = getDrawable();
            cachedDrawable = new WeakReference<>(d);
        }

        return d;
    }

    // 将四个参数赋值改为改变baseLine 使图片等比大小
    @Override
    public int getSize(Paint paint, CharSequence text,
                       int start, int end,
                       Paint.FontMetricsInt fm) {
        Drawable d = resolveDrawable();
        Rect rect = d.getBounds();
        if (fm != null) {
            Paint.FontMetricsInt fontMetricsInt = paint.getFontMetricsInt();
            int fontHeight = fontMetricsInt.bottom - fontMetricsInt.top;
            int drHeight = rect.bottom - rect.top;

            // Example: a 60-px drawable with a 40-px font gives bottom 10 and top -50, a 60-px
            // span whose centre lies 20 px above the baseline.
            int bottom = drHeight / 2 - fontHeight / 2;
            int top = -(drHeight / 2 + fontHeight / 2);
            fm.ascent = top;
            fm.descent = bottom;
            fm.top = top;
            fm.bottom = bottom;
        }
        // The advance width is the bounds' right edge, so the bounds are expected to start at x 0.
        return rect.right;
    }

    @Override
    public void draw(Canvas canvas, CharSequence text,
                     int start, int end, float x,
                     int top, int y, int bottom, Paint paint) {
        Drawable b = resolveDrawable();
        canvas.save();

        //compute y
        int transY = (bottom - top - b.getBounds().bottom) / 4+top + ScreenUtils.dpToPx(1);

        canvas.translate(x, transY);

        b.draw(canvas);
        canvas.restore();
    }

}
