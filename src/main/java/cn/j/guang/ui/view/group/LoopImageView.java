/*
 * Variant of LoopBannerView that loops a fixed array of local drawables instead of remote entries.
 * The constructor builds one full-size FIT_XY ImageView per resource id. It then passes an endless
 * PagerAdapter to setPagerAdapter, which starts it at page 30 with no dots.
 */
package cn.j.guang.ui.view.group;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.viewpager.widget.PagerAdapter;

import cn.j.guang.R;

import java.util.ArrayList;
import java.util.List;

public class LoopImageView extends LoopBannerView {
	private List<ImageView> imageViews;

	/**
	 * Passed to setPagerAdapter as the interval, so the first automatic advance comes after
	 * 1,000,000 ms.
	 */
	private int loopOffset = 10 * 100000;
	private int[] imageResIds = { R.drawable.ltj_arloading_guid};// 图片ID

	public LoopImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initImages();
	}

	public void initImages() {
		imageViews = new ArrayList<ImageView>();
		int imageCount = imageResIds.length;// 循环图片数
		for (int i = 0; i < imageCount; i++) {
			ImageView imageView = new ImageView(getContext());
			imageView.setImageResource(imageResIds[i]);
			imageView.setScaleType(ImageView.ScaleType.FIT_XY);
			imageView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
			imageViews.add(imageView);
		}
		// pagerAdapter is already assigned here, because field initializers run before this
		// constructor body.
		setPagerAdapter(loopOffset, pagerAdapter);
	}

	PagerAdapter pagerAdapter = new PagerAdapter() {
		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		@Override
		public int getCount() {
			return Integer.MAX_VALUE;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			int index = position % imageViews.size();
			View imageView = imageViews.get(index);
			// The same ImageView instances serve every virtual position, and destroyItem leaves
			// them in place. A view is therefore detached from its current parent before being
			// added; with one image, every page shows it.
			if (imageView.getParent() != null) {
				ViewGroup parent = (ViewGroup) imageView.getParent();
				parent.removeView(imageView);
			}
			container.addView(imageView, 0);
			return imageViews.get(index);
		}

	};

}
