/*
 * Adds one setter to TextView that swaps the left compound drawable and leaves the other three as
 * they were.
 */
package cn.j.guang.ui.view.text;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A TextView whose left icon can be set from code.
 */
public class TextViewPlus extends TextView {

    public TextViewPlus(Context context) {
        super(context);
    }

    public TextViewPlus(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * getCompoundDrawables returns the left, top, right and bottom drawables in that order, so
     * indices 1 to 3 carry the current top, right and bottom over; each drawable is sized to its
     * intrinsic bounds, and passing null removes the left icon.
     */
    public void setDrawableLeft(Drawable drawable) {
        Drawable[] drawables = getCompoundDrawables();
        setCompoundDrawablesWithIntrinsicBounds(drawable, drawables[1], drawables[2], drawables[3]);
    }
}
