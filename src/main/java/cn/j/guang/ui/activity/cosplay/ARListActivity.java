/*
 * Variant of DressingMenuActivity for the AR camera list. It hides the tab group, turns ads off
 * and adds a header view before the base grid setup. When data arrives it copies the menu list
 * and, on the top level, adds a local-upload entry. The chosen local video then opens
 * ARCameraActivity along with the group info built from the response.
 */
package cn.j.guang.ui.activity.cosplay;

import android.content.Intent;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;

import cn.j.guang.R;
import cn.j.guang.library.util.Logger;
import cn.j.hers.business.model.cos.DressingMenuEntity;
import cn.j.hers.business.model.cos.MenuDetailEntity;
import cn.j.hers.business.model.post.VideoEntity;

import java.util.ArrayList;

/**
 * 幻景相机 简单处理。
 * 所有原本的动作不变。
 */
public class ARListActivity extends DressingMenuActivity {

    private String title, parentId;
    private DressingMenuEntity.MagicGoupInfo magicGroupInfo;
    private MenuDetailEntity localVideoEntity;

    /**
     * 初始化。
     * 隐藏滑动退出方法
     * 隐藏头部栏目
     * 关闭广告监听
     */
    @Override
    protected void initWidget() {
        setSwipeBackEnable(false);
        findViewById(R.id.rap_tab_radiogroup).setVisibility(View.GONE);
        // Set before the base initWidget runs.
        adEnabled = false;
        super.initWidget();
    }

    private void notifyAdapterChanged() {
        // Inflated with a null parent, so the root layout parameters from the XML are not applied.
        // It is added before super.initGridView sets up the grid.
        View headMoreEffects = LayoutInflater.from(getContext()).inflate(R.layout.headview_arlistview, null);
        gridView.addHeaderView(headMoreEffects);
    }

    @Override
    public void initGridView() {
        notifyAdapterChanged();
        super.initGridView();
        menuAdapter.setChooseMode(true);
    }

    /**
     * 发起数据请求
     * 展示标题
     */
    @Override
    public void requestData() {
        title = this.getIntent().getStringExtra("KEY_TITLE");
        parentId = this.getIntent().getStringExtra("KEY_PARENT_ID");
        // Falls back to the default title when the intent has no "KEY_TITLE".
        if (TextUtils.isEmpty(title)) showTitle("幻景相机");
        else showTitle(title);
        presenter.loadArList(this, this, parentId, request_scheme_Data, freshRecord, request_from);
    }

    /**
     * 处理数据返回，构造列表数据。
     *
     * @param data 返回的菜单数据
     */
    @Override
    public void showDressingMenu(DressingMenuEntity data) {
        // Empty or null data is dropped, so the existing list stays as it is.
        if (null == data || null == data.menuList || data.menuList.size() == 0) return;
        super.showDressingMenu(data);
        data.myMenuList = new ArrayList<>();
        data.myMenuList.addAll(data.menuList);
        magicGroupInfo = new DressingMenuEntity.MagicGoupInfo(data.compContent, data.compIcon, data.compTitle, data.gameRule, data.groupId);
        // The local-upload entry appears only for parentId "0" with no freshRecord. It goes in at
        // position 1, after the first item; the earlier check ensures the list holds at least one.
        // Example: [A, B, C] becomes [A, local, B, C].
        if ("0".equals(parentId) && TextUtils.isEmpty(freshRecord)) {
            localVideoEntity = DressingMenuEntity.getLocalUploadVideoEntity(data);
            data.myMenuList.add(1, localVideoEntity);
        }
        //传递已处理的数据
        showMoreDressingMenu(data);
    }

    @Override
    public void refreshHeaderInfo() {
        // magicGroupInfo stays null until showDressingMenu has processed a non-empty response.
        menuAdapter.setGameInfo(magicGroupInfo);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A successful result for request 100 closes this list too.
        if (requestCode == 100 && resultCode == RESULT_OK) finish();
        // Request 5001 returns the picked local video. Its path, with the local-upload entry and
        // the group info, opens the camera directly, skipping the download screen.
        if (requestCode == 5001 && resultCode == RESULT_OK && data != null) {
            VideoEntity item = (VideoEntity) data.getSerializableExtra("exo_video_entity");
            Logger.log("path", item.path);
            Intent intent = new Intent();
            intent.setClass(getContext(), ARCameraActivity.class);
            intent.putExtra("bean", localVideoEntity);
            intent.putExtra("gameInfo", magicGroupInfo);
            intent.putExtra("KEY_PATH", item.path);//获取新的在本地的视频地址
            startActivity(intent);
        }
    }

}
