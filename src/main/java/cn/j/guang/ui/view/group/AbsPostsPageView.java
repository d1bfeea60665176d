package cn.j.guang.ui.view.group;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import androidx.annotation.Nullable;

/**
 * Abstract LinearLayout that implements GroupDetailView; it adds nothing beyond the three standard
 * view constructors.
 */
public abstract class AbsPostsPageView extends LinearLayout implements GroupDetailView {

    public AbsPostsPageView(Context context) {
        super(context);
    }

    public AbsPostsPageView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public AbsPostsPageView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

}
