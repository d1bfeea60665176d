/*
 * Measures as a RelativeLayout, but if that throws ClassCastException it calls
 * KeyboardUtils.clearArrayMapCache and measures once more; anything thrown by either pass is
 * caught and dropped, so no exception leaves onMeasure.
 */
package cn.j.guang.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import cn.j.hers.business.util.KeyboardUtils;

public class SRelativeLayout extends RelativeLayout {

	public SRelativeLayout(Context context) {
		super(context);
	}

	public SRelativeLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public SRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		try {
			try {
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			} catch (ClassCastException e) {
				KeyboardUtils.clearArrayMapCache();
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			}
		} catch (Throwable e) {
		}
	}
}
