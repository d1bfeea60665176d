/*
 * Binds a list of GroupEntity rows into circle_item views for a ListView, with a display mode set
 * by setMode that changes the subtitle, the reply counter and the source tag passed onward.
 * getView fills each row and then hands off to bindItemClick, which shows or hides the owner icon.
 * bindItemClick also attaches a click listener that reports a group_click event before
 * openPostList starts PostListActivity. That activity receives the group's id, sign-in flag, kind,
 * URL-encoded session data and the source tag. setMode only stores the mode for later getView
 * calls, so rows already on screen keep their old layout until the list is redrawn.
 */
package cn.talrolor.guang.ui.adapter;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.j.guang.JcnApplication;
import cn.j.guang.R;
import cn.j.guang.ui.activity.group.PostListActivity;
import cn.zendador.ui.helper.ViewFinder;
import cn.jalrevik.guang.utils.ImageLoader;
import cn.j.hers.business.model.group.GroupEntity;
import cn.j.hers.business.util.EventReporter;

import com.facebook.drawee.view.SimpleDraweeView;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class CircleListAdapter extends BaseAdapter {

    private List<GroupEntity> groups = new ArrayList<GroupEntity>();
    private Context context;
    /**
     * Read on every getView; any value other than 1 or 2 falls through to the default layout.
     */
    private int mode;

    public CircleListAdapter(Context context, List<GroupEntity> groups) {
        this.context = context;
        this.groups = groups;
    }

    /**
     * mode 0 为默认状态, 1 为关注模式, 2为更多模式
     */
    public void setMode(int mode) {
        this.mode = mode;
    }

    @Override
    public int getCount() {
        // A null list is swapped for an empty one, so later reads of groups after this call find
        // an empty list rather than null.
        if (groups == null) {
            groups = new ArrayList<GroupEntity>();
            return 0;
        }
        return groups.size();
    }

    @Override
    public Object getItem(int position) {
        return groups.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Row ids are the positions themselves, so an id does not stay with its group if the list
        // is reordered.
        return position;
    }

    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    @Override
    public View getView(int position, View contentView, ViewGroup parent) {
        // Inflates only when no recycled row is offered; otherwise the recycled row's views are
        // rebound below.
        if (contentView == null) {
            contentView = LayoutInflater.from(context).inflate(R.layout.circle_item, null);
        }
        TextView titleView = (TextView) ViewFinder.find(contentView, R.id.circle_title);
        TextView subTitleView = (TextView) ViewFinder.find(contentView, R.id.circle_sub_title);
        SimpleDraweeView imageView = (SimpleDraweeView) ViewFinder.find(contentView, R.id.circle_image);
        TextView repliesView = (TextView) ViewFinder.find(contentView, R.id.circle_nreplies);
        RelativeLayout recommendLayout = (RelativeLayout) ViewFinder.find(contentView, R.id.layout_recommend_bottom);
        SimpleDraweeView ownerButton = (SimpleDraweeView) contentView.findViewById(R.id.owner_btn_left);
        GroupEntity entity = this.groups.get(position);
        ImageLoader.loadImage(imageView, entity.picUrl);

        titleView.setText(entity.title);
        String from;
        // Modes 1 and 2 show the group description and hide the reply counter; the source tag is
        // recent_open_more for 2 and follow_group for 1, while mode 0 or any other value uses
        // plaza_groups.
        if (mode == 1 || mode == 2) {
            subTitleView.setText(entity.description);
            repliesView.setVisibility(View.GONE);
            from = mode == 2 ? "recent_open_more" : "follow_group";
        } else {
            // The newest-post preview is optional; clearing the text when it is absent stops a
            // recycled row from keeping another group's preview.
            if (entity.newest != null) {
                subTitleView.setText(entity.newest.content_without_pics);
            } else {
                subTitleView.setText("");
            }
            // Shown as 今日 followed by the count, e.g. nReplies 12 gives 今日 12.
            repliesView.setText("今日 " + entity.nReplies);
            from = "plaza_groups";
        }
        bindItemClick(recommendLayout, ownerButton, entity, from);
        return contentView;
    }

    /**
     * 点击图圈的跳转
     */
    private void bindItemClick(View layout, SimpleDraweeView btn, final GroupEntity entity, final String from) {
        // The owner icon shows only for a non-empty icon URL and is hidden otherwise, which also
        // resets visibility left over from a recycled row.
        if (entity.groupIcon != null && !TextUtils.isEmpty(entity.groupIcon.url)) {
            btn.setVisibility(View.VISIBLE);
            ImageLoader.loadImage(btn, entity.groupIcon.url);
        } else {
            btn.setVisibility(View.GONE);
        }

        // A fresh listener on each bind replaces the one from the row's previous position, so a
        // click acts on the entity now shown.
        layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                HashMap<String, String> params = new HashMap<>();
                // The group id is sent as the type parameter, converted to a string.
                params.put("type", "" + entity.id);
                EventReporter.reportEventWithParams(JcnApplication.getAppContext(), "group_click", params);
                openPostList(entity, from);
            }
        });

    }

    private void openPostList(GroupEntity entity, String from) {
        try {
            Intent intent = new Intent();
            intent.setClass(context, PostListActivity.class);
            intent.putExtra(PostListActivity.GROUP_ID_KEY, String.valueOf(entity.id));
            intent.putExtra("tbsignin", entity.isSignin);
            intent.putExtra("request_from", from);
            // sessionData must not be null, as URLEncoder.encode would throw a
            // NullPointerException that this catch does not handle.
            intent.putExtra("sessionData", URLEncoder.encode(entity.sessionData, "UTF-8"));
            intent.putExtra("tigfg", entity.kind);
            context.startActivity(intent);
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is always supported
        }
    }

}
