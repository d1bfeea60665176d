/*
 * Binds one page of up to four feature categories to four fixed slots, each made of a text view, a
 * clickable layout and a divider line. initViews gathers the slots into three lists in the same
 * order. bindData fills one slot per category, highlights the selected one in red, and reports a
 * click to the host as a global index computed from the page number. It then hides the slots it
 * did not use and shows or hides all the dividers depending on the page.
 */
package cn.talrolor.guang.ui.adapter.itemview;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.j.guang.R;
import cn.j.guang.library.util.ActivityUtils;
import cn.j.guang.ui.activity.favorite.FeaturesActivity;
import cn.j.hers.business.model.my.FeaturesEntity;

import java.util.ArrayList;
import java.util.List;

public class FeatureCategoryItemView extends BaseItemView<List<FeaturesEntity.PluginClassifys>> {

	@Override
	public View createView(LayoutInflater inflater, int viewType) {
		return inflater.inflate(R.layout.item_feature_categorites, null);
	}

	/**
	 * Filled once by initViews in slot order 1 to 4, so index i in each list refers to the same
	 * slot.
	 */
	ArrayList<TextView> categoryTexts = new ArrayList<TextView>();
	ArrayList<RelativeLayout> categoryLayouts = new ArrayList<RelativeLayout>();
	ArrayList<View> dividerLines = new ArrayList<View>();
	@Override
	public void initViews(View view, int viewType) {
		TextView categoryTextView1 = (TextView) view.findViewById(R.id.item_category_txt_1);
		TextView categoryTextView2 = (TextView) view.findViewById(R.id.item_category_txt_2);
		TextView categoryTextView3 = (TextView) view.findViewById(R.id.item_category_txt_3);
		TextView categoryTextView4 = (TextView) view.findViewById(R.id.item_category_txt_4);
		categoryTexts.add(categoryTextView1);
		categoryTexts.add(categoryTextView2);
		categoryTexts.add(categoryTextView3);
		categoryTexts.add(categoryTextView4);
		
		
		RelativeLayout layout1 = (RelativeLayout) view.findViewById(R.id.item_category_layout_1);
		RelativeLayout layout2 = (RelativeLayout) view.findViewById(R.id.item_category_layout_2);
		RelativeLayout layout3 = (RelativeLayout) view.findViewById(R.id.item_category_layout_3);
		RelativeLayout layout4 = (RelativeLayout) view.findViewById(R.id.item_category_layout_4);
		
		categoryLayouts.add(layout1);
		categoryLayouts.add(layout2);
		categoryLayouts.add(layout3);
		categoryLayouts.add(layout4);
		
		
		dividerLines.add(view.findViewById(R.id.item_category_line_1));
		dividerLines.add(view.findViewById(R.id.item_category_line_2));
		dividerLines.add(view.findViewById(R.id.item_category_line_3));
		dividerLines.add(view.findViewById(R.id.item_category_line_4));
	}
	
	
	
	

	@Override
	public void bindData(final Context context, List<FeaturesEntity.PluginClassifys> classifys,
						 final int page, int viewType) {
		int lastShowPostion = 0;
		for(int position = 0; position < classifys.size(); position++) {
			final FeaturesEntity.PluginClassifys dataModle =  classifys.get(position);
			String text = dataModle.getClassify_name();
			TextView textView = categoryTexts.get(position);
			textView.setVisibility(View.VISIBLE);

			textView.setTextColor(ActivityUtils.getColor(context,
                    dataModle.isUiSelected() ? R.color.common_font_red : R.color.content));

			textView.setText(TextUtils.isEmpty(text) ? "" : text);
			// The index is captured in a final copy so the click listener reports the slot this
			// listener was created for.
			final int postion = position;
			categoryLayouts.get(position).setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					// The global index is page * 4 + slot, so slot 1 on page 2 reports 9; nothing
					// is reported when there is no host.
					if (getHost() != null) {
						((FeaturesActivity.ClassifySelectListener) getHost()).onClassifySelected(page * 4 + postion);
					}
				}
			});
			lastShowPostion = position;
		}
		
		// Slots after the last filled one are hidden and lose their listener; with three
		// categories, slot 3 is cleared.
		for(int position = lastShowPostion + 1; position < categoryTexts.size(); position++) {
			categoryTexts.get(position).setVisibility(View.GONE);
			categoryLayouts.get(position).setOnClickListener(null);
		}

		// the last page hides its divider lines
		boolean isShowLine = true;
		// The dividers are hidden once page + 1 reaches getPosition(); for example with
		// getPosition() at 3, page 2 has no dividers.
		if (page + 1 >= getPosition()) {
			isShowLine = false;
		}

		for (int position = 0; position < dividerLines.size(); position++) {
			int height = isShowLine ? View.VISIBLE : View.GONE;
			dividerLines.get(position).setVisibility(height);
		}
	}
}
