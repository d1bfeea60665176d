/*
 * Fills blocked-user rows through the base adapter's hooks. Each row's views are cached in a
 * ViewHolder stored as the view's tag, and the action button reports the row position to the
 * listener.
 */
package cn.talrolor.guang.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import cn.j.guang.R;
import cn.j.hers.business.model.user.BlackUserEntity;
import cn.jalrevik.guang.utils.ImageLoader;

import com.facebook.drawee.view.SimpleDraweeView;

import java.util.List;

/**
 * Rows of blocked (or banned) users: avatar, nick name and a button that takes the user off the
 * list through the listener.
 */
public class BlackUserAdapter extends BaseListAdapter<BlackUserEntity> {
    private final OnItemActionListener listener;
    /**
     * Holds the holder of the row being bound: initItemView or prepareRecycledView sets it just
     * before bindItem reads it, so it is valid only within one getView call.
     */
    private ViewHolder holder;

    public interface OnItemActionListener {
        void onItemAction(int position);
    }

    public BlackUserAdapter(Context context, List<BlackUserEntity> users, OnItemActionListener listener) {
        super(context, users);
        this.listener = listener;
    }

    @Override
    protected View createItemView(LayoutInflater inflater, int viewType) {
        return inflater.inflate(R.layout.black_user_list_item, null);
    }

    @Override
    protected void initItemView(View view, int viewType) {
        holder = new ViewHolder();
        holder.avatar = (SimpleDraweeView) view.findViewById(R.id.black_user_avatar);
        holder.name = (TextView) view.findViewById(R.id.black_user_name);
        holder.action = view.findViewById(R.id.black_user_action);
        view.setTag(holder);
    }

    @Override
    protected void prepareRecycledView(View view) {
        holder = (ViewHolder) view.getTag();
    }

    @Override
    protected void bindItem(BlackUserEntity user, final int position, int viewType) {
        ImageLoader.loadImage(holder.avatar, user.getHeadUrl());
        // A null nick name shows as empty text, so a recycled row does not keep the previous
        // user's name.
        holder.name.setText(user.getNickName() == null ? "" : user.getNickName());
        // Setting a new listener on every bind replaces the one from the row this view showed
        // before, so a tap reports the current position.
        holder.action.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onItemAction(position);
                }
            }
        });
    }

    private static class ViewHolder {
        SimpleDraweeView avatar;
        TextView name;
        View action;
    }
}
