/*
 * Shows a category title and one horizontal list of items. When there are more than five items, it
 * shows the first four plus a built "more" entry. A plain item click goes to EntryRouter with a
 * source tag chosen by item type. The "more" entry opens the plugins screen for tools; otherwise
 * it asks for login first, repeating the same click on success, then opens the followed groups or
 * the user page for result. Those launches cast the context to Activity, so the view must live in
 * an Activity.
 */
package cn.j.guang.ui.view.stream;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.j.guang.R;
import cn.j.guang.library.util.ActivityUtils;
import cn.j.guang.library.util.FileUtils;
import cn.j.guang.library.util.ListUtils;
import cn.j.guang.ui.activity.FollowGroupsActivity;
import cn.j.guang.ui.activity.mine.CommonUserActivity;
import cn.j.guang.ui.activity.mine.MineNavigator;
import cn.j.guang.ui.activity.mine.MyPluginsActivity;
import cn.talrolor.guang.ui.adapter.HotItemAdapter;
import cn.j.guang.ui.view.list.HorizontalListView;
import cn.talrolor.hers.business.login.UserSession;
import cn.j.hers.business.model.stream.HotCatItemEntity;
import cn.j.hers.business.model.stream.HotItemEntity;
import cn.j.hers.business.presenter.login.view.LoginCallback;

import java.util.ArrayList;
import java.util.List;

/**
 * Description :
 * 热门界面
 */
public class HotCatItemView extends LinearLayout implements HotItemAdapter.OnHotItemClickListener {
    private HotCatItemEntity currentEntity;
    private TextView titleView;
    private View bottomLine;
    private HorizontalListView listView;
    private HotItemAdapter adapter;

    public HotCatItemView(Context context) {
        super(context);
    }

    public HotCatItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public HotCatItemView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        titleView = (TextView) findViewById(R.id.item_title_txt);
        bottomLine = findViewById(R.id.bottom_line);
        listView = (HorizontalListView) findViewById(R.id.item_hlv);
        // The adapter is created once, with an empty list and this view as click listener, and
        // setData only swaps its items.
        adapter = new HotItemAdapter(getContext(), new ArrayList<HotItemEntity>(), this);
        listView.setAdapter(adapter);
    }

    public void setBottomLineVisible(boolean visible) {
        bottomLine.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public void setData(HotCatItemEntity hotCat) {
        // Skips null and the same object; an equal but different entity is bound again.
        if (hotCat == null || hotCat == currentEntity) {
            return;
        }
        currentEntity = hotCat;
        titleView.setText(hotCat.title);
        List<HotItemEntity> items = hotCat.items;
        // With no items the title changes, but the list keeps the previous category's items.
        if (ListUtils.isEmpty(items)) {
            return;
        }
        // show the first four items followed by a "more" entry
        if (items.size() > 5) {
            // Six or more items become four plus "more", so five entries; exactly five are shown
            // as is. add on this subList also inserts moreItem into hotCat.items at index 4.
            items = items.subList(0, 4);
            HotItemEntity moreItem = new HotItemEntity();
            moreItem.id = HotItemEntity.ID_MORE;
            moreItem.typeId = hotCat.typeId;
            moreItem.name = "更多";
            moreItem.pic = FileUtils.getDrawableUri(R.drawable.ltj_nxrk_fenlei_more);
            items.add(moreItem);
        }
        adapter.setItems(items);
    }


    @Override
    public void onItemClick(final HotItemEntity item) {
        // equals is called on item.id, so every item needs a non-null id.
        if (item.id.equals(HotItemEntity.ID_MORE)) {
            if (item.typeId == HotItemEntity.TYPE_TOOL) {
                MyPluginsActivity.launch(getContext(), "entry_tool");
                return;
            }
            // On login success the same item is handled again, and then passes this check.
            if (!UserSession.isLoggedIn()) {
                MineNavigator.getInstance().openLogin(getContext(), new LoginCallback() {

                    @Override
                    public void onLoginSuccess() {
                        onItemClick(item);
                    }

                    @Override
                    public void onLoginFail() {
                    }
                });
                return;
            }
            // After login, a "more" item that is neither group nor user type does nothing.
            if (item.typeId == HotItemEntity.TYPE_GROUP) {
                openFollowGroups();
            } else if (item.typeId == HotItemEntity.TYPE_USER) {
                openFans();
            }

        } else {
            String rsfom = null;
            if (item.typeId == HotItemEntity.TYPE_GROUP) {
                rsfom = "entry_group";
            } else if (item.typeId == HotItemEntity.TYPE_USER) {
                rsfom = "entry_user";
            } else {
                // Any type other than group or user is tagged as a tool.
                rsfom = "entry_tool";
            }
            EntryRouter.open(item, getContext(), rsfom);
        }
    }

    public void openFollowGroups() {
        Bundle bundle = new Bundle();
        bundle.putString("userId", UserSession.getUserId());
        bundle.putString("rsfrom", "entry_group");
        // Uses request code 101 and passes the current user id with the source tag.
        ActivityUtils.startActivityForResult((Activity) getContext(), FollowGroupsActivity.class, 101, bundle);
    }

    public void openFans() {
        // Passes 0 as the "tiinfot" value.
        openUserPage(0);
    }

    private void openUserPage(int info) {
        Bundle bundle = new Bundle();
        bundle.putString("userId", UserSession.getUserId());
        bundle.putInt("tiinfot", info);
        bundle.putString("rsfrom", "entry_user");
        // Uses request code 102, separate from the groups screen's 101, so the activity's result
        // handler can tell them apart.
        ActivityUtils.startActivityForResult((Activity) getContext(), CommonUserActivity.class, 102, bundle);
    }
}
