/*
 * Shows up to six contributor portraits in a horizontal strip found inside the given container.
 * Every portrait is sized as a square whose side comes from getItemWidth, which is computed once
 * from the screen width and then cached. initItemView or prepareRecycledView sets the shared
 * holder field just before bindItem reads it.
 */
package cn.j.guang.ui.adapter.group;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import cn.talrolor.guang.ui.adapter.BaseListAdapter;
import cn.j.guang.R;
import cn.j.guang.library.util.ActivityUtils;
import cn.j.guang.ui.view.list.HorizontalListView;
import cn.jalrevik.guang.utils.ImageLoader;
import cn.j.hers.business.model.group.GroupContributor;

import com.facebook.drawee.view.SimpleDraweeView;

import java.util.List;

public class GroupRankAdapter extends BaseListAdapter<GroupContributor> {
    /**
     * Set after the first computation. The width is not recomputed afterwards, even if the screen
     * width changes.
     */
    private boolean widthCached;
    private int itemWidth;

    private LinearLayout container;

    private HeaderViewHolder holder;
    private HorizontalListView rankList;

    public GroupRankAdapter(Context context, List<GroupContributor> list, LinearLayout container) {
        super(context, list);
        this.container = container;
        // The strip is looked up here because its divider width is part of the item width formula.
        rankList = container.findViewById(R.id.circle_header_hlv_rank);
    }

    public int getItemWidth() {
        if (widthCached) {
            return itemWidth;
        }
        // Screen width less 62 dp and six dividers, split into seven equal slots with integer
        // division. Example: a 1080 px screen, 62 dp as 186 px and dividers of 0 give 894 / 7 =
        // 127 px.
        itemWidth = (getContext().getResources().getDisplayMetrics().widthPixels
                - ActivityUtils.dpToPx(getContext(), 62f)
                - rankList.getDividerWidth() * 6) / 7;
        widthCached = true;
        return itemWidth;
    }

    @Override
    public int getCount() {
        int count = super.getCount();
        // Caps the strip at six portraits however long the list is. Shorter lists show all their
        // items.
        if (count > 6) {
            count = 6;
        }
        return count;
    }

    @Override
    protected View createItemView(LayoutInflater inflater, int itemViewType) {
        return inflater.inflate(R.layout.group_header_rank_item, null);
    }

    @Override
    protected void initItemView(View view, int viewType) {
        holder = new HeaderViewHolder();
        holder.portrait = view.findViewById(R.id.group_header_rank_portrait);
        view.setTag(holder);
    }

    @Override
    protected void prepareRecycledView(View view) {
        holder = (HeaderViewHolder) view.getTag();
    }

    @Override
    protected void bindItem(GroupContributor target, int position, int viewType) {
        ViewGroup.LayoutParams lp = holder.portrait.getLayoutParams();
        lp.width = getItemWidth();
        // Height copies width, so every portrait is square.
        lp.height = lp.width;
        holder.portrait.setLayoutParams(lp);
        ImageLoader.loadImage(holder.portrait, target.headUrl);

    }

    private static class HeaderViewHolder {
        SimpleDraweeView portrait;
    }

}
