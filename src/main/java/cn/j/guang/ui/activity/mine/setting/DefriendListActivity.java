/*
 * Fills in the pull-to-refresh list base class's hooks without adding behaviour. createAdapter and
 * createListView return null, and the scroll, item-click and refresh hooks have empty bodies, so
 * no list data or events are handled here.
 */
package cn.j.guang.ui.activity.mine.setting;

import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;

import cn.j.guang.library.pulltorefresh.PullToRefreshBase;
import cn.j.guang.library.pulltorefresh.PullToRefreshListView;
import cn.j.guang.ui.activity.BasePullToRefreshListActivity;

public class DefriendListActivity extends BasePullToRefreshListActivity {
    @Override
    protected void onListScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

    }

    @Override
    protected void onListItemClick(AdapterView<?> parent, View view, int position, long id) {

    }

    @Override
    protected BaseAdapter createAdapter() {
        return null;
    }

    @Override
    protected PullToRefreshListView createListView() {
        return null;
    }

    @Override
    protected void onRefreshTriggered(PullToRefreshBase refreshView) {

    }
}
