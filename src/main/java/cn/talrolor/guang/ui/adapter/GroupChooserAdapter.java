/*
 * Lists groups in sections for the user to pick one: each section yields a header row followed by
 * one row per group, flattened into a single position range. getCount, getItem and getItemViewType
 * walk the sections in order, subtracting each section's row count from the position until it
 * falls inside one. setSelectedGroup marks the chosen GroupEntity as selected, clears the flag on
 * the others it passes and records the chosen group's flat row in selectedPosition. It may also
 * add the group to the first section or create that section. getView reads the isSelected flags
 * back to show the selection marker, and header rows are disabled so only group rows take clicks.
 */
package cn.talrolor.guang.ui.adapter;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import cn.j.guang.R;
import cn.j.guang.library.util.ActivityUtils;
import cn.zendador.ui.helper.ViewFinder;
import cn.jalrevik.guang.utils.ImageLoader;
import cn.j.hers.business.model.group.GroupEntity;
import cn.j.hers.business.model.group.wrapper.GroupChooserItemEntity;

import com.facebook.drawee.view.SimpleDraweeView;

import java.util.ArrayList;

public class GroupChooserAdapter extends BaseAdapter {

    private ArrayList<GroupChooserItemEntity> groups;

    private LayoutInflater inflater;

    private Context context;

    private GroupEntity selectedGroup;

    private int selectedPosition;

    private ListView listView;

    /**
     * Created on the constructing thread, so the delayed scroll runs on that thread's looper.
     */
    private Handler handler = new Handler();

    public GroupChooserAdapter(Context context,
                               ArrayList<GroupChooserItemEntity> groups, ListView lv) {
        this.groups = groups;
        inflater = LayoutInflater.from(context);
        this.context = context;
        this.listView = lv;
    }

    /**
     * With jump true a group matches by id as well as by identity, and the list scrolls to it;
     * with jump false only the same object matches. A null group resets selectedPosition to 0 and
     * leaves the existing isSelected flags untouched.
     */
    public void setSelectedGroup(GroupEntity selectedGroup, boolean jump) {
        this.selectedGroup = selectedGroup;

        if (selectedGroup == null) {

            selectedPosition = 0;
            return;

        }

        if (groups.size() > 0) {
            int size = groups.size();
            boolean found = false;

            int position = 0;

            for (int i = 0; i < size; i++) {
                GroupChooserItemEntity groupChooserItemEntity = groups.get(i);

                int itemCount = groupChooserItemEntity.getItems().size();

                // Counts the section's header row before its items, matching the layout that
                // getItemViewType assumes. Example: with sections of 2 and 3 groups, choosing the
                // second group of the second section gives positions 1, 2 and 3 through the first
                // section, 4 for the second header and 5 after its first group, so the match sets
                // selectedPosition to 5.
                position++;

                for (int j = 0; j < itemCount; j++) {

                    GroupEntity entity = groupChooserItemEntity.getItems().get(j);

                    // Only the first match is taken; every other group, including later
                    // duplicates, gets isSelected cleared.
                    if (!found && ((entity.id == selectedGroup.id && jump) || entity == selectedGroup)) {
                        found = true;
                        entity.isSelected = true;
                        selectedPosition = position;
                    } else {
                        entity.isSelected = false;
                        position++;
                    }

                }

            }

            if (!found) {
                //必须是个新组，放在常用组
                selectedGroup.isSelected = true;
                // The group is added at index 0 of the first section; selectedPosition is not
                // assigned on this path and keeps its earlier value.
                groups.get(0).addItem(selectedGroup, 0);
            } else {

                if (jump) {
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // Scrolls only when the row is past index 5; setSelection counts list
                            // header views, so their number is added.
                            if (selectedPosition > 5) {
                                listView.setSelection(selectedPosition + listView.getHeaderViewsCount());

                            }
                        }
                    }, 100);
                }
            }
        } else {
            selectedGroup.isSelected = true;
            // With no sections at all, a new first section titled by the string resource is
            // created holding just this group.
            GroupChooserItemEntity entity = new GroupChooserItemEntity(context.getString(R.string.post_select_group_cat_often));
            entity.addItem(selectedGroup);
            groups.add(entity);
            selectedPosition = 0;
        }

    }

    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
    }

    private final static int TYPE_SAMLL_HEADER = 0;
    private final static int TYPE_GROUP = 1;

    @Override
    public int getCount() {

        // Sums the row count of each section; null sections give 0.
        int size = 0;

        if (groups != null) {
            for (GroupChooserItemEntity entity : groups) {
                int count = entity.getItemCount();
                size = size + count;
            }
        }
        return size;

    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public Object getItem(int position) {

        if (groups == null) {
            return null;
        }


        if (position < 0 || position > getCount()) {
            return null;
        }

        int temp = position;

        // Example: with sections of 3 and 4 rows, position 5 gives 5 − 3 = 2, which is not below
        // 0, so temp becomes 2; then 2 − 4 < 0, so row 2 of the second section is returned. Header
        // rows come back as the section title, which getView casts to String.
        for (GroupChooserItemEntity entity : groups) {

            int count = entity.getItemCount();

            if ((temp - count) < 0) {

                return entity.getItem(temp);

            } else {
                temp = temp - count;
            }
        }

        return null;
    }

    @Override
    public boolean areAllItemsEnabled() {
        // Returning false makes the list check isEnabled for each row.
        return false;
    }

    @Override
    public boolean isEnabled(int position) {
        return getItemViewType(position) != TYPE_SAMLL_HEADER;
    }

    @Override
    public int getItemViewType(int position) {


        if (groups == null) {
            return TYPE_GROUP;
        }


        if (position < 0 || position > getCount()) {
            return TYPE_GROUP;
        }

        int temp = position;

        for (GroupChooserItemEntity entity : groups) {

            int count = entity.getItemCount();

            // the first row of each section is its header
            if (temp == 0) {
                return TYPE_SAMLL_HEADER;
            }

            // Example with sections of 3 and 4 rows: position 3 becomes 0 at the second section
            // and is a header; position 5 becomes 2, then −2, and ends as a group row.
            temp = temp - count;
        }

        return TYPE_GROUP;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {


        final int type = getItemViewType(position);
        // Two row types with separate layouts; the list only hands back a convertView of the same
        // type, so inflating only when it is null is enough.
        switch (type) {

            case TYPE_GROUP: {

                if (convertView == null) {
                    convertView = inflater.inflate(R.layout.chose_quanzi_item, null);

                }

                TextView title = (TextView) ViewFinder.findCachedView(convertView, R.id.circle_title);
                TextView subTitle = (TextView) ViewFinder.findCachedView(convertView, R.id.circle_sub_title);
                SimpleDraweeView iconDraweeView = (SimpleDraweeView) ViewFinder.findCachedView(convertView, R.id.circle_image);
                SimpleDraweeView groupImg = (SimpleDraweeView) ViewFinder.findCachedView(convertView, R.id.owner_btn_left);
                GroupEntity item = (GroupEntity) getItem(position);
                title.setText(item.title);
                subTitle.setText(item.description);
                ImageLoader.loadImage(iconDraweeView, item.picUrl);
                if (item.groupIcon != null && !TextUtils.isEmpty(item.groupIcon.url)) {
                    groupImg.setVisibility(View.VISIBLE);
                    ImageLoader.loadImage(groupImg, item.groupIcon.url);
                } else {
                    groupImg.setVisibility(View.GONE);
                }
                // Visibility is set both ways because a recycled row keeps the marker state of the
                // group it showed before.
                if (item.isSelected) {
                    ViewFinder.findCachedView(convertView, R.id.circle_item_selected).setVisibility(View.VISIBLE);
                } else {

                    ViewFinder.findCachedView(convertView, R.id.circle_item_selected).setVisibility(View.GONE);
                }

                break;
            }
            case TYPE_SAMLL_HEADER: {

                if (convertView == null) {
                    convertView = inflater.inflate(R.layout.chose_quanzi_item_head, null);
                }
                TextView textView = (TextView) ViewFinder.findCachedView(convertView, R.id.header);
                textView.setText((String) (getItem(position)));
                LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) textView.getLayoutParams();
                Context context = textView.getContext();
                // The first header gets no top margin and later ones get 10 raw pixels, while the
                // left margin is 12 dp converted to pixels.
                if (position == 0) {
                    layoutParams.setMargins(ActivityUtils.dipToPx(context, 12.0F), 0, 0, 0);
                } else {
                    layoutParams.setMargins(ActivityUtils.dipToPx(context, 12.0F), 10, 0, 0);
                }
                break;
            }


        }
        return convertView;
    }

}
