/*
 * Reports each size change of this layout to an optional listener, passing the new and old width
 * and height after the parent class has handled the change.
 */
package cn.j.guang.ui.view;

import android.content.Context;
import android.util.AttributeSet;

public class ResizeLayout extends SRelativeLayout {
    public interface OnResizeListener {
        void onResize(int w, int h, int oldw, int oldh);
    }

    private OnResizeListener resizeListener;

    public void setOnResizeListener(OnResizeListener resizeListener) {
        this.resizeListener = resizeListener;
    }

    public ResizeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // With no listener set, size changes go only to the parent class.
        if (this.resizeListener != null) {
            this.resizeListener.onResize(w, h, oldw, oldh);
        }
    }
}
