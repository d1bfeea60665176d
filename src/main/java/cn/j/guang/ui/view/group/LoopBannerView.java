/*
 * Endless, auto-advancing banner built on a ViewPager. setData copies the entries and installs a
 * fragment adapter whose count is Integer.MAX_VALUE and whose pages map to entry position % size.
 * It also builds one dot per entry and starts at a high page so the user can swipe either way;
 * setPagerAdapter does the same for an outside adapter, without dots. A Handler drives the
 * rotation: message 0 moves one page forward, the page listener queues the next 0 once scrolling
 * settles, and a drag sends message 1, which cancels the pending advance. The view's context must
 * be a BaseActivity, whose support FragmentManager backs the pages.
 */
package cn.j.guang.ui.view.group;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import cn.j.guang.R;
import cn.j.guang.library.util.Logger;
import cn.j.guang.library.util.ScreenUtils;
import cn.j.guang.ui.activity.BaseActivity;
import cn.jalrevik.guang.utils.StringFormatUtils;
import cn.j.hers.business.model.group.CommListEntity;
import cn.talrolor.guang.ui.adapter.CircleListItemFragment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

public class LoopBannerView extends LinearLayout {
	private ViewPager viewPager;
	View bannerView;
	private LinearLayout dotsContainer;
	private List<CommListEntity> items;// 数据结构
	private LoopBannerPagerAdapter pagerAdapter; // 适配器
	private int currentPosition;
	private FragmentManager fragmentManager;
	private int intervalMillis = 5 * 1000;
	String source;

	private Handler handler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			// Queued advances are dropped before the message is handled, so a drag's message 1,
			// which has no case below, only cancels the scheduled move.
			if (handler.hasMessages(0))
				handler.removeMessages(0);
			switch (msg.what) {
			case 0:
				try {
					if (viewPager != null)
						viewPager.setCurrentItem(++currentPosition);
				} catch (NullPointerException e) {
					Logger.logVerbose("LoopBannerView", "NullPointerException");
				}
				break;

			}
			return true;
		}
	});

	public LoopBannerView(Context context) {
		super(context);
		this.context = context;
		initView();
	}

	public LoopBannerView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		initView();
	}

	public void initView() {
		bannerView = LayoutInflater.from(context).inflate(
				R.layout.banner_layout, null);
		LoopBannerView.this.addView(bannerView);
		dotsContainer = (LinearLayout) bannerView.findViewById(R.id.pointview);
		viewPager = (ViewPager) bannerView.findViewById(R.id.banner_viewpager);
		items = new ArrayList<CommListEntity>();// 数据结构
		fragmentManager = ((BaseActivity) context).getSupportFragmentManager();

		viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrollStateChanged(int state) {
				switch (state) {
				case ViewPager.SCROLL_STATE_DRAGGING:
					handler.sendEmptyMessage(1);
					break;
				case ViewPager.SCROLL_STATE_IDLE:
					// Each time the pager settles, including after an automatic move, the next
					// advance is scheduled, which keeps the loop going.
					handler.sendEmptyMessageDelayed(0, intervalMillis);
					break;
				}

			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

			}

			@Override
			public void onPageSelected(int position) {
				currentPosition = position;
				if (dotsContainer.getVisibility() == View.VISIBLE) {
					// Pages are virtual, so the highlighted dot is the position modulo the entry
					// count.
					highlightDot(currentPosition % (items.size()));
				}
			}
		});
	}

	public void setData(List<CommListEntity> feedMidAd, int interval,
			String source) {
		if (handler != null) {
			handler.removeMessages(0);
		}
		// An empty list hides the whole banner, and the removeMessages above has already stopped
		// the rotation.
		if (StringFormatUtils.isListEmpty(feedMidAd)) {
			this.setVisibility(View.GONE);
			return;
		}
		try {
			this.source = source;
			LoopBannerView.this.setVisibility(View.VISIBLE);
			// An interval of 0 keeps the previous value, which starts at 5000 ms.
			if (interval != 0) {
				intervalMillis = interval;
			}
			int dotMargin = ScreenUtils.dpToPx(2.5f);
			items.clear();
			items.addAll(feedMidAd);
			pagerAdapter = new LoopBannerPagerAdapter(fragmentManager);
			viewPager.setAdapter(pagerAdapter);
			dotsContainer.setVisibility(View.VISIBLE);
			dotsContainer.removeAllViews();
			dotViews.clear();
			// 添加圆点
			for (int i = 0; i < items.size(); i++) {
				ImageView dotView = new ImageView(context);
				// All dots share one LayoutParams instance: 4 dp square, with 2.5 dp margins on
				// every side.
				layoutParams.setMargins(dotMargin, dotMargin, dotMargin,
						dotMargin);
				dotView.setLayoutParams(layoutParams);
				dotViews.add(dotView);
				dotsContainer.addView(dotView);
			}

			// Starting at ten times the size puts the pager far from page 0 while still on entry
			// 0. With 3 entries it opens at page 30, and 30 % 3 = 0.
			currentPosition = items.size() * 10;
			viewPager.setCurrentItem(currentPosition);
			highlightDot(currentPosition % (items.size()));

			handler.sendEmptyMessageDelayed(0, intervalMillis);
		} catch (Exception e) {
			e.printStackTrace();
			LoopBannerView.this.setVisibility(View.GONE);
		}

	}

	public void setPagerAdapter(int interval, PagerAdapter adapter) {
		if (handler != null) {
			handler.removeMessages(0);
		}

		LoopBannerView.this.setVisibility(View.VISIBLE);
		dotsContainer.setVisibility(View.GONE);
		if (interval != 0) {
			intervalMillis = interval;
		}
		viewPager.setAdapter(adapter);
		// External adapters always start at page 30 and get no dots, so the adapter must handle
		// that position.
		currentPosition = 10 * 3;
		viewPager.setCurrentItem(currentPosition);

		handler.sendEmptyMessageDelayed(0, intervalMillis);
	}

	public class LoopBannerPagerAdapter extends FragmentPagerAdapter {
		public LoopBannerPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public int getCount() {
			// The huge count makes the pager effectively endless, while zero entries give an empty
			// pager.
			if (items.size() == 0)
				return 0;
			// 否则返回一个很大的数字，实现循环滑动
			return Integer.MAX_VALUE;
		}

		@Override
		public Fragment getItem(int position) {
			if (items.size() == 0)
				return null;
			// Each virtual position maps back into the list. A new CircleListItemFragment is built
			// with the real index and the stored source.
			int newPosition = position % items.size();
			CommListEntity tzlbEntity = items.get(newPosition);
			CircleListItemFragment fragment = CircleListItemFragment
					.newInstance(tzlbEntity, newPosition, source);
			return fragment;
		}

	}

	List<ImageView> dotViews = new ArrayList<ImageView>();;
	LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
			ScreenUtils.dpToPx(4.0F), ScreenUtils.dpToPx(4.0F));
	private Context context;

	public void highlightDot(int index) {
		for (int i = 0; i < dotViews.size(); i++) {
			// Every dot is reset to the unselected drawable before the one at index % size is set,
			// so exactly one dot ends up highlighted.
			dotViews.get(i).setImageResource(R.drawable.ltj_tzlb_hsd);
		}
		dotViews.get(index % items.size()).setImageResource(
				R.drawable.ltj_tzlb_hd);
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		try {
			Field e = Fragment.class.getDeclaredField("mChildFragmentManager");
			e.setAccessible(true);
			e.set(this, null);
		} catch (Exception ignored) {
		}
	}

}
