package cn.j.guang.library.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows lyric lines "[mm:ss.xx]text": the line sung at the current time in the middle,
 * highlighted, with the lines before and after it above and below.
 */
public class LyricView extends View {

    private final List<Long> times = new ArrayList<>();
    private final List<String> texts = new ArrayList<>();
    private int current = -1;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint currentPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public LyricView(Context context) {
        this(context, null);
    }

    public LyricView(Context context, AttributeSet attrs) {
        super(context, attrs);
        float textSize = 15 * getResources().getDisplayMetrics().scaledDensity;
        paint.setTextSize(textSize);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setColor(0xAAFFFFFF);
        currentPaint.set(paint);
        currentPaint.setColor(Color.YELLOW);
    }

    /** Lines that do not start with a "[mm:ss.xx]" time are left out. */
    public void setLyricList(List<String> lines) {
        times.clear();
        texts.clear();
        current = -1;
        if (lines != null) {
            for (String line : lines) {
                int end = line == null ? -1 : line.indexOf(']');
                if (end < 9 || !line.startsWith("[")) {
                    continue;
                }
                try {
                    String[] mmss = line.substring(1, end).split(":");
                    long ms = Long.parseLong(mmss[0].trim()) * 60000 + Math.round(Double.parseDouble(mmss[1].trim()) * 1000);
                    times.add(ms);
                    texts.add(line.substring(end + 1));
                } catch (Exception ignored) {
                    // not a timed line
                }
            }
        }
        invalidate();
    }

    public void setCurrentTimeMillis(long timeMillis) {
        int index = -1;
        for (int i = 0; i < times.size() && times.get(i) <= timeMillis; i++) {
            index = i;
        }
        if (index != current) {
            current = index;
            invalidate();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (texts.isEmpty()) {
            return;
        }
        float lineHeight = paint.getTextSize() * 1.8f;
        float centerY = getHeight() / 2f;
        float x = getWidth() / 2f;
        int middle = Math.max(current, 0);
        for (int i = 0; i < texts.size(); i++) {
            float y = centerY + (i - middle) * lineHeight;
            if (y < -lineHeight || y > getHeight() + lineHeight) {
                continue;
            }
            canvas.drawText(texts.get(i), x, y, i == current ? currentPaint : paint);
        }
    }
}
