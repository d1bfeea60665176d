/*
 * Fills itself with an inflated layout and keeps references to its title, description and image
 * views. setUI switches them to the under-review state: it sets a fixed message and image and
 * hides the description.
 */
package cn.j.guang.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.j.guang.R;

public class LoadAllLayout extends LinearLayout
{
	TextView descView;
	TextView titleView;
	ImageView imageView;

	public LoadAllLayout(Context context)
	{
		super(context);
		initView();
	}

	public LoadAllLayout(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		initView();
	}

	public LoadAllLayout(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		initView();
	}

	public void initView()
	{
		// The layout is inflated without a parent, then added with both dimensions set to fill
		// this view.
		View view = LayoutInflater.from(getContext()).inflate(R.layout.loadalllayout, null);
		addView(view, LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
		titleView = (TextView) view.findViewById(R.id.text);
		descView = (TextView) view.findViewById(R.id.desc);
		imageView = (ImageView) view.findViewById(R.id.img);
	}

	public void setUI(boolean isOwner)
	{
		titleView.setText("作品正在审核中，请稍等片刻");
		imageView.setImageResource(R.drawable.ltj_bs_shenhezuopin);
		descView.setVisibility(View.GONE);
	}
}
