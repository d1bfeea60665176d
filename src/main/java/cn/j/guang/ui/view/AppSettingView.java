/*
 * Settings-row view. It inflates a fixed layout holding a title, a subtitle, a remote left icon, a
 * right icon, and top and bottom divider lines. Each setter fills one piece and makes it visible.
 * bindData fills every piece from a MenuPluginCommonEntity and wires the click handler.
 */
package cn.j.guang.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.j.guang.R;
import cn.jalrevik.guang.utils.ImageLoader;
import cn.j.hers.business.model.my.MenuPluginCommonEntity;

import com.facebook.drawee.view.SimpleDraweeView;

public class AppSettingView extends RelativeLayout {

	TextView titleView;
	TextView subtitleView;
	SimpleDraweeView leftIconView;
	ImageView rightIconView;
	LinearLayout aboveLayout,bottomLine,topLine;

	public AppSettingView(Context context) {
		super(context);
		initView();
	}

	public AppSettingView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView();
	}

	public AppSettingView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initView();
	}


	public void initView()
	{
		// The layout is inflated with no parent, so its root's layout_ attributes are dropped.
		// RelativeLayout's default params apply when it is added at the end of this method.
		View view = LayoutInflater.from(getContext()).inflate(R.layout.settingview, null);
		titleView = (TextView) view
				.findViewById(R.id.adapter_setting_item_title);
		aboveLayout = (LinearLayout) view
				.findViewById(R.id.layout_adapter_setting_item_above);
		subtitleView= (TextView)view.findViewById(R.id.adapter_setting_item_subtitle);
		leftIconView = (SimpleDraweeView) view.findViewById(R.id.adapter_setting_item_imgleft);
		rightIconView= (ImageView) view.findViewById(R.id.adapter_setting_item_imgright);
		topLine =(LinearLayout) view.findViewById(R.id.topline);
		bottomLine= (LinearLayout) view.findViewById(R.id.bottomline);
		addView(view);
		
	}
	
	/**
	 * Each setter both sets the content and forces its view VISIBLE, so calling it is what shows
	 * that piece.
	 */
	public void setTitle(String title) {
		titleView.setText(title);
		titleView.setVisibility(View.VISIBLE);
	}

	public void setSubTitle(String subtitle) {
		subtitleView.setText(subtitle);
		subtitleView.setVisibility(View.VISIBLE);
	}

	public void setIcon(String url) {
		ImageLoader.loadImage(leftIconView,url);
		leftIconView.setVisibility(View.VISIBLE);
	}

	public void showRightIcon() {
		rightIconView.setVisibility(View.VISIBLE);
	}

	/**
	 * Takes a View visibility constant such as VISIBLE or GONE.
	 */
	public void setToplineVisibly(int visibly) {
		topLine.setVisibility(visibly);
	}
	public void setBottomlineVisibly(int visibly) {
		bottomLine.setVisibility(visibly);
	}

	public void bindData(MenuPluginCommonEntity commonEntity,OnClickListener onClick){
		// A null entity hides the whole row instead of leaving earlier content showing.
		if(commonEntity == null){
			setVisibility(GONE);
			return;
		}
		setVisibility(VISIBLE);
		setTitle(commonEntity.title);
		setSubTitle(commonEntity.tips);
		setIcon(commonEntity.iconUrl);
		// bindData changes only the bottom line; the top line keeps whatever visibility it already
		// had.
		showRightIcon();
		setBottomlineVisibly(VISIBLE);
		// The listener is set on aboveLayout, not on this view, so taps are handled by that inner
		// layout.
		aboveLayout.setOnClickListener(onClick);
	}
}
