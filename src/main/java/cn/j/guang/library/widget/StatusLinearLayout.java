/*
 * Adds nothing to LinearLayout and both constructors only pass through, so the class serves purely
 * as a type that can be tested for, as with an instanceof check on a screen's root.
 */
package cn.j.guang.library.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * Root layout of the input screens; the send panel opens the soft keyboard itself when its root
 * is one of these.
 */
public class StatusLinearLayout extends LinearLayout {

    public StatusLinearLayout(Context context) {
        super(context);
    }

    public StatusLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
