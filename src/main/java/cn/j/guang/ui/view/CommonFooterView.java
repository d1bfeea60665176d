/*
 * Footer for paged lists that shows at most one of four pieces at a time: a refresh-date area, a
 * tap-to-load-more text, a no-more-data text and an empty-message layout. setFooterState picks the
 * piece by number. A tap on the load-more text calls the FooterEventListener's onLoadMore.
 */
package cn.j.guang.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.j.guang.R;

/**
* 列表底部加载状态视图
*
*/
public class CommonFooterView extends LinearLayout 
{

	private LinearLayout refreshDateLayout;
	private TextView noMoreView;
	private TextView clickToAddMoreView;
	private LinearLayout normalNoMessageLayout;
	
	private FooterEventListener footerEventListener;
	
	public CommonFooterView(Context context) 
	{
		super(context);
		initView(context);
	}

	public CommonFooterView(Context context, AttributeSet attrs)
	{
		// This constructor passes attrs on to super(context, attrs).
		super(context, attrs);
		initView(context);
	}

	private void initView(Context context) 
	{
		LayoutInflater layoutInflater = LayoutInflater.from(context);
		// Inflating with this as the parent attaches the layout directly, so v is this view itself
		// and the lookups search the inflated children.
		View v = layoutInflater.inflate(R.layout.common_footer, this);
		refreshDateLayout = (LinearLayout) v.findViewById(R.id.layout_refresh_date);
		noMoreView = (TextView) v.findViewById(R.id.layout_refresh_no_more);
		noMoreView.setText("已无更多数据");
		normalNoMessageLayout = (LinearLayout) v.findViewById(R.id.layout_footer_normal_nomessage);
		clickToAddMoreView= (TextView) v.findViewById(R.id.layout_refresh_click_to_add_more);
		clickToAddMoreView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// With no listener set, taps are ignored.
				if(footerEventListener != null)
					footerEventListener.onLoadMore();
			}
		});
	}

	/**
	 * States 0 to 3 each show exactly one piece and hide the other three, and 4 hides all of them.
	 * Any other value leaves visibility unchanged.
	 */
	public void setFooterState(int footerStatus) 
	{

		switch (footerStatus) 
		{
		case 0: // 显示刷新时间
			refreshDateLayout.setVisibility(View.VISIBLE);
			clickToAddMoreView.setVisibility(View.GONE);
			noMoreView.setVisibility(View.GONE);
			normalNoMessageLayout.setVisibility(View.GONE);
			break;
		case 1: // 显示点击加载更多
			refreshDateLayout.setVisibility(View.GONE);
			clickToAddMoreView.setVisibility(View.VISIBLE);
			noMoreView.setVisibility(View.GONE);
			normalNoMessageLayout.setVisibility(View.GONE);
			break;
		case 2: // 显示已无更多数据
			refreshDateLayout.setVisibility(View.GONE);
			clickToAddMoreView.setVisibility(View.GONE);
			normalNoMessageLayout.setVisibility(View.GONE);
			noMoreView.setVisibility(View.VISIBLE);
			break;
		case 3: // 显示无消息布局
			refreshDateLayout.setVisibility(View.GONE);
			clickToAddMoreView.setVisibility(View.GONE);
			noMoreView.setVisibility(View.GONE);
			normalNoMessageLayout.setVisibility(View.VISIBLE);
			break;
		case 4: // 全部隐藏
			refreshDateLayout.setVisibility(View.GONE);
			clickToAddMoreView.setVisibility(View.GONE);
			noMoreView.setVisibility(View.GONE);
			normalNoMessageLayout.setVisibility(View.GONE);
		default:
			break;

		}
	}
	
	public void setOnFooterEventListener(FooterEventListener footerEventListener)
	{
		this.footerEventListener = footerEventListener;
	}
	
	public interface  FooterEventListener
	{
		public  void onLoadMore();
	}
	
}
