/*
 * Shows a card of up to three recommended groups or users, each row with an icon, a name, a reason
 * and a follow button, plus a title and a change link. initViews collects each direct
 * RelativeLayout child of the inflated layout as a row holder. setProperties then hides the first
 * three rows, binds one row per item, sets the two line views and the title, and records the first
 * item's subtype. Clicks on a row, its follow button or the change link go to the one
 * ItemClickListener given through setClickItemListener; with none set, clicks do nothing.
 */
package cn.j.guang.ui.view.group;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import cn.j.guang.R;
import cn.j.guang.library.util.ActivityUtils;
import cn.j.guang.library.util.ListUtils;
import cn.j.guang.library.util.ScreenUtils;
import cn.jalrevik.guang.utils.ImageLoader;
import cn.j.hers.business.util.EventReporter;
import cn.j.hers.business.model.stream.StreamFavoriteItem;

import com.facebook.drawee.view.SimpleDraweeView;

import java.util.ArrayList;
import java.util.List;

public class RecommendGroupView extends FrameLayout {
    private View rootLayout;
    private View line1;
    private View line2;
    private TextView titleText;
    private TextView changeText;

    /**
     * Subtype passed to onChangeClicked; setProperties resets it to 1 and then copies it from the
     * first item, so an empty list leaves it at 1.
     */
    private int subType = 1;

    private ItemClickListener clickListener;

    /**
     * Row holders in the order their RelativeLayout rows appear among the inflated layout's direct
     * children; setProperties binds item i to holder i.
     */
    private List<GroupItemHolder> groupItems = new ArrayList<GroupItemHolder>();

    /**
     * The index given to onAttentionClicked is the row position, from 0 to 2.
     */
    public interface ItemClickListener {
        public void onItemClicked(View clickView, StreamFavoriteItem item);

        public void onAttentionClicked(View clickView, int index, StreamFavoriteItem item);

        public void onChangeClicked(int subType);
    }

    /**
     * Views of one row, looked up once in initViews and reused on every bind.
     */
    public static class GroupItemHolder {
        RelativeLayout          root;
        SimpleDraweeView        userLevel;
        SimpleDraweeView        userIcon;
        SimpleDraweeView        groupIcon;
        TextView                nameText;
        TextView                descText;
        LinearLayout            attentionButton;
        ImageView               followIcon;
        TextView                followText;
    }

    public RecommendGroupView(Context context) {
        this(context, null);
    }

    public RecommendGroupView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RecommendGroupView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }

    // **************************************************************************//
    //
    // private methods
    //
    // **************************************************************************//

    private void initViews() {
        LinearLayout layout = (LinearLayout) LayoutInflater.from(getContext()).inflate(R.layout.recommend_group_item, null);
        rootLayout = layout;
        line1 = rootLayout.findViewById(R.id.recommend_group_line1);
        line2 = rootLayout.findViewById(R.id.recommend_group_line2);
        titleText = (TextView) rootLayout.findViewById(R.id.recommend_group_title);
        changeText = (TextView) rootLayout.findViewById(R.id.recommend_group_change_txtview);
        // changeClickHandler is a field initializer, which runs before the constructor body, so it
        // is already set when initViews runs here.
        changeText.setOnClickListener(changeClickHandler);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.setMargins(0, getResources().getDimensionPixelSize(R.dimen.common_inner_margin), 0, 0);
        addView(rootLayout, params);
        int size = layout.getChildCount();
        // Only direct RelativeLayout children become rows; RelativeLayouts nested deeper are not
        // searched.
        for (int i = 0; i < size; i++) {
            View view = layout.getChildAt(i);
            if (view instanceof RelativeLayout) {
                GroupItemHolder holder = new GroupItemHolder();
                holder.root = (RelativeLayout) view;
                holder.root.setVisibility(View.VISIBLE);
                holder.groupIcon = (SimpleDraweeView) holder.root.findViewById(R.id.recommend_group_icon);
                holder.userLevel = (SimpleDraweeView) holder.root.findViewById(R.id.recommend_user_level);
                holder.userIcon = (SimpleDraweeView) holder.root.findViewById(R.id.recommend_user_icon);
                holder.nameText = (TextView) holder.root.findViewById(R.id.recommend_group_name);
                holder.descText = (TextView) holder.root.findViewById(R.id.recommend_group_desc);
                holder.attentionButton = (LinearLayout) holder.root.findViewById(R.id.recommend_group_attention_button);
                holder.followIcon = (ImageView) holder.root.findViewById(R.id.recommend_group_follow_iamgeview);
                holder.followText = (TextView) holder.root.findViewById(R.id.recommend_group_follow_txt);
                groupItems.add(holder);
            }
        }
    }

    public void setProperties(@NonNull List<StreamFavoriteItem> items) {
        int size = 0;
        if (!ListUtils.isEmpty(items)) {
            // At most three items are shown; subList gives a view of the caller's list, and only
            // the local variable is replaced.
            if (items.size() > 3) {
                items = items.subList(0, 3);
            }
            size = items.size();
        }
        List<GroupItemHolder> holders = groupItems;
        // Rows past the third, if the layout has any, are neither hidden nor bound here.
        if (holders.size() > 3) {
            holders = groupItems.subList(0, 3);
        }
        // hide all views
        for (GroupItemHolder holder : holders) {
            // Hiding first means rows with no matching item stay gone, e.g. binding one item after
            // three leaves rows two and three hidden.
            holder.root.setVisibility(View.GONE);
        }
        // Bottom padding is cleared here and set to 5dp below only when at least one item is
        // shown.
        rootLayout.setPadding(0, 0, 0, 0);
        // set line1 and line2 visibility
        if (size <= 1) {
            line1.setVisibility(View.GONE);
            line2.setVisibility(View.GONE);
        } else if (size <= 2) {
            line1.setVisibility(View.VISIBLE);
            line2.setVisibility(View.GONE);
        } else if (size <= 3) {
            line1.setVisibility(View.VISIBLE);
            line2.setVisibility(View.VISIBLE);
        }
        // set items' properties
        for (int i = 0; i < size; i++) {
            GroupItemHolder holder = holders.get(i);
            StreamFavoriteItem item = items.get(i);
            // subTypeId 2 marks a user row with avatar and level images; every other value is
            // bound as a group with only the group icon visible.
            if (item.subTypeId != 2) {
                // group
                holder.userIcon.setVisibility(View.GONE);
                holder.userLevel.setVisibility(View.GONE);
                holder.groupIcon.setVisibility(View.VISIBLE);
                String url = item.img == null ? null : item.img.url;
                ImageLoader.loadImage(holder.groupIcon, url);
                // An event is reported for each bound row on every call, so binding the same list
                // again reports again.
                EventReporter.reportEventType(getContext(), "stream_recommend_list", "group");
            } else {
                // user
                holder.userIcon.setVisibility(View.VISIBLE);
                holder.userLevel.setVisibility(View.VISIBLE);
                holder.groupIcon.setVisibility(View.GONE);
                String url = item.img == null ? null : item.img.url;
                ImageLoader.loadImage(holder.userIcon, url);
                ImageLoader.loadImage(holder.userLevel, item.identityUrl);
                EventReporter.reportEventType(getContext(), "stream_recommend_list", "user");
            }
            // follow State
            setFollowState(holder.attentionButton, item.attentioned);
            // set rootView visible
            holder.root.setVisibility(View.VISIBLE);
            holder.nameText.setText(item.title);
            holder.descText.setText(item.reason);
            // Click listener
            holder.attentionButton.setOnClickListener(new AttentionClickHandler(i, item));
            holder.root.setOnClickListener(new ItemClickHandler(item));
        }
        // set Title text
        subType = 1;
        // The title defaults to the group string and switches to the user string only when the
        // first item is a user; later items do not change it.
        String titleStr = ActivityUtils.getString(getContext(), R.string.stream_recommend_group);
        if (size > 0) {
            StreamFavoriteItem first = items.get(0);
            if (first.subTypeId == 2) {
                titleStr = ActivityUtils.getString(getContext(), R.string.stream_recommend_user);
            }
            subType = first.subTypeId;

            rootLayout.setPadding(0, 0, 0, ScreenUtils.dpToPx(5));

        }
        if (titleText != null) {
            titleText.setText(titleStr);
        }

    }

    /**
     * Finds the icon and text inside the given button instead of using the holder's fields, then
     * styles it as followed or not followed; a null button is ignored.
     */
    private void setFollowState(ViewGroup attentionButton, boolean isFollowed) {
        if (attentionButton == null) {
            return;
        }
        attentionButton.setVisibility(View.VISIBLE);
        ImageView followIcon = (ImageView) attentionButton.findViewById(R.id.recommend_group_follow_iamgeview);
        TextView followText = (TextView) attentionButton.findViewById(R.id.recommend_group_follow_txt);
        if (isFollowed) {
            followIcon.setVisibility(View.GONE);
            followText.setText(R.string.stream_recommend_follow);
            followText.setTextColor(ActivityUtils.getColor(getContext(), R.color.text_item_bottom_bar));
            attentionButton.setBackgroundResource(R.drawable.ltj_tzxq_yiguanzhu_bg);
            // Both unclickable and disabled, so taps on a followed button are not delivered.
            attentionButton.setClickable(false);
            attentionButton.setEnabled(false);
        } else {
            followIcon.setVisibility(View.VISIBLE);
            followText.setText(R.string.myinfocenter_followlist);
            followText.setTextColor(ActivityUtils.getColor(getContext(), R.color.actionbar_segment_txt));
            // Re-enabling matters when a row that showed a followed item is reused for one that is
            // not followed.
            attentionButton.setClickable(true);
            attentionButton.setEnabled(true);
            attentionButton.setBackgroundResource(R.drawable.ltj_grzx_fenxiang_bg_red);
        }
    }

    // **************************************************************************//
    //
    // event handler
    //
    // **************************************************************************//

    private OnClickListener changeClickHandler = new OnClickListener() {

        @Override
        public void onClick(View v) {
            if (clickListener != null) {
                clickListener.onChangeClicked(subType);
            }
        }
    };

    /**
     * Holds the row index and item from the bind that created it and passes them on with the
     * clicked view.
     */
    private class AttentionClickHandler implements OnClickListener {
        private int position;
        private StreamFavoriteItem item;

        public AttentionClickHandler(int pos, StreamFavoriteItem item) {
            this.position = pos;
            this.item = item;
        }

        @Override
        public void onClick(View v) {
            if (clickListener != null) {
                clickListener.onAttentionClicked(v, position, item);
            }
        }
    }

    private class ItemClickHandler implements OnClickListener {
        private StreamFavoriteItem item;

        public ItemClickHandler(StreamFavoriteItem item) {
            this.item = item;
        }

        @Override
        public void onClick(View v) {
            if (clickListener != null) {
                clickListener.onItemClicked(v, item);
            }
        }
    }

    public void setClickItemListener(ItemClickListener listener) {
        clickListener = listener;
    }

}
