/*
 * A ViewPager whose swiping can be switched off: while the flag from setScrollable is false it
 * neither intercepts nor handles touches, so they reach the children and pages change only from
 * code. A ClassCastException during measuring triggers one retry after a cache clear.
 */
package cn.j.guang.ui.view.pager;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

import cn.j.hers.business.util.KeyboardUtils;

public class MyViewPager extends ViewPager {

	/**
	 * Starts false, so swiping stays off until setScrollable(true) is called.
	 */
	private boolean canTouch;

	public void setScrollable(boolean on) {
		canTouch = on;
	}
	public MyViewPager(Context context) {
		super(context);
	}

	public MyViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override 
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (canTouch) {
			return super.onInterceptTouchEvent(ev);
		}
		return false;
	}

	@Override 
	public boolean onTouchEvent(MotionEvent ev) {
		if (canTouch) {
			return super.onTouchEvent(ev);
		}
		return false;
	}
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		try {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		} catch (ClassCastException e) {
			// retry once after clearing the cache
			KeyboardUtils.clearArrayMapCache();
			try {
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			}catch  (Exception e2) {}
		}catch (Throwable e) {}
	}

}
