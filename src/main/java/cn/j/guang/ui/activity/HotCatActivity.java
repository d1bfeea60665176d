/*
 * Shows a pull-to-refresh list of hot categories loaded from the network. onPrepareLayout sets the
 * content, onPrepareViews wires the title, back button, refresh listener and adapter, and
 * onPrepareProperties starts the first load, so loadData relies on the adapter and loading overlay
 * already being set. On a good response, loadData clears the plugin manager's download records for
 * the groups, filters each group's items through it, and hands the entity to the adapter. Both the
 * success and error paths hide the loading overlay and end any running refresh.
 */
package cn.j.guang.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.RelativeLayout;

import cn.j.guang.R;
import cn.j.guang.library.pulltorefresh.PullToRefreshBase;
import cn.j.guang.library.pulltorefresh.PullToRefreshListView;
import cn.talrolor.guang.ui.adapter.HotCatAdapter;
import cn.jalrevik.guang.utils.ToastUtils;
import cn.j.hers.business.network.HttpClient;
import cn.j.hers.business.model.stream.HotCatEntity;
import cn.j.hers.business.model.stream.HotCatItemEntity;
import cn.j.hers.business.plugin.JcnPluginManager;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.util.ArrayList;

public class HotCatActivity extends BaseActivity {

    /**
     * Callers pass where the request came from, stored under the "request_from" extra.
     */
    public static void start(Context context, String requestFrom) {
        Intent intent = new Intent();
        intent.setClass(context, HotCatActivity.class);
        intent.putExtra("request_from", requestFrom);
        context.startActivity(intent);
    }

    private RelativeLayout loadingLayout = null;
    private ListView listView = null;
    private PullToRefreshListView refreshListView = null;
    private HotCatAdapter adapter;

    @Override
    protected void onPrepareLayout() {
        setContentView(R.layout.activity_hot_cat);
    }

    @Override
    protected void onPrepareViews() {
        super.onPrepareViews();
        showTitle(getString(R.string.stream_hot_cat));
        showLeftBackButton(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                HotCatActivity.this.finish();
            }
        });

        loadingLayout = (RelativeLayout) findViewById(R.id.layout_common_loaing);
        // The overlay starts hidden; loadData shows it only while the list is still empty.
        loadingLayout.setVisibility(View.GONE);
        refreshListView = (PullToRefreshListView) findViewById(R.id.lv_setting);
        refreshListView.setShowIndicator(false);
        refreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {

            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                loadData();
            }
        });
        listView = refreshListView.getRefreshableView();

        adapter = new HotCatAdapter(this);
        listView.setAdapter(adapter);
    }

    @Override
    protected void onPrepareProperties() {
        super.onPrepareProperties();
        loadData();
    }

    private void loadData() {
        // Once the list has data, a refresh keeps it on screen instead of covering it with the
        // overlay.
        if (adapter.getCount() == 0) {
            loadingLayout.setVisibility(View.VISIBLE);
        }
        String url = HotCatEntity.buildHotCatUrl(request_from);
        HttpClient.getObject(url, HotCatEntity.class, new Response.Listener<HotCatEntity>() {

            @Override
            public void onResponse(HotCatEntity entity) {
                // A null or error entity leaves the list unchanged, but the overlay and refresh
                // indicator are still cleared below.
                if (entity != null && !entity.isError()) {
                    // The order matters: download records are cleared and items filtered before
                    // the adapter sees the entity.
                    JcnPluginManager.getInstance().clearDownLoadRecord(entity.otherList);
                    filterItems(entity.otherList);
                    showEntity(entity);
                }
                loadingLayout.setVisibility(View.GONE);
                if (refreshListView.isRefreshing()) {
                    refreshListView.onRefreshComplete();
                }
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                loadingLayout.setVisibility(View.GONE);
                if (refreshListView.isRefreshing()) {
                    refreshListView.onRefreshComplete();
                }
                ToastUtils.showToast(getContext(), R.string.netlinkerror);
            }
        }, this);
    }

    /**
     * Replaces each group's items with the plugin manager's filtered list, then calls clearPlugin.
     * It returns the same list object it was given.
     */
    public ArrayList<HotCatItemEntity> filterItems(ArrayList<HotCatItemEntity> entities) {
        int size = entities.size();
        for (int i = 0; i < size; i++) {
            HotCatItemEntity hotEntity = entities.get(i);
            if (null != JcnPluginManager.getInstance()) {
                hotEntity.items = JcnPluginManager.getInstance().filterHotItem(hotEntity.items);
            }
        }
        JcnPluginManager.getInstance().clearPlugin();
        return entities;
    }

    private void showEntity(HotCatEntity entity) {
        // Ending the refresh here as well means onResponse's own isRefreshing check finds it
        // already finished.
        if (refreshListView.isRefreshing()) {
            refreshListView.onRefreshComplete();
        }
        adapter.setData(entity);
        adapter.notifyDataSetChanged();
    }
}
