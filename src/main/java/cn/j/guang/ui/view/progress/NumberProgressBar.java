/*
 * Draws the reached bar, the integer percentage right after it, and the unreached bar behind the
 * text, all along the vertical centre. Progress is kept between 0 and max.
 */
package cn.j.guang.ui.view.progress;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * A thin progress bar with the percentage written at the end of the reached part.
 */
public class NumberProgressBar extends View {

    private static final int REACHED_COLOR = Color.rgb(255, 94, 122);
    private static final int UNREACHED_COLOR = Color.rgb(204, 204, 204);

    private int max = 100;
    private int progress;
    private final Paint barPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float barHeight;
    /**
     * Gap between each bar end and the text: 3 dp.
     */
    private final float textOffset;

    public NumberProgressBar(Context context) {
        this(context, null);
    }

    public NumberProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        float scaled = getResources().getDisplayMetrics().scaledDensity;
        barHeight = 2 * density;
        textOffset = 3 * density;
        textPaint.setColor(REACHED_COLOR);
        // The text size is in sp units, so it follows the user's font scale.
        textPaint.setTextSize(10 * scaled);
    }

    public int getMax() {
        return max;
    }

    public int getProgress() {
        return progress;
    }

    public void setProgress(int progress) {
        this.progress = Math.max(0, Math.min(progress, max));
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Tall enough for one line of text plus padding; the bar itself is thinner.
        int height = (int) (textPaint.descent() - textPaint.ascent()) + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Integer percentage; with max at 100, it equals progress.
        String text = progress * 100 / max + "%";
        float textWidth = textPaint.measureText(text);
        float left = getPaddingLeft();
        // Room left for the bars after the text and its two gaps. Example: width 200, no padding,
        // text 20 wide and a gap of 3 give 174, so at 50 of 100 the reached bar ends at 87 and the
        // text starts at 90.
        float width = getWidth() - getPaddingLeft() - getPaddingRight() - textWidth - 2 * textOffset;
        float centerY = getHeight() / 2f;
        float reachedEnd = left + width * progress / max;
        barPaint.setColor(REACHED_COLOR);
        if (progress > 0) {
            canvas.drawRect(left, centerY - barHeight / 2, reachedEnd, centerY + barHeight / 2, barPaint);
        }
        float textX = reachedEnd + textOffset;
        // Subtracting half of ascent plus descent centres the glyphs vertically on centerY.
        canvas.drawText(text, textX, centerY - (textPaint.descent() + textPaint.ascent()) / 2, textPaint);
        float unreachedStart = textX + textWidth + textOffset;
        // At full progress the unreached bar starts at or past the right edge and is skipped; in
        // the example, 174 + 3 + 20 + 3 = 200.
        if (unreachedStart < getWidth() - getPaddingRight()) {
            barPaint.setColor(UNREACHED_COLOR);
            canvas.drawRect(unreachedStart, centerY - barHeight / 2, getWidth() - getPaddingRight(), centerY + barHeight / 2, barPaint);
        }
    }
}
