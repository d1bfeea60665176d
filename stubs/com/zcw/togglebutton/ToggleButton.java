// Stand-in for the zcw ToggleButton library: an on/off switch view; a click flips it and tells the listener, unless the app sets its own click listener.
package com.zcw.togglebutton;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

public class ToggleButton extends View {
    public interface OnToggleChanged {
        void onToggle(boolean on);
    }

    private static final int ON_COLOR = Color.parseColor("#4EBB7F");
    private static final int OFF_COLOR = Color.parseColor("#DADBDA");

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();
    private boolean on;
    private OnToggleChanged listener;

    public ToggleButton(Context context) {
        this(context, null);
    }

    public ToggleButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Unlike the library's view, no XML attributes such as its colours or border width are
        // read here; only the two fixed colours above are used.
        setOnClickListener(v -> toggle());
    }

    public void setOnToggleChanged(OnToggleChanged listener) {
        this.listener = listener;
    }

    /** Whether it is on. */
    public boolean a() {
        return on;
    }

    /** Turns it on and tells the listener. */
    public void b() {
        set(true, true);
    }

    /** Turns it off and tells the listener. */
    public void c() {
        set(false, true);
    }

    /** Shows it on, without telling the listener. */
    public void d() {
        set(true, false);
    }

    /** Shows it off, without telling the listener. */
    public void e() {
        set(false, false);
    }

    /** Flips it and tells the listener. */
    public void toggle() {
        set(!on, true);
    }

    private void set(boolean value, boolean notify) {
        // The state changes at once and the view is simply redrawn, whereas the library animates
        // the knob sliding across.
        on = value;
        invalidate();
        if (notify && listener != null) {
            listener.onToggle(on);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        float d = getResources().getDisplayMetrics().density;
        setMeasuredDimension(resolveSize((int) (50 * d), widthMeasureSpec), resolveSize((int) (30 * d), heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float w = getWidth();
        float h = getHeight();
        float r = h / 2f;
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(on ? ON_COLOR : OFF_COLOR);
        rect.set(0, 0, w, h);
        canvas.drawRoundRect(rect, r, r, paint);
        paint.setColor(Color.WHITE);
        float knob = r - 2;
        canvas.drawCircle(on ? w - r : r, r, knob, paint);
    }
}
