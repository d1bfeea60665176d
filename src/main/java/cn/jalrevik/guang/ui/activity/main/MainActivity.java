/*
 * Hosts the app's main screen: five bottom tabs in a FragmentTabHost, each backed by a fragment
 * class, with icons, titles and argument bundles kept in index-aligned arrays. The base class's
 * hooks build it in stages: onPrepareLayout sets the content view, onPrepareViews sets up the tab
 * host, and onPrepareProperties adds the tabs, registers receivers and starts background work that
 * onDestroy later tears down. Tab switches arrive from user taps and from in-app broadcasts
 * handled by TabActionReceiver, and both paths update the static currentTab and the message tab's
 * red dot or count badge. Push notifications, deep-link schemes and update prompts are also
 * handled on launch.
 */
package cn.jalrevik.guang.ui.activity.main;

import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTabHost;

import cn.j.guang.JcnApplication;
import cn.j.guang.R;
import cn.j.guang.app.AppBackgroundedReceiver;
import cn.j.guang.app.JcnPushService;
import cn.j.guang.app.ScreenBroadcastReceiver;
import cn.j.guang.app.SnsPullService;
import cn.jalrevik.guang.app.content.JcnPushIntentService;
import cn.j.guang.library.net.HostResolver;
import cn.j.guang.library.util.ActivityUtils;
import cn.j.guang.library.util.EventBusHelper;
import cn.j.guang.library.util.Logger;
import cn.j.guang.library.util.PrefUtils;
import cn.j.guang.library.util.ScreenUtils;
import cn.jalrevik.guang.service.RedDotManager;
import cn.j.guang.ui.activity.BaseActivity;
import cn.j.guang.ui.activity.cosplay.MMPhotoActivity;
import cn.j.guang.ui.activity.main.fragment.CosMainFragment;
import cn.j.guang.ui.activity.main.fragment.GroupsTabFragment;
import cn.j.guang.ui.activity.main.fragment.MessageTabFragment;
import cn.j.guang.ui.activity.main.fragment.MyFragment;
import cn.j.guang.ui.activity.main.fragment.StreamFragment;
import cn.j.guang.ui.activity.main.fragment.StreamTabFragment;
import cn.j.guang.ui.activity.market.DetailActivity;
import cn.j.guang.ui.activity.market.TimelineListActivity;
import cn.j.guang.ui.activity.setting.patternlock.AppConfirmPatternAcitivity;
import cn.j.guang.ui.fragment.BaseFragment;
import cn.j.guang.ui.model.StartConfigEntity;
import cn.jalrevik.guang.utils.AppUtils;
import cn.jalrevik.guang.utils.CacheUtils;
import cn.jalrevik.guang.utils.GlInfoRenderer;
import cn.jalrevik.guang.utils.HomeWatcher;
import cn.jalrevik.guang.utils.ScrollOffset;
import cn.jalrevik.guang.utils.StringFormatUtils;
import cn.j.hers.business.network.DownloadBuilder;
import cn.j.hers.business.upload.UploadManager;
import cn.j.hers.business.model.ActionFrom;
import cn.j.hers.business.model.PullEntity;
import cn.j.hers.business.model.common.NotifyEntity;
import cn.j.hers.business.plugin.JcnPluginManager;
import cn.obrovel.business.service.StatsRecorder;
import cn.j.hers.business.event.RefreshEvents.TabStatsHelper;
import cn.j.hers.business.util.BusinessStarter;
import cn.j.hers.business.util.EventReporter;
import cn.j.hers.business.util.LocalCacheCleaner;

import com.google.gson.Gson;
import com.igexin.sdk.PushManager;
import com.umeng.analytics.MobclickAgent;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/**
 * 主页
 */
public class MainActivity extends BaseActivity {

    /**
     * Null until onPrepareViews runs, which is why the badge and refresh helpers check
     * getTabHost() for null before touching it.
     */
    private FragmentTabHost tabHost;//tab根部
    /**
     * Static, so it outlives any one instance and is readable through the static getters; it holds
     * an index from 0 to 4 in tabFragments order and is written by the tab change listener and by
     * TabActionReceiver.
     */
    private static int currentTab;//当前tab

    /**
     * Created and registered in registerTabReceiver, then unregistered in onDestroy.
     */
    private BroadcastReceiver tabReceiver = null;//tab广播接收器

    /**
     * 获取当前tab
     */
    public static int getCurrentTab() {
        return currentTab;
    }

    /**
     * 判断当前是否为消息tab
     */
    public static boolean isSnsTabSelected() {
        // Index 3 is the MessageTabFragment slot in tabFragments; the badge code below uses the
        // same hard-coded index.
        return currentTab == 3;
    }

    //******************************************************** MainActivity中处理tab切换的业务变更部分 ********************************************************//
    private int[] tabIcons = new int[]{R.drawable.main_tab_stream, R.drawable.main_tab_groups,
            R.drawable.main_tab_cos, R.drawable.main_tab_msg, R.drawable.main_tab_my};
    /**
     * Replaced by the R.array.tab_txt resource in onPrepareProperties; each title is also the
     * tab's tag, so findFragmentByTag(tabTitles[i]) finds that tab's fragment, and the resource
     * needs at least five entries or initTabs fails and the activity finishes.
     */
    private String[] tabTitles = new String[5];
    public static int defaultTab = 1;

    /**
     * A fragment's position here is its tab index; tabIcons, tabTitles, tabArgs, reportTabClick
     * and the broadcast switch all assume this same order, so reordering one means reordering all.
     */
    private List<Class<? extends BaseFragment>> tabFragments = Arrays.asList(
            StreamTabFragment.class, GroupsTabFragment.class, CosMainFragment.class, MessageTabFragment.class, MyFragment.class);
    /**
     * One empty Bundle per tab, passed to FragmentTabHost as that fragment's arguments.
     */
    private List<Bundle> tabArgs = Arrays.asList(
            new Bundle(), new Bundle(), new Bundle(), new Bundle(), new Bundle());

    /**
     * 业务启动器
     */
    private BusinessStarter businessStarter;

    /**
     * 返回app背景监听
     */
    private AppBackgroundedReceiver backgroundReceiver;

    /**
     * app前后台状态监听
     */
    private HomeWatcher appStateMonitor;
    /**
     * Both callbacks only set the "apptoback" preference to true; nothing in this class clears it.
     */
    private HomeWatcher.HomeListener appStateListener = new HomeWatcher.HomeListener() {
        @Override
        public void onHomePressed() {
            PrefUtils.putBoolean("apptoback", true);
        }

        @Override
        public void onRecentAppsPressed() {
            PrefUtils.putBoolean("apptoback", true);
        }
    };

    /**
     * 屏幕开关监听
     */
    private ScreenBroadcastReceiver screenReceiver;

    private boolean tabReadyFlag = false;
    private FragmentTabHost getTabHost() {
        return tabHost;
    }

    /**
     * 将tab控件加入布局
     */
    protected void onPrepareLayout() {
        super.onPrepareLayout();
        // The GLSurfaceView must exist in this layout before a renderer can be attached to it.
        setContentView(R.layout.tab_host);

        // Any failure while looking up or casting the gpu_view, or attaching the renderer, is
        // printed and ignored so the rest of the screen still builds.
        try {
            ((GLSurfaceView) findViewById(R.id.gpu_view)).setRenderer(new GlInfoRenderer());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 初始化tab
     */
    protected void onPrepareViews() {
        super.onPrepareViews();
        //tab控件不需滑动返回功能，在此将该功能关闭。
        setSwipeBackEnable(false);

        //初始化tab控件。
        tabHost = (FragmentTabHost) findViewById(android.R.id.tabhost);
        // setup must run before any addTab call; tab contents are placed in the realtabcontent
        // container.
        tabHost.setup(this, getSupportFragmentManager(), R.id.realtabcontent);
        TabWidget tabWidget = tabHost.getTabWidget();
        tabWidget.setDividerDrawable(null);

        // The listener is installed before initTabs adds tabs, so selections made during setup
        // also pass through it.
        getTabHost().setOnTabChangedListener(tabChangeListener);
    }

    /**
     * Left empty, so this screen takes no action when the base class signals a notify dialog
     * visibility change.
     */
    @Override
    protected void onInnerNotifyDialogVisibility() {

    }
    @Override
    protected void onPrepareProperties() {
        super.onPrepareProperties();
        // Titles must be loaded before initTabs, which uses them as tags and indicator text.
        tabTitles = getResources().getStringArray(R.array.tab_txt);

        initTabs();

        // Registered after the tabs exist, because the receiver reads tab indicator views by
        // index.
        registerTabReceiver();

        // Reset explicitly because the static value may still hold a tab from an earlier instance.
        currentTab = 0;
        getTabHost().setCurrentTab(currentTab);

        final StartConfigEntity.VersionUpadte updateEntity = RedDotManager.getVersionUpdate();

        //进入应用展示主页前，优先展示更新提示
        if (shouldShowUpdate(updateEntity)) {
            //版本更新
            RedDotManager.showVersionUpdate(MainActivity.this, updateEntity);
        }

        // Only intents that carry a non-empty scheme are forwarded as deep links.
        if (getIntent().getScheme() != null && !"".equals(getIntent().getScheme())) {
            openTimelineScheme(getIntent());
        }

        //从推送打开，需要判断特殊逻辑
        handleNotifyIntent();

        //监听home键点击
        initAppStateMonitor();

        //重启消息轮询服务
        SnsPullService.cancelAlarm(MainActivity.this, SnsPullService.class);
        // Cancelling before starting keeps a single polling alarm even when the activity is
        // recreated.
        SnsPullService.startAlarm(MainActivity.this, SnsPullService.class);

        //需要时验证手势密码
        if (LocalCacheCleaner.hasPattern(MainActivity.this)) {
            // Started on top of the main screen, so the pattern check appears before the tabs are
            // usable.
            ActivityUtils.start(this, AppConfirmPatternAcitivity.class);
        }

        //注册屏幕广播
        registerScreenReceiver();
        registerBackgroundReceiver();

        initPush();

        //启动业务
        businessStarter = new BusinessStarter();
        // Paired with unregisterAll in onDestroy.
        businessStarter.registerAll();
    }

    /**
     * Returns before any push setup when ScreenUtils.isXiaomi() is true. Below API 23 the push SDK
     * is initialized unconditionally; from API 23 on it is initialized only if
     * WRITE_EXTERNAL_STORAGE is already granted. The push intent service is registered in every
     * case that passes the first check, including when initialization was skipped.
     */
    public void initPush() {
        //初始化个推
        if(ScreenUtils.isXiaomi()){
            return;
        }
        PackageManager packageManager = getPackageManager();
        boolean permission = PackageManager.PERMISSION_GRANTED ==
                packageManager.checkPermission("android.permission.WRITE_EXTERNAL_STORAGE", getPackageName());
        packageManager.checkPermission("android.permission.READ_PHONE_STATE", getPackageName());
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            PushManager.getInstance().initialize(this.getApplicationContext(), JcnPushService.class);
        } else {
            //6.0及以上需有存储权限才初始化
            if (permission) {
                PushManager.getInstance().initialize(this.getApplicationContext(), JcnPushService.class);
            }
        }

        PushManager.getInstance().registerPushIntentService(this.getApplicationContext(), JcnPushIntentService.class);
    }

    /**
     * 监听home键点击
     */
    private void initAppStateMonitor() {
        appStateMonitor = new HomeWatcher(this);
        appStateMonitor.addListener(appStateListener);
        appStateMonitor.startWatching();
    }

    /**
     * 是否展示有新版本提示框
     *
     * @param entity 更新实体类
     * @return 是否展示有新版本提示框
     */
    private boolean shouldShowUpdate(StartConfigEntity.VersionUpadte entity) {
        // A true flag means an update download was started earlier; its id is read back to ask
        // DownloadManager for its state.
        boolean updating = PrefUtils.getBoolean("sp_versionupdate_notice_isupdating", false);
        if (updating) {
            long id = PrefUtils.getLong("sp_versionupdate_notice_id", Long.valueOf(-1));
            int state = DownloadBuilder.queryDownloadStatus(this, id);

            // A state of 0 or below (for example the -1 default id finding no download) clears the
            // flag and shows the prompt.
            if (state <= 0) {
                PrefUtils.putBoolean("sp_versionupdate_notice_isupdating", false);
                return true;
            }

            // A forced update always shows the prompt, even while its download is still running.
            if (entity != null && entity.updateType == StartConfigEntity.VersionUpadte.UPDATE_TYPE_FORCEUPDATE) {
                PrefUtils.putBoolean("sp_versionupdate_notice_isupdating", false);
                return true;
            }

            // Only a running download suppresses the prompt, and the flag is kept so the next
            // launch checks again; e.g. a non-forced update with state STATUS_RUNNING returns
            // false here.
            if (DownloadManager.STATUS_RUNNING == state) {
                //下载中，不展示
                return false;
            }

            // Any other state, such as finished or failed, clears the flag and shows the prompt.
            PrefUtils.putBoolean("sp_versionupdate_notice_isupdating", false);

            return true;
        } else {
            // With no download in progress the prompt is always requested.
            return true;
        }
    }

    /**
     * 初始化标签页
     */
    private void initTabs() {
        // Any exception while adding tabs, such as tabTitles having fewer than five entries,
        // finishes the activity instead of showing a partial tab bar.
        try {
            LayoutInflater inflater = LayoutInflater.from(this);
            for (int i = 0; i < tabFragments.size(); i++) {

                // The title doubles as the tab tag, which the tab change listener and
                // findFragmentByTag rely on.
                TabHost.TabSpec spec = tabHost.newTabSpec(tabTitles[i]).setIndicator(createTabIndicator(inflater, i));
                tabHost.addTab(spec, tabFragments.get(i), tabArgs.get(i));
            }
        } catch (Exception e) {
            e.printStackTrace();
            finish();
        }
    }


    /**
     * 创建底部标签页的标题、图标，首页标签抬起时刷新首页
     */
    private View createTabIndicator(LayoutInflater inflater, int index) {
        // Inflated with a null parent; FragmentTabHost attaches the view when the tab spec is
        // added.
        ViewGroup view = (ViewGroup) inflater.inflate(R.layout.tab_indicator, null);
        ((ImageView) view.findViewById(R.id.imageview)).setImageResource(tabIcons[index]);
        ((TextView) view.findViewById(R.id.textview)).setText(tabTitles[index]);

        if (index == 0) {
            // Only the first tab gets this listener. It returns false, so the tab still performs
            // its normal selection after the listener runs.
            view.setOnTouchListener(new View.OnTouchListener() {

                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                        // The touch listener runs before the tab's click switches tabs, so
                        // refreshHomeTab still sees the previous tab and refreshes only when home
                        // is tapped while already selected.
                        refreshHomeTab();
                    }
                    return false;
                }
            });
        }
        return view;
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Fragment fragmentTarget = null;
        // Routes each request code to the fragment that started it; codes 3006 and 11111 both go
        // to StreamFragment, and unmatched codes go nowhere beyond the super call.
        if (requestCode == 2001) {
            fragmentTarget = findFragmentByClass(GroupsTabFragment.class);
        } else if (requestCode == 3006) {
            fragmentTarget = findFragmentByClass(StreamFragment.class);
        } else if (requestCode == 5001) {
            fragmentTarget = findFragmentByClass(MyFragment.class);
        } else if (requestCode == 11111) {
            fragmentTarget = findFragmentByClass(StreamFragment.class);
        } else if (requestCode == 4000 || requestCode == 4001) {
            fragmentTarget = findFragmentByClass(MessageTabFragment.class);
        }

        if (fragmentTarget != null) {
            fragmentTarget.onActivityResult(requestCode, resultCode, data);
        }

    }

    private void notifyLogoutToFragments() {
        Fragment target = findFragmentByClass(StreamTabFragment.class);
        if (target != null && target instanceof StreamTabFragment) {
            ((StreamTabFragment) target).switchToHotTabWhenReady();
        }
    }

    /**
     * 支持子fragment深度2的视图查找
     */
    private Fragment findFragmentByClass(final Class<? extends BaseFragment> targetClass) {
        // Matches by simple-name containment rather than exact class, so any fragment whose simple
        // name contains the target's simple name counts.
        List<Fragment> parents = getSupportFragmentManager().getFragments();

        if (StringFormatUtils.isListEmpty(parents)) {
            return null;
        }

        Fragment fragment = null;

        //首次查找所有第一级视图
        for (Fragment parent : parents) {
            String parentName = parent.getClass().getSimpleName();
            String targetName = targetClass.getSimpleName();

            if (parentName.contains(targetName)) {
                //如果找到相同name的视图，则立刻返回对应视图
                fragment = parent;
                break;
            }
        }

        // StreamFragment, for example, is not a tab root, so it is found here among child
        // fragments of the tab fragments.
        if (fragment == null) {
            //如果第一级视图都没有找到，则查找所有第二级视图
            for (Fragment parent : parents) {
                List<Fragment> childrens = parent.getChildFragmentManager().getFragments();

                if (childrens != null) {
                    for (Fragment children : childrens) {
                        String childenName = children.getClass().getSimpleName();
                        String targetName = targetClass.getSimpleName();

                        if (childenName.contains(targetName)) {
                            //找到相同name的子视图，结束当前父视图的查找
                            fragment = children;
                            // This break ends only the current parent's children; the outer loop
                            // continues, so if several parents hold a match the last one scanned
                            // is returned.
                            break;
                        }
                    }
                }
            }
        }

        return fragment;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Back presses are fully delegated; the boolean from AppUtils.handleExit becomes the
            // consumed result.
            return AppUtils.handleExit();
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    /**
     * 注册屏幕广播接收器
     */
    private void registerScreenReceiver() {
        // Unregisters any earlier receiver first so the same screen events are never registered
        // twice.
        if (screenReceiver != null) {
            unregisterReceiver(screenReceiver);
            screenReceiver = null;
        }
        screenReceiver = new ScreenBroadcastReceiver();

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_SCREEN_OFF);
        intentFilter.addAction(Intent.ACTION_SCREEN_ON);

        try {
            registerReceiver(screenReceiver, intentFilter);
        } catch (SecurityException e) {
            // A SecurityException is reported as an app_error event and the screen continues
            // without the receiver.
            EventReporter.reportEventLabel(this, "app_error", "reg_screen");
            e.printStackTrace();
        }
    }

    /**
     * 注销屏幕广播接收器
     */
    public void unregisterScreenReceiver() {
        unregisterReceiver(screenReceiver);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Both offsets must be non-zero; they are then passed as the enter and exit animation
        // resources and reset so they apply only once.
        if (ScrollOffset.offsetX != 0 && ScrollOffset.offsetY != 0) {
            overridePendingTransition(ScrollOffset.offsetX, ScrollOffset.offsetY);
            ScrollOffset.reset();
        }
    }

    private void refreshHomeTab() {
        if (getTabHost() == null) {
            Logger.log(TAG, "mTabhost is null");
            return;
        }
        // Refreshes only when the home tab is already current; the fragment is looked up by its
        // title tag.
        if (getTabHost().getCurrentTab() != 0) return;
        Fragment streamFrag = getSupportFragmentManager().findFragmentByTag(tabTitles[0]);
        if (streamFrag != null && streamFrag instanceof StreamTabFragment) {
            ((StreamTabFragment) streamFrag).refreshCurrent();
        }
    }

    /**
     * 更新消息的红点小图标
     */
    private void updateMessageReadPoint() {
        if (getTabHost() == null) {
            Logger.log(TAG, "mTabhost is null");
            return;
        }
        // Skipped on the message tab itself, where the badge is hidden instead.
        if (getTabHost().getCurrentTab() == 3) {
            return;
        }
        Fragment timelineFrag = getSupportFragmentManager().findFragmentByTag(tabTitles[3]);

        if (timelineFrag != null && timelineFrag instanceof MessageTabFragment) {
            int selectIndex = ((MessageTabFragment) timelineFrag).getTotalUnread();

            TabWidget tabWidget = getTabHost().getTabWidget();
            View view = tabWidget.getChildTabViewAt(3);
            ImageView img = (ImageView) view.findViewById(R.id.tab_indicator_readpoint);
            TextView msgChildNum = (TextView) view.findViewById(R.id.tab_indicator_msg_num_txt);
            // The dot appears only when there are unread items and the numeric badge is not
            // already showing, so the count takes precedence; this method never hides the dot.
            if (selectIndex > 0 && msgChildNum.getVisibility() != View.VISIBLE) {
                img.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * 取消消息的红点小图标
     */
    public void clearMessageReadPoint() {
        if (getTabHost() == null) {
            Logger.log(TAG, "Tabhost is null");
            return;
        }
        TabWidget tabWidget = getTabHost().getTabWidget();
        if (tabWidget == null) {
            return;
        }
        // Each lookup is null-checked so a missing widget or view just ends the call; only the dot
        // is hidden, not the number badge.
        View view = tabWidget.getChildTabViewAt(3);
        if (view == null) {
            return;
        }
        View img = view.findViewById(R.id.tab_indicator_readpoint);
        if (img != null) {
            img.setVisibility(View.GONE);
        }
    }

    /**
     * 隐藏当前tab的红点提示
     */
    public void hideCurrentTabReadPoint() {
        if (getTabHost() == null) {
            Logger.log(TAG, "Tabhost is null");
            return;
        }
        TabWidget tabWidget = getTabHost().getTabWidget();
        if (tabWidget == null) {
            return;
        }
        // Unlike clearMessageReadPoint, this targets whichever tab is current and hides both the
        // dot and the count.
        View view = tabWidget.getChildTabViewAt(getTabHost().getCurrentTab());
        if (view == null) {
            return;
        }
        View readPoint = view.findViewById(R.id.tab_indicator_readpoint);
        if (readPoint != null) {
            readPoint.setVisibility(View.GONE);
        }
        TextView msgNumTxt = (TextView) view.findViewById(R.id.tab_indicator_msg_num_txt);
        if (msgNumTxt != null) {
            msgNumTxt.setVisibility(View.GONE);
        }
    }

    /**
     * tab切换监听
     */
    private TabHost.OnTabChangeListener tabChangeListener = new TabHost.OnTabChangeListener() {
        @Override
        public void onTabChanged(String tabId) {
            // tabId is the tab's title tag; the first title that contains it wins, so if one title
            // contained another's text the lower index would be chosen.
            for (int i = 0, size = tabTitles.length; i < size; i++) {
                if (tabTitles[i].contains(tabId)) {
                    // currentTab is updated before reporting so reportTabClick and other readers
                    // see the new index.
                    currentTab = i;
                    reportTabClick(currentTab);
                    if (currentTab != 3) {
                        updateMessageReadPoint();
                    }
                    if (currentTab == 3) {
                        hideCurrentTabReadPoint();
                    }

                    // Posted after badge handling on every recognised tab change.
                    TabStatsHelper.post();
                    return;
                }
            }

        }
    };

    //******************************************************** MainActivity中处理tab切换的业务变更部分 ********************************************************//


    @Override
    protected void onDestroy() {
        // Undoes what onPrepareProperties set up: the polling alarm, tab receiver, home watcher,
        // screen and background receivers, and business registrations.
        super.onDestroy();
        EventBusHelper.getInstance().removeActivity(this);

        SnsPullService.cancelAlarm(MainActivity.this, SnsPullService.class);

        this.unregisterReceiver(tabReceiver);

        releaseAppStateMonitor();

        HostResolver.release();

        CacheUtils.release();

        UploadManager.release();

        //注销屏幕广播
        unregisterScreenReceiver();
        unregisterBackgroundReceiver();

        //关闭业务
        if (businessStarter != null) {
            businessStarter.unregisterAll();
        }
    }


    private void releaseAppStateMonitor() {
        // Removes the listener before stopping so no callbacks arrive after teardown.
        if (appStateMonitor != null) {
            appStateMonitor.removeListener(appStateListener);
            appStateMonitor.stopWatching();
        }
    }


    private void handleNotifyIntent() {

        // The "notify-intent" extra holds a JSON NotifyEntity from a push click; without it the
        // launch is counted as an ordinary landing with type 0.
        String notifyMessage = getIntent().getStringExtra("notify-intent");
        if (TextUtils.isEmpty(notifyMessage)) {
            //统计导航落地
            HashMap<String, String> mapNotitys = new HashMap<>();
            mapNotitys.put("type", "0");
            EventReporter.reportEventWithParams(JcnApplication.getContext(), "notice_landing", mapNotitys);
            return;
        }

        try {
            NotifyEntity notifyEntity = new Gson().fromJson(notifyMessage, NotifyEntity.class);
            if (notifyEntity == null) {
                return;
            }

            // OP picks the action: a scheme opens SC through ACTION_VIEW after a stats request,
            // while a detail opens DetailActivity with ID after a click record.
            if (NotifyEntity.OPENTYPE_SCHEME.equals(notifyEntity.OP)) {
                final String scheme = notifyEntity.SC;
                if (TextUtils.isEmpty(scheme)) {
                    return;
                }

                final String schemeLoadUrl = StatsRecorder.buildPushClickUrl(scheme, ActionFrom.Notice);
                if (!TextUtils.isEmpty(schemeLoadUrl)) {
                    StatsRecorder.sendRequest(this, schemeLoadUrl);
                }

                Intent schemeIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(scheme));
                // NEW_TASK lets the target start from this launch path in its own task.
                schemeIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(schemeIntent);
            } else if (NotifyEntity.OPENTYPE_DETIAL.equals(notifyEntity.OP)) {
                Intent intent = new Intent();

                StatsRecorder.sendClick(notifyEntity.TP, notifyEntity.ID, ActionFrom.Notice);
                intent.setClass(MainActivity.this, DetailActivity.class);
                intent.putExtra("detail-intent", notifyEntity.ID);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                startActivity(intent);
            }
        } catch (Exception e) {
            // Any failure, such as malformed JSON or no activity for the scheme, is reported to
            // MobclickAgent together with the raw message.
            MobclickAgent.reportError(this, "dealNotifyClick and Message is : " + notifyMessage);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // When the "home-reset" preference is set, the broadcast goes to this activity's own
        // TabActionReceiver, which switches to tab 0.
        if (PrefUtils.getBoolean("home-reset", false)) {
            sendBroadcast(new Intent("cn.j.hers.tabnew"));
        }
        recordLandingFromIntent(intent);
    }

    /**
     * 从intent中记录导航点击
     */
    private void recordLandingFromIntent(Intent intent) {

        // A landing is recorded only when the "record_um_empty_key" extra is non-empty.
        if (intent != null && !TextUtils.isEmpty(intent.getStringExtra("record_um_empty_key"))) {
            EventReporter.reportEventKeyValue(JcnApplication.getInstance(), "notice_landing", "type", "0");
        }
    }


    private void openTimelineScheme(Intent intent) {
        // The incoming intent is reused and retargeted with setClass, so its scheme, data and
        // extras reach TimelineListActivity unchanged.
        String action = intent.getScheme();
        String data = intent.getDataString();
        try {
            // Both scheme and data string must be non-empty before forwarding.
            if (!TextUtils.isEmpty(action) && !TextUtils.isEmpty(data)) {
                intent.setClass(getApplicationContext(), TimelineListActivity.class);
                startActivity(intent);
            }
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * 注册广播接收。
     */
    private void registerTabReceiver() {
        tabReceiver = new TabActionReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("cn.j.hers.tabnew");
        filter.addAction("cn.j.hers.tabsearch");
        filter.addAction("cn.j.hers.tabshiyi");
        filter.addAction("cn.j.hers.tabmy");
        filter.addAction("cn.j.hers.tabsns");
        filter.addAction("action_pull_msg_hers");
        filter.addAction("cn.j.hers.maintabhidden");
        filter.addAction("cn.j.hers.LOGOUT");
        filter.addAction("cn.j.hers.CANCEL_READPOINT");
        try {
            // Android 13 and later accept an export flag; RECEIVER_NOT_EXPORTED limits delivery to
            // broadcasts sent from within this app.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                registerReceiver(tabReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
            } else {
                registerReceiver(tabReceiver, filter);
            }
        } catch (SecurityException e) {
            // A SecurityException is reported and swallowed, leaving the screen without tab
            // broadcasts.
            EventReporter.reportEventLabel(this, "app_error", "reg_actiongo");
            e.printStackTrace();
        }

    }

    /**
     * 跳转到某个Tab的广播
     */
    private class TabActionReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Message pull results carry a PullEntity in the "bean" extra; they are ignored while
            // the message tab is open or when conditonValue is 0.
            if (intent.getAction().equals("action_pull_msg_hers")) {
                PullEntity entity = (PullEntity) intent.getSerializableExtra("bean");
                if (entity == null) {
                    return;
                }

                FragmentTabHost tabhost = getTabHost();
                if (tabhost == null) {
                    return;
                }

                int current = tabhost.getCurrentTab();
                TabWidget tabWidget = tabhost.getTabWidget();

                if (current != 3 && entity.showCondition.conditonValue != 0) {
                    //在其他tab暂时亮起消息红点提示
                    View view = tabWidget.getChildTabViewAt(3);
                    ImageView img = (ImageView) view.findViewById(R.id.tab_indicator_readpoint);
                    TextView msgChildNum = (TextView) view.findViewById(R.id.tab_indicator_msg_num_txt);
                    // cueWay 4 shows the plain dot unless a count is already visible; cueWay 7
                    // swaps the dot for a numeric count.
                    if (entity.cueWay == 4 && msgChildNum.getVisibility() != View.VISIBLE) {
                        img.setVisibility(View.VISIBLE);
                    } else if (entity.cueWay == 7) {
                        // 有新消息
                        img.setVisibility(View.GONE);
                        msgChildNum.setVisibility(View.VISIBLE);

                        long count = entity.showCondition.conditonValue;
                        String msgNum;

                        //最多显示99
                        if (count > 99) {
                            msgNum = "99";
                        } else {
                            msgNum = count + "";
                        }

                        msgChildNum.setText(msgNum);
                    }
                }

            } else if (intent.getAction().equals("cn.j.hers.maintabhidden")) {
                // The tab bar is shown only for a positive ei_tab_visable; a missing extra
                // defaults to 0 and hides it.
                boolean isVisable = intent.getIntExtra("ei_tab_visable", 0) > 0;
                if (isVisable) {
                    getTabHost().getTabWidget().setVisibility(View.VISIBLE);
                } else {
                    getTabHost().getTabWidget().setVisibility(View.GONE);
                }
            } else if (intent.getAction().equals("cn.j.hers.LOGOUT")) {
                notifyLogoutToFragments();
            } else if (intent.getAction().equals("cn.j.hers.CANCEL_READPOINT")) {
                clearMessageReadPoint();
            } else {
                // Any tab-switch action first makes the bar visible again, since an earlier
                // maintabhidden broadcast may have hidden it.
                getTabHost().getTabWidget().setVisibility(View.VISIBLE);
                switch (intent.getAction()) {
                    case "cn.j.hers.tabnew":
                        currentTab = 0;
                        break;
                    case "cn.j.hers.tabsearch":
                        currentTab = 1;
                        break;
                    case "cn.j.hers.tabshiyi":
                        currentTab = 2;
                        break;
                    case "cn.j.hers.tabsns":
                        currentTab = 3;
                        break;
                    case "cn.j.hers.tabmy":
                        currentTab = 4;
                        break;
                    default:
                        break;
                }
                // setCurrentTab fires the tab change listener when the tab actually changes, which
                // reports the click and updates badges.
                getTabHost().setCurrentTab(currentTab);
                updateMessageReadPoint();
            }
        }

    }

    @Override
    protected void onResume() {
        super.onResume();

        // inForeground is changed only through setInForeground; while it is false, each resume
        // announces the main tab as visible.
        if (!inForeground) {
            //通知app切换前后台
            AppUtils.sendMainTabVisible(this, true);
        }
    }

    //******************************************************** 统计前后台事件区域 ********************************************************//
    /**
     * app是否处于前台
     */
    private static boolean inForeground = false;
    public static void setInForeground(boolean inForeground) {
        MainActivity.inForeground = inForeground;
    }
    //******************************************************** 统计前后台事件区域 ********************************************************//


    //******************************************************** 统计点击tab事件区域 ********************************************************//
    public static void reportTabClick(int index) {

        // An index outside 0 to 4 still reports tab_click, but with an empty parameter map.
        HashMap<String, String> map = new HashMap<>();
        switch (index) {

            //首页
            case 0:
                map.put("type", "home");
                break;
            // 群组
            case 1:
                map.put("type", "group");
                break;
            //cos
            case 2:
                map.put("type", "dressing");
                break;
            // 消息
            case 3:
                map.put("type", "message");
                break;
            // 我的
            case 4:
                map.put("type", "my");
                break;
            default:
                break;
        }

        //统计底部点击
        Logger.log("UmMobclickAgent", "tab_click");
        EventReporter.reportEventWithParams(JcnApplication.getContext(), "tab_click", map);
    }
    //******************************************************** 统计点击tab事件区域 ********************************************************//

    @Override
    protected void onBackgroundAwake() {
        super.onBackgroundAwake();
        Logger.log(TAG, "onBackgroundAwake");

        // Background wake handling is skipped while a plugin is running.
        if (!JcnPluginManager.getInstance().isRunningPlugin()) {
            AppUtils.handleBackgroundAwake();
        }
    }


    /**
     * 注册App返回背景时接收器
     */
    private void registerBackgroundReceiver() {
        backgroundReceiver = new AppBackgroundedReceiver();

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("action_app_backgrounded");
        intentFilter.addAction("action_app_foregrounded");

        try {
            // Registered on the application context, so unregisterBackgroundReceiver must use the
            // same context; failures are only printed.
            getApplicationContext().registerReceiver(backgroundReceiver, intentFilter);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void unregisterBackgroundReceiver() {
        if (backgroundReceiver != null) {
            // Unregistering can throw if registration had failed; that is caught and printed.
            try {
                getApplicationContext().unregisterReceiver(backgroundReceiver);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
    /**
     * The View parameter fits a layout onClick handler; it opens MMPhotoActivity with a photo
     * path, a folder path and a fixed 622 by 848 size in the "tb" bundle.
     */
    public void onTestMMPhotoActivity(View view) {
        Bundle bundle = new Bundle();
        bundle.putString("tsmmphto_photo", Environment.getExternalStorageDirectory() + "/test.jpg");
        bundle.putString("tsmmphto_zip", Environment.getExternalStorageDirectory() + "/ar_tiezhi_tmp/test");
        bundle.putInt("tsmmphto_width", 622);
        bundle.putInt("tsmmphto_height", 848);

        Intent stickIntent = new Intent(this, MMPhotoActivity.class);
        stickIntent.putExtra("tb", bundle);
        startActivity(stickIntent);
    }
}
