/*
 * Keeps every screen that can show the bottom tab bar in the shared activity list for as long as
 * it lives. It also gives subclasses a shortcut that opens an item's detailId as a URL.
 */
package cn.j.guang.ui.activity;

import android.os.Bundle;

import cn.j.hers.business.model.stream.HomeListItemEntity;
import cn.jalrevik.guang.utils.AppUtils;

/**
 * A screen that can show the bottom tab bar (initFooterTabView): it stays in the shared activity
 * list while alive, so a tab click there finishes it on the way back to the main tabs.
 */
public abstract class BaseFooterActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The screen joins the list only after the base setup has run. The removal in onDestroy
        // keeps the list from holding screens that are already destroyed.
        addToActivitylist(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        removeFromActivityList(this);
    }

    /** Opens a "Taobao" item straight on its Taobao page (detailId is the Taobao item id). */
    protected void openTaobaoDetail(HomeListItemEntity item, String actionFrom) {
        AppUtils.openUrl(this, item.detailId);
    }
}
