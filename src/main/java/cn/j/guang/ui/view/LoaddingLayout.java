/*
 * Fills itself with the inflated loading layout; it has no other state or behaviour.
 */
package cn.j.guang.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import cn.j.guang.R;

public class LoaddingLayout extends LinearLayout {

	public LoaddingLayout(Context context) {
		super(context);
		initView();
	}

	public LoaddingLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView();
	}

	public LoaddingLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initView();
	}

	/**
	 * Runs from every constructor, so each instance holds exactly one inflated child that fills
	 * it.
	 */
	public void initView() {
		View view = LayoutInflater.from(getContext()).inflate(R.layout.loadinglayout, null);
		addView(view, LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
	}
}
