/*
 * Group search: it forces search type 1 into the launch intent. When the intent sets
 * exb_started_for_result, a tapped group is returned to the caller instead of opening its post
 * list.
 */
package cn.j.guang.ui.activity.common;

import android.content.Intent;

import cn.j.hers.business.model.group.GroupEntity;

/**
 * 搜索圈子界面
 */
public class SearchGroupsActivity extends SearchActivity {

    private boolean startedForResult = false;


    @Override
    protected boolean onPrepareGetIntent(Intent intent) {
        intent.putExtra(searchTypeExtra, 1);
        startedForResult = intent.getBooleanExtra("exb_started_for_result", false);
        return super.onPrepareGetIntent(intent);
    }

    @Override
    public void openGroup(GroupEntity groupEntity) {

        if (!startedForResult) {
            super.openGroup(groupEntity);
        } else {
            // The chosen group goes back under exo_group_entity with RESULT_OK, and this screen
            // closes.
            Intent intent = new Intent();
            intent.putExtra("exo_group_entity", groupEntity);
            setResult(RESULT_OK, intent);
            finish();
        }


    }


    @Override
    protected boolean isShowInnerNotification() {
        return false;
    }
}
