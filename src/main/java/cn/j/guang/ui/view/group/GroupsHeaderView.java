/*
 * Header shown above a groups list: a search bar, followed-group and followed-user counters, a
 * grid of recently visited groups, a recommended-groups block and a found-group entry. Views are
 * looked up once in onFinishInflate, after which bindData fills the visited grid, the
 * recommendations and the counters from a GroupsV5Entity. Taps are forwarded to a single
 * GroupsHeaderListener that is read at click time, so it may be set before or after binding; they
 * do nothing while it is null, except search, which starts SearchActivity directly. While
 * attached, the view is registered on the default EventBus so search-bar events can replace the
 * hint and the info passed to search.
 */
package cn.j.guang.ui.view.group;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.j.guang.R;
import cn.j.guang.library.util.ActivityUtils;
import cn.j.guang.library.util.ListUtils;
import cn.j.guang.ui.activity.common.SearchActivity;
import cn.j.hers.business.event.SearchBarEvent2;
import cn.j.hers.business.util.EventReporter;
import cn.j.hers.business.model.group.GroupEntity;
import cn.j.hers.business.model.group.wrapper.GroupsV5Entity;
import cn.j.hers.business.model.search.SearchBarInfo;
import cn.j.hers.business.model.stream.StreamFavoriteItem;
import cn.jalrevik.guang.utils.ImageLoader;

import com.facebook.drawee.view.SimpleDraweeView;

import java.util.List;

import org.greenrobot.eventbus.ThreadMode;
import org.greenrobot.eventbus.Subscribe;

public class GroupsHeaderView extends LinearLayout implements View.OnClickListener {

    private View searchView;
    private ViewGroup visitedContainer;
    private View visitedAreaView;
    private View followedView;
    private TextView followedCountView;
    private View followedUserView;
    private TextView followedUserCountView;
    private RecommendGroupView recommendedGroupView;
    private View recommendTitleIcon;
    private TextView recommendTitleView;
    private View foundGroupView;
    private TextView searchHintView;
    private GroupsHeaderListener groupsHeaderListener;
    private SearchBarInfo searchBarInfo;

    public GroupsHeaderView(Context context) {
        super(context);
    }

    public GroupsHeaderView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * The unchecked cast is resolved at the assignment site, so a field of the wrong type for an
     * id fails there with a ClassCastException.
     */
    public <T extends View> T findView(int id) {
        return (T) findViewById(id);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // This runs once the XML children exist. Every id looked up below must be present in the
        // inflated layout, or the listener and text calls that follow throw a
        // NullPointerException.
        View header = findViewById(R.id.common_header_search);
        header.setBackgroundColor(getResources().getColor(R.color.white_normal));

        searchView = findView(R.id.common_search);
        visitedContainer = findView(R.id.groups_header_visited);
        visitedAreaView = findView(R.id.groups_header_visited_area);
        followedView = findView(R.id.groups_header_followed);
        followedUserView = findView(R.id.groups_header_followed_user);
        followedCountView = findView(R.id.groups_header_followed_num);
        followedUserCountView = findView(R.id.groups_header_followed_user_num);
        recommendedGroupView = findView(R.id.groups_header_recommended);
        recommendTitleIcon = findView(R.id.recommend_group_title_ic);
        recommendTitleView = findView(R.id.recommend_group_title);
        foundGroupView = findView(R.id.groups_header_found_group);

        searchView.setOnClickListener(this);
        followedView.setOnClickListener(this);
        followedUserView.setOnClickListener(this);
        foundGroupView.setOnClickListener(this);
        followedCountView.setText("0");
        followedUserCountView.setText("0");

        recommendTitleIcon.setVisibility(VISIBLE);
        recommendTitleView.setTextColor(getResources().getColor(R.color.text_topic));

        // The hint is a child of the search view, so it is found through searchView. onEvent may
        // later replace this default text.
        searchHintView = searchView.findViewById(R.id.search_hint_txt);
        searchHintView.setText(getResources().getString(R.string.search_hint));
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.groups_header_found_group: {
                if (groupsHeaderListener != null)
                    groupsHeaderListener.onFoundGroupClicked();
                break;
            }

            case R.id.common_search: {
                onClickSearchView(v);
                break;
            }
            case R.id.groups_header_followed: {
                if (groupsHeaderListener != null)
                    groupsHeaderListener.onFollowedClicked();
                break;
            }
            case R.id.groups_header_followed_user: {
                if (groupsHeaderListener != null)
                    groupsHeaderListener.onFollowedUserClicked();
                break;
            }

        }

    }

    public void onClickSearchView(View v) {
        Intent intent = new Intent();
        // searchBarInfo is whatever the last SearchBarEvent2 carried, or null if none has arrived.
        // It is passed even when it failed isValid.
        intent.putExtra("exo_search_hint", searchBarInfo);
        intent.putExtra("request_from", "groups");
        ActivityUtils.startActivity(getContext(), intent, SearchActivity.class);
        EventReporter.reportEventType(getContext(), "search_click", "tab-groups");
    }

    /**
     * Expects a non-null entity. Concatenating each count with an empty string turns it into its
     * text, so a count of 12 shows as 12.
     */
    public void bindData(GroupsV5Entity v5Entity) {
        setVisitedGroups(v5Entity.visitedGroups);
        setRecommendedGroups(v5Entity.recommenditemList);

        followedCountView.setText(v5Entity.attentionGroupCount + "");
        followedUserCountView.setText(v5Entity.attentionPeopleCount + "");
    }

    public void setRecommendedGroups(List<StreamFavoriteItem> list) {
        recommendedGroupView.setProperties(list);
        // A new item listener is installed on each call. Each callback checks groupsHeaderListener
        // at click time and forwards the item or position unchanged.
        recommendedGroupView.setClickItemListener(new RecommendGroupView.ItemClickListener() {
            @Override
            public void onAttentionClicked(View view, int position, StreamFavoriteItem item) {
                if (groupsHeaderListener != null)
                    groupsHeaderListener.onAttentionClicked(item);
            }

            @Override
            public void onItemClicked(View view, StreamFavoriteItem item) {
                if (groupsHeaderListener != null)
                    groupsHeaderListener.onItemClicked(item);
            }

            @Override
            public void onChangeClicked(int position) {
                if (groupsHeaderListener != null)
                    groupsHeaderListener.onChangeClicked(position);
            }
        });
    }

    /**
     * Shared by every visited-group title. The group is read back from the tag that
     * createVisitedItem sets, and a view without a tag is ignored.
     */
    private OnClickListener visitedClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            GroupEntity entity = (GroupEntity) v.getTag();
            if (entity == null)
                return;
            if (groupsHeaderListener != null)
                groupsHeaderListener.onVisitedClicked(entity);
        }
    };

    private void setVisitedGroups(List<GroupEntity> list) {
        // An empty list returns before touching the area, so its visibility and any rows built
        // earlier stay as they were.
        if (ListUtils.isEmpty(list))
            return;
        visitedAreaView.setVisibility(VISIBLE);
        visitedContainer.removeAllViews();
        boolean isMoreItem = false;
        // More than eight groups keeps the first seven and marks a more cell. Seven is odd, so the
        // last row pairs the seventh group with that cell: with ten groups, rows hold groups 1-2,
        // 3-4 and 5-6, then 7 plus more. Exactly eight groups gives four full rows and no more
        // cell.
        if (list.size() > 8) {
            isMoreItem = true;
            list = list.subList(0, 7);
        }
        // Integer division counts the full pairs. Each pair becomes one row with the same click
        // listener on both sides.
        int rowCount = list.size() / 2;
        for (int i = 0; i < rowCount; i++) {
            int index = i * 2;
            GroupEntity first = list.get(index);
            GroupEntity end = list.get(index + 1);
            View itemView = createVisitedItem(first, end, isMoreItem, visitedClickListener, visitedClickListener);
            visitedContainer.addView(itemView);
        }

        // An odd leftover group gets its own row. Its right side becomes the more cell, calling
        // onMoreClicked, when isMoreItem is set, and is hidden otherwise, so that listener only
        // fires in the first case.
        if (list.size() % 2 == 1) {
            View itemView = createVisitedItem(list.get(list.size() - 1), null, isMoreItem, visitedClickListener, new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (groupsHeaderListener != null)
                        groupsHeaderListener.onMoreClicked();
                }
            });
            visitedContainer.addView(itemView);
        }
    }

    private View createVisitedItem(GroupEntity left, GroupEntity right, boolean isMoreItem, OnClickListener leftListener, OnClickListener rightListener) {
        // Inflated with a null parent, so the row root's XML layout params are not applied when
        // the row is added to visitedContainer.
        View itemView = LayoutInflater.from(getContext()).inflate(R.layout.item_headview_layout, null);
        SimpleDraweeView leftImage = itemView.findViewById(R.id.owner_btn_left);
        if (left.groupIcon != null && !TextUtils.isEmpty(left.groupIcon.url)) {
            leftImage.setVisibility(VISIBLE);
            ImageLoader.loadImage(leftImage, left.groupIcon.url);
        } else {
            leftImage.setVisibility(GONE);
        }
        TextView leftText = itemView.findViewById(R.id.headview_btn_left);
        leftText.setText(left.title + "");
        leftText.setTag(left);
        leftText.setOnClickListener(leftListener);
        TextView rightText = itemView.findViewById(R.id.headview_btn_right);
        SimpleDraweeView rightImage = itemView.findViewById(R.id.owner_btn_right);
        if (right != null) {
            if (right.groupIcon != null && !TextUtils.isEmpty(right.groupIcon.url)) {
                rightImage.setVisibility(VISIBLE);
                ImageLoader.loadImage(rightImage, right.groupIcon.url);
            } else {
                rightImage.setVisibility(GONE);
            }

            rightText.setText(right.title + "");
            rightText.setTag(right);
            rightText.setOnClickListener(rightListener);
        } else {
            // A null right side means this is the odd leftover row. The right image is always
            // hidden, and the right text becomes the fixed more label wired to rightListener, or
            // is hidden when there is no more cell.
            rightImage.setVisibility(GONE);
            if (isMoreItem) {
                rightText.setText("更多");
                rightText.setOnClickListener(rightListener);
            } else {
                rightText.setVisibility(GONE);
            }
        }
        return itemView;
    }

    public void setGroupsHeaderListener(GroupsHeaderListener groupsHeaderListener) {
        this.groupsHeaderListener = groupsHeaderListener;
    }

    /**
     * Callbacks for the taps the header forwards. Implementations receive the tapped model object,
     * or the position for a change request.
     */
    public interface GroupsHeaderListener {
        void onVisitedClicked(GroupEntity entity);

        void onAttentionClicked(StreamFavoriteItem entity);

        void onItemClicked(StreamFavoriteItem entity);

        void onChangeClicked(int oldPosition);

        void onMoreClicked();

        void onFollowedClicked();

        void onFollowedUserClicked();

        void onFoundGroupClicked();

    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(SearchBarEvent2 event) {
        searchBarInfo = event.getInfo();
        if (searchBarInfo != null && searchBarInfo.isValid()) {
            searchHintView.setText(searchBarInfo.getSearchTip());
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Registration is tied to attachment, so a detached header receives no events. The
        // isRegistered check avoids registering twice, which EventBus rejects with an exception.
        registerEventBus();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        unregisterEventBus();
    }

    private void registerEventBus() {
        if (!org.greenrobot.eventbus.EventBus.getDefault().isRegistered(this)) {
            try {
                org.greenrobot.eventbus.EventBus.getDefault().register(this);
            } catch (NoClassDefFoundError error) {
                error.printStackTrace();
            }

        }
    }

    private void unregisterEventBus() {
        if (org.greenrobot.eventbus.EventBus.getDefault().isRegistered(this)) {
            org.greenrobot.eventbus.EventBus.getDefault().unregister(this);
        }
    }
}
