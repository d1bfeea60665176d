/*
 * Lays out user tags in rows of up to five, one TagOptionsRelativeLayout per list row. setTags
 * runs buildRows, which gives each tag a style from a cycling palette and splits the list into
 * rows, then passes the rows to setItems. bindItem hands a row's tags to its layout. On a tap, it
 * flips that tag's selection, tells the listener and rebinds the list. The shared holder field
 * must be set by initItemView or prepareRecycledView before bindItem reads it.
 */
package cn.j.guang.ui.adapter.setting;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;

import cn.j.guang.R;
import cn.talrolor.guang.ui.adapter.BaseListAdapter;
import cn.j.guang.ui.view.TagOptionsRelativeLayout;
import cn.j.hers.business.model.my.setting.UserTag;

import java.util.ArrayList;
import java.util.List;

public class TagRowAdapter extends BaseListAdapter<List<UserTag>> {

    private RowViewHolder holder;
    
    private OnTagToggleListener listener;

    public void setOnTagToggleListener(OnTagToggleListener listener) {
        this.listener = listener;
    }

    public TagRowAdapter(Context context, List<List<UserTag>> data) {
        super(context, data);
    }

    @Override
    protected View createItemView(LayoutInflater inflater, int position) {
        
    	// The row view is built in code rather than inflated from a layout resource.
    	TagOptionsRelativeLayout layout = new TagOptionsRelativeLayout(getContext());
    	AbsListView.LayoutParams lp = new AbsListView.LayoutParams(
    			AbsListView.LayoutParams.MATCH_PARENT,
    			AbsListView.LayoutParams.MATCH_PARENT);
    	layout.setLayoutParams(lp);
    	
        return layout;
    }

    @Override
    protected void initItemView(View parent, int position) {
        holder = new RowViewHolder();
        holder.layout = (TagOptionsRelativeLayout) parent;
        parent.setTag(holder);
    }
    
    public void setTags(List<UserTag> tags) {
    	List<List<UserTag>> rows = buildRows(tags);
    	this.setItems(rows);
    }

    public List<List<UserTag>> buildRows(List<UserTag> tags) {

    	Resources res = getContext().getResources();

    	// Five palettes of 5, 5, 6, 5 and 6 entries. Each entry is a separate TagViewAttr instance
    	// carrying that color's text color and two background drawables.
    	UserTag.TagViewAttr[] violetAttrs = fillAttrs(new UserTag.TagViewAttr[5], res.getColor(R.color.tag_btn_violet), R.drawable.ltj_lengqd_zibian, R.drawable.ltj_lengqd_zidi);
    	UserTag.TagViewAttr[] orangeAttrs = fillAttrs(new UserTag.TagViewAttr[5], res.getColor(R.color.tag_btn_orange), R.drawable.ltj_lengqd_huangbian, R.drawable.ltj_lengqd_huangdi);
    	UserTag.TagViewAttr[] greenAttrs = fillAttrs(new UserTag.TagViewAttr[6], res.getColor(R.color.tag_btn_green), R.drawable.ltj_lengqd_lvbian, R.drawable.ltj_lengqd_lvdi);
    	UserTag.TagViewAttr[] blueAttrs = fillAttrs(new UserTag.TagViewAttr[5], res.getColor(R.color.tag_btn_blue), R.drawable.ltj_lengqd_lanbian, R.drawable.ltj_lengqd_landi);
    	UserTag.TagViewAttr[] pinkAttrs = fillAttrs(new UserTag.TagViewAttr[6], res.getColor(R.color.tag_btn_pink), R.drawable.ltj_lengqd_hongbian, R.drawable.ltj_lengqd_hongdi);
    	
    	//Flatten tag view attrs
    	UserTag.TagViewAttr[] allTagAttrs = new UserTag.TagViewAttr[28];
    	// The copies fill slots 0 to 26 (5+5+6+5+6 = 27 entries) of the 28-slot array, which
    	// leaves slot 27 null.
    	System.arraycopy(violetAttrs, 0, allTagAttrs, 0, violetAttrs.length);
    	System.arraycopy(orangeAttrs, 0, allTagAttrs, 5, orangeAttrs.length);
    	System.arraycopy(greenAttrs, 0, allTagAttrs, 10, greenAttrs.length);
    	System.arraycopy(blueAttrs, 0, allTagAttrs, 16, blueAttrs.length);
    	System.arraycopy(pinkAttrs, 0, allTagAttrs, 21, pinkAttrs.length);
    	
    	//Apply tag view attrs
    	int size = tags.size();
    	int index = 0;
    	
    	for (int p = 0; p < size; p++) {
    		
    		UserTag tag = tags.get(p);
    		
    		// Resetting when index reaches 27 keeps the null last slot from being applied. Tags 0
    		// to 26 take slots 0 to 26, tag 27 starts over at slot 0, and so the palette repeats
    		// every 27 tags.
    		if (allTagAttrs.length == index + 1)
    			index = 0;
    		
    		tag.setTagViewAttr(allTagAttrs[index]);
    		index++;
    	}

    	List<List<UserTag>> rows = new ArrayList<>();

    	// Splits the list into full rows of five plus one shorter row for any remainder. For
    	// example, 12 tags give rest 2 and loop 2, so the rows cover indexes 0-4, 5-9 and 10-11.
    	// The rows are subList views backed by tags, not copies.
    	int rest = tags.size() % 5;
    	int loop = (int) Math.floor(tags.size() / 5);
    	for (int i = 0; i < loop; i++) {
    		List<UserTag> row = tags.subList(i * 5, (i + 1) * 5);
    		rows.add(row);
    	}

    	if (rest > 0) {
    		rows.add(tags.subList(loop * 5, tags.size()));
    	}

    	return rows;
    }

    private UserTag.TagViewAttr[] fillAttrs(UserTag.TagViewAttr[] attrs, int textColor, int bkDrawable1, int bkDrawable2) {

    	for (int i = 0; i < attrs.length; i++) {
    		attrs[i] = new UserTag.TagViewAttr(textColor, bkDrawable1, bkDrawable2);
    	}

    	return attrs;
    }
    
    @Override
    protected void prepareRecycledView(View convertview) {
        holder = (RowViewHolder) convertview.getTag();
    }

    @Override
    protected void bindItem(final List<UserTag> tags, int position, int type) {
        TagOptionsRelativeLayout layout = holder.layout;
        layout.setUserTags(tags);
        layout.refresh();
        layout.setOnItemClickListener(new TagOptionsRelativeLayout.OnItemClickListener() {
			
			@Override
			public void onItemClick(int index) {
				// index is a position within this row's list. Toggling changes the shared UserTag,
				// and notifyDataSetChanged makes every row rebind so the new state shows.
				final UserTag tag = tags.get(index);
				if (tag == null) return;
				tag.toggle();
				if (listener != null) 
					listener.onTagToggled(tag);
				notifyDataSetChanged();
			}
		});         
    }

    public static class RowViewHolder {
        public TagOptionsRelativeLayout layout;
    }
    
    public interface OnTagToggleListener {
        void onTagToggled(UserTag data);
    }

}
