/*
 * Hosts a ThemeListFragment in a single container, with a title and a back button that finishes
 * the activity. The fragment gets a MenuDetailEntity. It comes from the "bean" extra, unless a
 * "groupId" extra is present, which replaces it with a new entity holding only a group with that
 * id.
 */
package cn.j.guang.ui.activity.cosplay;

import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentTransaction;

import cn.j.guang.R;
import cn.j.guang.ui.activity.BaseActivity;
import cn.j.guang.ui.fragment.cos.ThemeListFragment;
import cn.j.hers.business.model.cos.MenuDetailEntity;
import cn.j.hers.business.model.group.GroupEntity;

public class TikTokListActivity extends BaseActivity {

    private MenuDetailEntity menuDetail;
    private String groupId;

    @Override
    protected void onPrepareLayout() {
        setContentView(R.layout.activity_fregment_container);
    }

    @Override
    protected void onPrepareViews() {
        showSongList();
        showTitle(getString(R.string.selcet_song_title));
        showLeftBackButton(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });
        LinearLayout right = (LinearLayout) findViewById(R.id.common_title_right_layout_text);
        final TextView rightTxt = (TextView) findViewById(R.id.common_right_text);
    }

    // ************************************获取传入数据，处理
    @Override
    protected boolean onPrepareGetIntent(Intent intent) {
        menuDetail = (MenuDetailEntity) intent.getSerializableExtra("bean");
        groupId = intent.getStringExtra("groupId");
        // groupId must parse as a long, because Long.valueOf throws on any other text.
        if (!TextUtils.isEmpty(groupId)) {
            menuDetail = new MenuDetailEntity();
            GroupEntity addMenuGroup = new GroupEntity();
            addMenuGroup.id = Long.valueOf(groupId);
            menuDetail.group = addMenuGroup;
        }
        return super.onPrepareGetIntent(intent);
    }

    /**
     * replace swaps out any fragment already in the container. commitAllowingStateLoss lets the
     * commit go through even after the state has been saved.
     */
    private void showSongList() {
        FragmentTransaction mTransaction = getSupportFragmentManager().beginTransaction();
        ThemeListFragment mThemeListFragment = new ThemeListFragment();
        mThemeListFragment.setMenuDetail(menuDetail);
        mTransaction.replace(R.id.fragment_container, mThemeListFragment);
        mTransaction.commitAllowingStateLoss();
    }

    @Override
    protected boolean isShowInnerNotification() {
        return false;
    }

}
