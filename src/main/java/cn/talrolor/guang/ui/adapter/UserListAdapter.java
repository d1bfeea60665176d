/*
 * Shows a list of users below one header row. The row count is the user count plus one: row 0 is
 * the header with view type 0, and each later row maps to the user at position - 1. An empty list
 * gives no rows at all, header included. createItemView and initItemView branch on the type
 * number, and the shared holder and headerView fields carry the found views on to bindUser.
 */
package cn.talrolor.guang.ui.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.j.guang.R;
import cn.j.guang.library.util.ActivityUtils;
import cn.jalrevik.guang.utils.ImageLoader;
import cn.j.hers.business.model.user.User;

import com.facebook.drawee.view.SimpleDraweeView;

import java.util.List;

public class UserListAdapter extends BaseListAdapter {

    private UserListViewHolder holder;
    private TextView headerView;

    public UserListAdapter(Context context, List data) {
        super(context, data);
    }

    @Override
    public int getCount() {
        // 3 users give 4 rows; 0 users give 0 rather than a lone header.
        int count = getItems().size();
        count = count == 0 ? 0 : count + 1;
        return count;
    }

    @Override
    public Object getItem(int position) {
        return getUser(position);
    }

    @Override
    protected void bindItem(Object entity, int position, int type) {
        User item = (User) entity;
        bindUser(item, position, type);
    }

    /**
     * Position 0 is the header and yields null; position 2 maps to list index 1.
     */
    public User getUser(int position) {
        if (position > 0) {
            position = position - 1;
            List lst = getItems();
            return (User) lst.get(position);
        }
        return null;
    }

    @Override
    protected void initItemView(View v, int position) {
        if (position == 0){
            headerView = (TextView) v.findViewById(R.id.header);
            v.setTag(headerView);
        }else {
            holder = new UserListViewHolder();
            holder.avatarView = (SimpleDraweeView) v.findViewById(R.id.common_user_listitem_header);
            holder.nameView = (TextView) v.findViewById(R.id.common_user_listitem_txt);
            v.setTag(holder);
        }
    }

    @Override
    protected View createItemView(LayoutInflater inflater, int position) {
        if (position == 0){
            return inflater.inflate(R.layout.chose_quanzi_item_head, null);
        }
        return inflater.inflate(R.layout.user_list_item, null);
    }

    @Override
    protected void prepareRecycledView(View v) {

        // The tag's class tells which kind of row this is, so the matching field is restored for
        // bindUser.
        Object tag = v.getTag();
        if (tag instanceof UserListViewHolder){
            holder = (UserListViewHolder) tag;
        }else {
            headerView = (TextView) tag;
        }
    }

    protected void bindUser(User item, int position, int type) {

        // Type 0 is the header, bound with a fixed title and 12dp/10dp margins; item is null here
        // because getUser returns null for position 0.
        if (type == 0){
            headerView.setText("我的关注");
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) headerView.getLayoutParams();
            int left = ActivityUtils.dpToPx(getContext(),12.0F);
            int top = ActivityUtils.dpToPx(getContext(),10.0F);
            if (position == 0){
                layoutParams.setMargins(left,0,0,top);
            }else {
                layoutParams.setMargins(left,top,0,top);
            }
        }else {
            // Missing names and avatar URLs fall back to empty strings, so a recycled row's name
            // view is cleared rather than left with the old text.
            holder.nameView.setText(TextUtils.isEmpty(item.nickName) ? "" : item.nickName);
            ImageLoader.loadImage(holder.avatarView, TextUtils.isEmpty(item.headUrl) ? "" : item.headUrl);
        }
    }

    @Override
    public int getItemViewType(int position) {
        if (position == 0){
            return 0;
        }
        return 1;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    private static class UserListViewHolder {
        public SimpleDraweeView avatarView;
        public TextView nameView;
    }
}
