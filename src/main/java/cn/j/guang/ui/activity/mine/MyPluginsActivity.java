/*
 * Shows the user's plugin menu as a pull-to-refresh list and routes taps on its entries.
 * onPrepareViews wires the views and an empty dataList. loadPluginMenus then fetches JSON,
 * rebuilds dataList from the plugin links plus one extra entry found by code 17 among the cached
 * native menus, and notifies the adapter. The list reloads on every onResume and on every pull. A
 * tap on code 17 opens the features screen, and every other code goes through the inherited web
 * redirect with a login check.
 */
package cn.j.guang.ui.activity.mine;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import cn.j.guang.JcnApplication;
import cn.j.guang.R;
import cn.j.guang.library.pulltorefresh.PullToRefreshBase;
import cn.j.guang.library.pulltorefresh.PullToRefreshListView;
import cn.j.guang.library.util.ActivityUtils;
import cn.j.guang.library.util.ListUtils;
import cn.j.guang.library.util.Logger;
import cn.j.guang.ui.activity.BaseActivity;
import cn.j.guang.ui.activity.favorite.FeaturesActivity;
import cn.j.guang.ui.adapter.setting.MenuPluginAdapter;
import cn.jalrevik.guang.utils.StringFormatUtils;
import cn.jalrevik.guang.utils.ToastUtils;
import cn.j.hers.business.network.HttpClient;
import cn.j.hers.business.util.EventReporter;
import cn.j.hers.business.model.my.MenuBaseEntity;
import cn.j.hers.business.model.my.MenuPluginCommonEntity;
import cn.j.hers.business.model.my.MenuPluginListEntity;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 常用插件管理界面
 */
public class MyPluginsActivity extends BaseActivity {
    private RelativeLayout loadingLayout = null;// 加载布局
    private ListView listView = null;// 显示数据的listView
    private LinearLayout contentLayout = null;// 内容盒子
    private PullToRefreshListView refreshListView = null;// 下拉刷新的
    private MenuPluginAdapter adapter = null;// 适配器
    private List<MenuBaseEntity> dataList = null;// 数据集合
    private Gson gson = new Gson();// 解析数据集
    /**
     * Holds the menu links that remain after native entries are removed, taken from the last load
     * that returned any links.
     */
    List<MenuPluginCommonEntity> menuLinks;

    /**
     * Keyed by menu code; only cacheNativeMenus fills it and only findMenuByCode reads it.
     */
    private HashMap<String, MenuPluginCommonEntity> nativeMenuMap;//native的菜单，主要供跳转使用

    /**
     * Static entry point; source is passed as the request_from extra.
     */
    public static void launch(Context from, String source) {
        Intent intent = new Intent();
        intent.setClass(from, MyPluginsActivity.class);
        intent.putExtra("request_from", source);
        from.startActivity(intent);
    }

    @Override
    protected void onPrepareLayout() {
        setContentView(R.layout.activity_my_plugins);
    }

    @Override
    protected void onPrepareViews() {
        super.onPrepareViews();
        // 把标题更换一下
        showTitle(getString(R.string.stream_hot_plugins));
        showLeftBackButton(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // The loader starts hidden and the content visible; loadPluginMenus shows the loader again
        // only while the list is still empty.
        loadingLayout = (RelativeLayout) findViewById(R.id.layout_common_loaing);
        loadingLayout.setVisibility(View.GONE);
        contentLayout = (LinearLayout) findViewById(R.id.layout_activity_setting_mainui);
        contentLayout.setVisibility(View.VISIBLE);
        // 下拉刷新控件
        refreshListView = (PullToRefreshListView) findViewById(R.id.lv_setting);
        // 不显示方向
        refreshListView.setShowIndicator(false);
        refreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                loadPluginMenus();
            }
        });
        listView = refreshListView.getRefreshableView();
        // The list starts empty; each load changes it in place and then calls
        // notifyDataSetChanged.
        dataList = new ArrayList<MenuBaseEntity>();
        adapter = new MenuPluginAdapter(getContext(), dataList, "my_plugin");
        adapter.setListener(pluginClickListener);
        listView.setAdapter(adapter);
    }

    @Override
    protected void onPrepareProperties() {
        super.onPrepareProperties();
    }

    @Override
    protected void onResume() {
        // Because the list reloads here, coming back from a plugin screen also refreshes it.
        super.onResume();
        // 加载插件列表
        loadPluginMenus();
    }

    public void loadPluginMenus() {
        // The loading layout appears only on the first load, or after a failed load has cleared
        // the list; later loads keep the old rows visible while the pull indicator runs.
        if (ListUtils.isEmpty(dataList)) {
            loadingLayout.setVisibility(View.VISIBLE);
        }
        String url = MenuPluginListEntity.buildMyPluginMenuUrl(request_from);
        Logger.logDebug("load url", url + "");
        HttpClient.getJsonObject(url, new Response.Listener<JsonObject>() {
            @Override
            public void onResponse(JsonObject response) {
                refreshListView.onRefreshComplete();
                // The list is cleared before parsing, so a null response or a null parsed entity
                // leaves it empty.
                dataList.clear();
                if (response != null) {
                    MenuPluginListEntity pluginListEntity = gson.fromJson(response, MenuPluginListEntity.class);
                    if (pluginListEntity != null) {
                        List<MenuPluginCommonEntity> links = pluginListEntity.menuLinks;
                        if (!StringFormatUtils.isListEmpty(links)) {
                            // removeNativeDisplayMenus takes the native entries out of links and
                            // returns them keyed by code; links, now without those entries, is
                            // kept as menuLinks.
                            HashMap<String, MenuPluginCommonEntity> removeMap = MenuPluginCommonEntity
                                    .removeNativeDisplayMenus(links);
                            menuLinks = links;
                            cacheNativeMenus(removeMap);//将native跳转的菜单给缓存一下
                        }
                        if (!StringFormatUtils.isListEmpty(pluginListEntity.plugInLinks)) {
                            dataList.addAll(pluginListEntity.plugInLinks);
                        }
                        // 追加更多插件跳转入口
                        MenuPluginCommonEntity morePlugin = findMenuByCode("17");
                        // The more-plugins entry comes from the native menus cached on this load
                        // or an earlier one, and it is always placed after the plugin links.
                        dataList.add(morePlugin);
                    }
                }
                loadingLayout.setVisibility(View.GONE);
                contentLayout.setVisibility(View.VISIBLE);
                refreshAdapter();
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                // A failure also empties the list, so no stale rows stay on screen, and it shows a
                // network error toast.
                refreshListView.onRefreshComplete();
                dataList.clear();
                adapter.notifyDataSetChanged();
                loadingLayout.setVisibility(View.GONE);
                contentLayout.setVisibility(View.VISIBLE);
                ToastUtils.showToast(getContext(), R.string.netlinkerror);
            }
        }, this);
    }

    /**
     * 缓存原生的菜单给menus，方便跳转或其他交互
     */
    private void cacheNativeMenus(Map<String, MenuPluginCommonEntity> menus) {
        if (nativeMenuMap == null) {
            nativeMenuMap = new HashMap<String, MenuPluginCommonEntity>();
        }
        // Entries build up across loads: a code is overwritten by a newer menu but is never
        // removed.
        nativeMenuMap.putAll(menus);
    }

    /**
     * 在native的menuLinks里面是否有code的菜单项
     */
    private MenuPluginCommonEntity findMenuByCode(String code) {
        if (nativeMenuMap == null) {
            return null;
        }
        return nativeMenuMap.get(code);
    }

    /**
     * 刷新adapter
     */
    private void refreshAdapter() {
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    private MenuPluginAdapter.OnItemClickListener pluginClickListener = new MenuPluginAdapter.OnItemClickListener() {
        @Override
        public void onItemClick(MenuPluginCommonEntity entity) {
            if (entity == null) {
                return;
            }
            // Code 17 opens the features screen and reports a my_click event with the entry title;
            // any other code goes to redirectToWebWithLoginCheck with my_plugin as its source.
            switch (entity.code) {
                case "17":
                    ActivityUtils.startActivity(MyPluginsActivity.this, FeaturesActivity.class);
                    EventReporter.reportEventType(JcnApplication.getAppContext(), "my_click", entity.title);
                    break;
                default:
                    redirectToWebWithLoginCheck(entity, "my_plugin");
            }
        }
    };
}
