/*
 * Reserves blank horizontal space in text. The span's drawable is an inline Drawable whose draw
 * only fills transparent pixels, and both public constructors pass a null drawable up to
 * ImageSpan. Layout therefore sizes the span from the placeholder returned by getDrawable.
 */
package cn.j.guang.ui.view.image;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.drawable.Drawable;
import android.text.style.ImageSpan;

import cn.j.guang.library.util.ScreenUtils;

/**
 * ImageSpan that draws a transparent placeholder of the given width.
 */
public class BlankImageSpan extends ImageSpan {
    private Drawable placeholder = new Drawable() {
        @Override
        public void draw(Canvas canvas) {
            canvas.drawColor(Color.TRANSPARENT);
        }

        @Override
        public void setAlpha(int alpha) {

        }

        @Override
        public void setColorFilter(ColorFilter colorFilter) {

        }

        @Override
        public int getOpacity() {
            return 0;
        }
    };

    private Context context;

    public BlankImageSpan(Context context) {
        // The default width is 6 dp, converted to pixels.
        this(context, ScreenUtils.dpToPx(6f));
    }

    public BlankImageSpan(Context context, int width) {
        this(context, width, null);
    }

    private BlankImageSpan(Context context, int width, Drawable drawable) {
        super(drawable);
        this.context = context;
        // ImageSpan sizing reads these bounds, so the right edge sets the advance width and the
        // height stays at 1 pixel.
        placeholder.setBounds(0, 0, width, 1);
    }

    @Override
    public Drawable getDrawable() {
        return placeholder;
    }

}
