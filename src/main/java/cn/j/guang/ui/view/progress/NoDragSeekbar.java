/*
 * SeekBar that ignores all touch input, so its progress changes only when code sets it, while it
 * still draws as a normal seek bar.
 */
package cn.j.guang.ui.view.progress;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.SeekBar;

public class NoDragSeekbar extends SeekBar {

    public NoDragSeekbar(Context context) {
        super(context);
    }

    public NoDragSeekbar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public NoDragSeekbar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Returning false leaves the event unconsumed, so it passes up to the parent instead.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // 不处理任何触摸事件，禁止用户拖动
        return false;
    }

}
