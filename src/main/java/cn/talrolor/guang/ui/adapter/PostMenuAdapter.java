/*
 * Feeds a RecyclerView with post-detail menu entries, each inflated from post_detial_menu_item and
 * held by a MenuViewHolder. onBindViewHolder sets the icon from either a drawable resource id or a
 * URL string and draws grid separators based on the item's position. It also colours the title by
 * enabled status and wires a click that reaches the OnMenuClickListener only for enabled items
 * with a non-empty id.
 */
package cn.talrolor.guang.ui.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import cn.j.guang.R;
import cn.j.guang.library.util.FileUtils;
import cn.jalrevik.guang.utils.ImageLoader;
import cn.j.hers.business.model.post.PostDetialMenuEntity;

import com.facebook.drawee.view.SimpleDraweeView;

import java.util.List;

public class PostMenuAdapter extends RecyclerView.Adapter {

    private List<PostDetialMenuEntity> menuItems;
    private Context context;
    private OnMenuClickListener listener;

    public PostMenuAdapter(Context context, List<PostDetialMenuEntity> items, OnMenuClickListener listener) {
        this.context = context;
        this.menuItems = items;
        this.listener = listener;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflating against the parent with attach set to false lets the RecyclerView apply layout
        // params and attach the view itself.
        View view = LayoutInflater.from(context).inflate(R.layout.post_detial_menu_item, parent, false);
        MenuViewHolder holder = new MenuViewHolder(view);

        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        MenuViewHolder menuHolder = (MenuViewHolder) holder;
        final PostDetialMenuEntity item = menuItems.get(position);
        // The icon is shown only when it exists and its text form is non-empty; an Integer is
        // treated as a drawable resource id and turned into a URI, and anything else is loaded as
        // a URL string.
        if (item.icon != null && !TextUtils.isEmpty(item.icon.toString())) {
            menuHolder.icon.setVisibility(View.VISIBLE);
            if (item.icon instanceof Integer) {
                ImageLoader.loadImage(menuHolder.icon, FileUtils.getDrawableUri((Integer) item.icon));
            } else {
                ImageLoader.loadImage(menuHolder.icon, item.icon.toString());
            }
        } else {
            menuHolder.icon.setVisibility(View.GONE);
        }

        // All three separators are cleared first because holders are reused across positions.
        menuHolder.separatorRight.setVisibility(View.GONE);
        menuHolder.separatorLeft.setVisibility(View.GONE);
        menuHolder.separatorVertical.setVisibility(View.GONE);

        // Positions 0 to 3 get no separators; from 4 on, even positions show the left horizontal
        // and vertical separators and odd ones only the right horizontal, e.g. position 4 gets
        // left plus vertical and 5 gets right.
        if (position >= 4) {
            if (position % 2 == 0) {
                menuHolder.separatorLeft.setVisibility(View.VISIBLE);
                menuHolder.separatorVertical.setVisibility(View.VISIBLE);
            } else {
                menuHolder.separatorRight.setVisibility(View.VISIBLE);
                menuHolder.separatorVertical.setVisibility(View.GONE);
            }
        }

        // 设置文字颜色
        if (PostDetialMenuEntity.MENU_STATUS_ENABLE.equals(item.status)) {
            menuHolder.title.setTextColor(context.getResources().getColor(R.color.content));
        } else {
            menuHolder.title.setTextColor(context.getResources().getColor(R.color.reference_time));
        }
        // Concatenating with an empty string turns a null title into the text null and accepts
        // non-string titles.
        menuHolder.title.setText(item.title + "");

        menuHolder.layoutAll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clicks on disabled items or on items with an empty id are ignored, as are all
                // clicks when no listener was given.
                if (listener != null && !TextUtils.isEmpty(item.id) && PostDetialMenuEntity.MENU_STATUS_ENABLE.equals(item.status)) {
                    listener.onMenuClick(item);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        // menuItems must be non-null; the constructor stores it as given.
        return menuItems.size();
    }

    /**
     * Looks up each child view once when the item view is created, so binding only sets values.
     */
    static class MenuViewHolder extends RecyclerView.ViewHolder {

        private LinearLayout layoutAll;
        private LinearLayout separatorLeft;
        private LinearLayout separatorRight;
        private LinearLayout separatorVertical;
        private SimpleDraweeView icon;
        private TextView title;

        public MenuViewHolder(View view) {
            super(view);
            layoutAll = (LinearLayout) view.findViewById(R.id.layout_all);
            separatorLeft = (LinearLayout) view.findViewById(R.id.sep_horizal_left);
            separatorRight = (LinearLayout) view.findViewById(R.id.sep_horizal_right);
            separatorVertical = (LinearLayout) view.findViewById(R.id.sep_vertical);
            icon = (SimpleDraweeView) view.findViewById(R.id.imageview);
            title = (TextView) view.findViewById(R.id.textview);
        }
    }

    /**
     * Receives the menu entry that was tapped; called only for enabled entries with a non-empty
     * id.
     */
    public interface OnMenuClickListener {

        void onMenuClick(PostDetialMenuEntity item);

    }
}
