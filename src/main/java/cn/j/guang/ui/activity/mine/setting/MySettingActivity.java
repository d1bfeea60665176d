/*
 * Builds one of three settings lists chosen by the show_type extra: 0 gives the general page, 1
 * the privacy page and 2 the account page. Each page is a list of MenuLinkEntity rows that
 * initMenuItems fills and MenuLinkAdapter draws. Switch taps go through onToggleClick to
 * SettingPresenter, and its view callbacks (onToggleResult, restoreToggle, onOperationFail,
 * showError) close the shared loading dialog and update the row. Logout goes through
 * AccountPresenter and ends in onLogoutSuccess. Measuring and clearing the cache run on plain
 * threads and post their row updates back to the UI thread.
 */
package cn.j.guang.ui.activity.mine.setting;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import cn.j.guang.R;
import cn.j.guang.library.util.ActivityUtils;
import cn.j.guang.library.util.ScreenUtils;
import cn.j.guang.library.util.Logger;
import cn.j.guang.library.util.PrefUtils;
import cn.j.guang.ui.activity.BaseActivity;
import cn.j.guang.ui.activity.mine.ModifyNickActivity;
import cn.j.guang.ui.activity.mine.MineNavigator;
import cn.j.guang.ui.activity.setting.patternlock.AppSetPatternActivity;
import cn.j.guang.ui.adapter.setting.MenuLinkAdapter;
import cn.jalrevik.guang.utils.AppInitializer;
import cn.jalrevik.guang.utils.ToastUtils;
import cn.talrolor.hers.business.login.UserSession;
import cn.j.hers.business.util.EventReporter;
import cn.j.hers.business.util.LocalCacheCleaner;
import cn.j.hers.business.model.my.MenuLinkEntity;
import cn.j.hers.business.model.user.Account;
import cn.j.hers.business.presenter.account.AccountPresenter;
import cn.j.hers.business.presenter.login.view.LoginCallback;
import cn.j.hers.business.presenter.account.view.LogoutView;
import cn.j.hers.business.presenter.my.setting.SettingPresenter;
import cn.j.hers.business.presenter.my.setting.view.SettingView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.zcw.togglebutton.ToggleButton;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 设置页：根据 show_type 显示通用、隐私或账号设置
 *
 */
public class MySettingActivity extends BaseActivity implements LogoutView, SettingView {

    private ListView listView = null;
    private RelativeLayout mainLayout = null;
    private MenuLinkAdapter menuAdapter = null;
    private List<MenuLinkEntity> menuList = null;
    private Button logoutButton;
    /**
     * Optional rows passed in the intent under bean and beanAboutus; only the general page uses
     * them, appending them after its fixed rows.
     */
    private MenuLinkEntity linkEntity = null;
    private MenuLinkEntity aboutUsEntity = null;
    /**
     * The clear-cache row; CacheSizeTask writes its cacheSize on a worker thread, and
     * ClearCacheTask blanks it on the UI thread.
     */
    private MenuLinkEntity cacheEntity = null;
    /**
     * Last privacy values received from the server, mirrored into rows 0 and 1 of the privacy
     * list.
     */
    private int personalNewsStatus = 0;
    private int personalAttentionStatus = 0;
    private SettingPresenter settingPresenter;
    /**
     * Read from preferences only in onCreate, so a change stored while this screen is open appears
     * only when the screen is created again.
     */
    private boolean hasBindMobile;
    private String bindMobile;
    private String kefuSchema;
    /**
     * Expected to be 0, 1 or 2; any other value leaves the list empty and no title is shown.
     */
    private int showType = 0;
    private AccountPresenter accountPresenter;
    /**
     * Set only by a 200 result for request 101; it suppresses the success toast and makes
     * onLogoutSuccess return 200 instead of RESULT_OK.
     */
    private boolean logoutRequested;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        showType = getIntent().getIntExtra("show_type", 0);
        linkEntity = (MenuLinkEntity) getIntent().getSerializableExtra("bean");
        aboutUsEntity = (MenuLinkEntity) getIntent().getSerializableExtra("beanAboutus");
        hasBindMobile = PrefUtils.get("my_has_bind_mobile", false);
        bindMobile = PrefUtils.get("my_bind_mobile", "");
        kefuSchema = PrefUtils.get("my_kefu_schema", "");

        setContentView(R.layout.activity_tab_my_setting);

        settingPresenter = new SettingPresenter(this);
        accountPresenter = new AccountPresenter();
        accountPresenter.setLogoutView(this);
        // Relies on menuList and menuAdapter already existing; both are created in initWidget.
        initMenuItems();
    }

    @Override
    protected void initHeader() {
        // The title follows showType, while the back button always just finishes the screen.
        if (showType == 0) {
            showTitle(getString(R.string.tab_my_setting));
        } else if (showType == 1) {
            showTitle(getString(R.string.tab_my_setting_yinsi));
        } else if (showType == 2) {
            showTitle(getString(R.string.profile_set_account));
        }

        showLeftBackButton(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }

    @Override
    protected void initWidget() {
        logoutButton = (Button) findViewById(R.id.btn_profile_loginout);
        mainLayout = (RelativeLayout) findViewById(R.id.layout_activity_setting_mainui);
        mainLayout.setVisibility(View.VISIBLE);

        listView = (ListView) findViewById(R.id.lv_setting);
        menuList = new ArrayList<MenuLinkEntity>();
        menuAdapter = new MenuLinkAdapter(this, menuList, adapterListener);
        listView.setAdapter(menuAdapter);

        // On the general page only, a long press on the page background opens the network
        // diagnosis screen; returning false leaves the long click unconsumed.
        if(showType==0) {
            mainLayout.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    NetTestActivity.start(MySettingActivity.this);
                    return false;
                }
            });
        }

    }

    // 检查完修改昵称
    @Override
    public void onNickCountLoaded(JSONObject apiReturn) {
        try {
            // A nonzero errcode shows the server's errMessage. Otherwise data.lastCount decides: 2
            // opens ModifyNickActivity with 2, and 0 or less shows the no-changes toast. A missing
            // key ends in the JSONException branch with a generic error.
            if (apiReturn.getInt("errcode") != 0) {
                ToastUtils.showToast(this, apiReturn.getString("errMessage"));
            } else {
                JSONObject data = apiReturn.getJSONObject("data");
                int nickCount = data.getInt("lastCount");
                if (nickCount > 0) {
                    ModifyNickActivity.start(this, nickCount);
                } else {
                    showToast(R.string.profile_mod_nickname_neg);
                }
            }
        } catch (JSONException e) {
            showToast(R.string.common_alert_unknownerror);
        }
    }

    @Override
    public void showLoadError(String errMsg) {
        // errMsg is ignored; a generic error toast is shown instead.
        showToast(R.string.common_alert_unknownerror);
    }

    @Override
    public void onLogoutSuccess() {
        // A quiet logout started from onActivityResult skips the toast; a tap on the button shows
        // it.
        if(!logoutRequested) {
            showToast("退出登录成功");
        }
        Account.logout();
        // -1 is the value of Activity.RESULT_OK; 200 tells the caller the logout came from the
        // request-101 flow.
        setResult(logoutRequested?200:-1);
        finish();
        // finish() only schedules the close, so the LOGOUT broadcast below is still sent.
        Intent intent = new Intent("cn.j.hers.LOGOUT");
        sendBroadcast(intent);
    }

    @Override
    public void showMessage(String msg) {
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onPersonalSettingLoaded(JsonObject apiReturn) {
        Logger.logDebug("api", "apiReturn" + apiReturn);
        // A null body, or a missing personalNewsStatus or personalAttentionStatus, aborts before
        // anything is written, so the ad and content values are dropped as well.
        if (null == apiReturn) {
            return;
        }

        JsonElement jeNewsStatus = apiReturn.get("personalNewsStatus");
        if (null == jeNewsStatus) {
            return;
        }

        JsonElement jeAttStatus = apiReturn.get("personalAttentionStatus");
        if (null == jeAttStatus) {
            return;
        }
        JsonElement jeAdStatus = apiReturn.get("recommendAdStatus");
        if (null != jeAdStatus) {

            // Saved so that initMenuItems can show the value at once the next time the page opens.
            PrefUtils.put("setting_ad_on", jeAdStatus.getAsInt());
            // Assumes the privacy layout, where the ad and content rows are always the last two.
            // With the lock row the list has 7 entries, so index 5 is ad and 6 is content; without
            // it they are 4 and 5.
            menuList.get(menuList.size() - 2).isToggonOn=jeAdStatus.getAsInt();
        }

        JsonElement jeContentStatus = apiReturn.get("recommendContentStatus");
        if (null != jeContentStatus) {

            PrefUtils.put("setting_content_on", jeContentStatus.getAsInt());
            menuList.get(menuList.size() - 1).isToggonOn=jeContentStatus.getAsInt();
        }

        personalNewsStatus = jeNewsStatus.getAsInt();
        personalAttentionStatus = jeAttStatus.getAsInt();

        // Index 0 is the follow row and 1 is the news row, built in that order for show_type 1.
        menuList.get(0).isToggonOn = personalAttentionStatus;
        menuList.get(1).isToggonOn = personalNewsStatus;

        menuAdapter.notifyDataSetChanged();

    }

    @Override
    public void onToggleResult(JsonObject apiReturn, MenuLinkEntity entity,
                               ToggleButton toggle, int newValue) {
        Logger.logDebug("api", "apiReturn" + apiReturn);
        // Closes the dialog opened in onToggleClick first; a null reply leaves both the row and
        // the switch as they were.
        ActivityUtils.dismissDialog(mLoadingDialog);
        if (apiReturn != null) {

            // On failure the shown text comes from data.alert. On success the row takes newValue
            // and the switch is set to match, b() for 1 and c() for anything else.
            if (apiReturn.get("errcode").getAsInt() != 0) {
                ToastUtils
                        .showDakaToast(
                                this,
                                apiReturn.get("data").getAsJsonObject()
                                        .get("alert").getAsString());
            } else {
                entity.isToggonOn = newValue;
                if(entity.isToggonOn==1) {
                    toggle.b();
                }else{
                    toggle.c();
                }
            }
        }
    }

    @Override
    public void onOperationFail() {
        // Only closes the dialog and shows a toast; unlike restoreToggle, it does not reset the
        // switch.
        ActivityUtils.dismissDialog(mLoadingDialog);
        ToastUtils.showToast(this, "操作失败");
    }

    @Override
    public void restoreToggle(MenuLinkEntity entity, ToggleButton toggle) {
        ActivityUtils.dismissDialog(mLoadingDialog);
        // Reapplies the row's stored value to the switch, using the same b()/c() choice as
        // onToggleResult.
        if(entity.isToggonOn==1) {
            toggle.b();
        }else{
            toggle.c();
        }
    }

    @Override
    public void showError(String error) {
        ActivityUtils.dismissDialog(mLoadingDialog);
        ToastUtils.showDakaToast(this, error);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Rechecked on every resume, so the logout button follows the login state after the user
        // returns from other screens; it appears only on the general page.
        if (showType == 0 && UserSession.isLoggedIn()) {
            logoutButton.setVisibility(View.VISIBLE);
        } else {
            logoutButton.setVisibility(View.GONE);
        }
        if(menuAdapter!=null) {
            menuAdapter.notifyDataSetChanged();
        }
    }

    public void initMenuItems() {
        // Clearing first means a repeated call does not duplicate rows.
        menuList.clear();

        if (showType == 0) {

            MenuLinkEntity notify = new MenuLinkEntity(
                    getString(R.string.setting_notify),
                    MenuLinkEntity.STYLE_RIGHT_GO);
            menuList.add(notify);

            MenuLinkEntity privacyMenu = new MenuLinkEntity(
                    getString(R.string.tab_my_setting_yinsi),
                    MenuLinkEntity.STYLE_RIGHT_GO);
            // A nonempty login origin adds the privacy, account and watermark rows. Otherwise only
            // the privacy row follows notify, and it is marked isGroupLast.
            if (!TextUtils.isEmpty(UserSession.getOrigin())) {
                menuList.add(privacyMenu);

                // An unbound phone gives the account row the STYLE_BIND_MOBILE style.
                int accountRedType = MenuLinkEntity.STYLE_RIGHT_GO;
                if (hasBindMobile) {
                    accountRedType = MenuLinkEntity.STYLE_RIGHT_GO;
                } else {
                    accountRedType = MenuLinkEntity.STYLE_BIND_MOBILE;
                }
                MenuLinkEntity account = new MenuLinkEntity(
                        getString(R.string.profile_set_account), accountRedType);
                account.isGroupLast = true;
                account.hasBind = hasBindMobile;
                account.mobile = bindMobile;
                account.schemeData = kefuSchema;
                menuList.add(account);

                MenuLinkEntity sy_setting = new MenuLinkEntity(
                        getString(R.string.profile_sy_setting),
                        MenuLinkEntity.STYLE_TOGGLE_BTN);
                // The watermark switch defaults to 1 when no preference is stored.
                int toggleOn = PrefUtils.get("setting_watermark_on", 1);
                sy_setting.isToggonOn = toggleOn;
                sy_setting.isGroupLast = true;
                menuList.add(sy_setting);
            } else {
                privacyMenu.isGroupLast = true;
                menuList.add(privacyMenu);
            }

            // Rows supplied in the intent sit between the settings rows and the cache row.
            if (linkEntity != null) {
                menuList.add(linkEntity);
            }
            if (aboutUsEntity != null) {
                menuList.add(aboutUsEntity);
                aboutUsEntity.isGroupLast = true;
            }

            cacheEntity = new MenuLinkEntity("清除缓存", MenuLinkEntity.STYLE_GREY_DESCPTI0ON);
            // Stays false until CacheSizeTask finishes and posts its UI update.
            cacheEntity.cacheCaled = false;
            menuList.add(cacheEntity);

            menuAdapter.notifyDataSetChanged();

            new Thread(new CacheSizeTask()).start();
        } else if (showType == 1) {

            MenuLinkEntity follow = new MenuLinkEntity("允许查看我的关注",
                    MenuLinkEntity.STYLE_TOGGLE_BTN);

            MenuLinkEntity nstatus = new MenuLinkEntity("允许查看我的动态",
                    MenuLinkEntity.STYLE_TOGGLE_BTN);

            MenuLinkEntity pstatus = new MenuLinkEntity("不让她看我的动态",
                    MenuLinkEntity.STYLE_RIGHT_GO);

            MenuLinkEntity blockList = new MenuLinkEntity("屏蔽用户列表",
                    MenuLinkEntity.STYLE_RIGHT_GO);

            blockList.isGroupLast = true;

            menuList.add(follow);
            menuList.add(nstatus);
            menuList.add(pstatus);
            menuList.add(blockList);

            // The pattern-lock row is added only above API level 13. Without it, a 3004 result
            // finds no row and shows the failure toast.
            int sdkVersion = ScreenUtils.getSdkInt();
            int minSdkVersion = 13;
            if (sdkVersion > minSdkVersion) {
                MenuLinkEntity lockPattern = new MenuLinkEntity("锁屏密码",
                        MenuLinkEntity.STYLE_TOGGLE_BTN);

                boolean opend = LocalCacheCleaner
                        .hasPattern(this);
                lockPattern.isToggonOn = (opend ? 1 : 0);
                lockPattern.isGroupLast = true;
                menuList.add(lockPattern);
            }

            MenuLinkEntity adEntity = new MenuLinkEntity(
                    getString(R.string.personalise_ad),
                    MenuLinkEntity.OPEN_RECOMMEND_AD);
            adEntity.isGroupLast = true;
            // The saved preference value shows at once; loadConfig later replaces it through
            // onPersonalSettingLoaded.
            adEntity.isToggonOn = PrefUtils.get("setting_ad_on", 0);
            menuList.add(adEntity);

            MenuLinkEntity contentEntity = new MenuLinkEntity(
                    getString(R.string.personalise_content),
                    MenuLinkEntity.OPEN_RECOMMEND_AD);
            // 开关
            contentEntity.isToggonOn = PrefUtils.get("setting_content_on", 0);
            contentEntity.isGroupLast = true;
            menuList.add(contentEntity);

            settingPresenter.loadConfig();
            menuAdapter.notifyDataSetChanged();
        } else if (showType == 2) {
            int bindType = 0;
            if (hasBindMobile) {
                bindType = 0;
            } else {
                bindType = 4;
            }
            MenuLinkEntity bind = new MenuLinkEntity(
                    getString(R.string.title_binding_phone), bindType);
            bind.hasBind = hasBindMobile;
            bind.mobile = bindMobile;
            bind.schemeData = kefuSchema;
            menuList.add(bind);

            MenuLinkEntity nick = new MenuLinkEntity(
                    getString(R.string.profile_mod_nickname),
                    0);

            MenuLinkEntity pass = new MenuLinkEntity(
                    getString(R.string.profile_mod_pwd),
                    0);
            pass.isGroupLast = true;

            // Origins matching Account.ORIGIN_QQ, ORIGIN_WEIBO or ORIGIN_WX (case-insensitive) get
            // only the nickname row, and only when a name exists. Other origins get the nickname
            // row under the same condition plus the password row. An empty origin gets neither.
            final String platForm = UserSession.getOrigin();
            if (!TextUtils.isEmpty(platForm)) {
                if (Account.ORIGIN_QQ.equalsIgnoreCase(platForm) ||Account.ORIGIN_WEIBO.equalsIgnoreCase(platForm)|| Account.ORIGIN_WX.equalsIgnoreCase(platForm)) {
                    if (!TextUtils.isEmpty(UserSession.getName())) {
                        nick.isGroupLast = true;
                        menuList.add(nick);
                    }
                } else {
                    if (!TextUtils.isEmpty(UserSession.getName())) {
                        menuList.add(nick);
                    }
                    menuList.add(pass);
                }
            }

            MenuLinkEntity clearAccount = new MenuLinkEntity(
                    getString(R.string.clear_account_title),
                    0);
            // The clear-account row is added whatever the origin.
            menuList.add(clearAccount);

        }
    }

    @Override
    protected void initListener() {
        // Requires initWidget to have set logoutButton.
        logoutButton.setOnClickListener(logoutClickListener);
    }

    /**
     * Callbacks from the adapter's rows; switch taps are forwarded to onToggleClick.
     */
    MenuLinkAdapter.Listener adapterListener = new MenuLinkAdapter.Listener() {
        @Override
        public void onToggle(MenuLinkEntity entity, ToggleButton toggle) {
            onToggleClick(entity, toggle);
        }

        @Override
        public void onCacheClear() {
            // The dialog stored here is closed by ClearCacheTask once clearing finishes.
            mLoadingDialog = ActivityUtils.showLoadingDialog(MySettingActivity.this);
            new Thread(new ClearCacheTask()).start();
        }

        @Override
        public void onNickNameChange() {
            // When logged in, this calls checkNickName, and onNickCountLoaded handles the reply.
            // Otherwise it opens login and repeats the check only if the session is logged in
            // afterwards.
            if (UserSession.isLoggedIn()) {
                settingPresenter.checkNickName();
            } else {
                MineNavigator.getInstance().openLogin(MySettingActivity.this,
                        new LoginCallback() {
                            @Override
                            public void onLoginSuccess() {
                                if (UserSession.isLoggedIn()) {
                                    settingPresenter
                                            .checkNickName();
                                }
                            }

                            @Override
                            public void onLoginFail() {

                            }
                        });
            }
            // Reported on every tap, before any login has completed.
            EventReporter.reportEventType(MySettingActivity.this, "nick_name_modify", "click ");
        }
    };

    private View.OnClickListener logoutClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // A normal logout leaves logoutRequested false, so onLogoutSuccess shows the toast and
            // returns RESULT_OK.
            accountPresenter.logout();
        }
    };

    /**
     * Computes the cache size text off the main thread, then marks the row as calculated and
     * refreshes the list on the UI thread.
     */
    class CacheSizeTask implements Runnable {

        @Override
        public void run() {
            cacheEntity.cacheSize = AppInitializer.getCacheSizeText(MySettingActivity.this);
            runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    cacheEntity.cacheCaled = true;
                    menuAdapter.notifyDataSetChanged();
                }
            });
        }
    }

    /**
     * Clears the cache on a worker thread; the UI part then closes the loading dialog, blanks the
     * size text and confirms with a toast.
     */
    class ClearCacheTask implements Runnable {

        @Override
        public void run() {
            AppInitializer.clearCache(MySettingActivity.this);
            runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    ActivityUtils.dismissDialog(mLoadingDialog);
                    cacheEntity.cacheSize = "";
                    menuAdapter.notifyDataSetChanged();
                    ToastUtils.showToast(MySettingActivity.this, "清除缓存成功");
                }
            });
        }
    }

    public void onToggleClick(MenuLinkEntity entity, ToggleButton toggle) {
        if ("锁屏密码".equals(entity.title)) {
            // When toggle.a() is false, this opens pattern setup with request 3004 and leaves the
            // row unchanged until onActivityResult. Otherwise it clears the stored pattern and
            // sets the row to 0 at once.
            if (!toggle.a()) {
                ActivityUtils.startActivityForResult(MySettingActivity.this, AppSetPatternActivity.class, 3004, null);
            } else {
                LocalCacheCleaner
                        .clearPattern(MySettingActivity.this);
                entity.isToggonOn=0;
                refreshAdapter();
            }


        }else{
        if (getString(R.string.profile_sy_setting).equals(entity.title)) {

            // The loading dialog opened in both server branches is closed by whichever view
            // callback answers.
            mLoadingDialog = ActivityUtils.showLoadingDialog(MySettingActivity.this);
            settingPresenter.toggleWaterMark(entity, toggle);
            return;
        } else {
            mLoadingDialog = ActivityUtils.showLoadingDialog(MySettingActivity.this);
            // way names the server field. The news row maps to p_news_status and every other row
            // to p_attention_status. OPEN_RECOMMEND_AD rows override this and map by title to the
            // ad or content field.
            String way = null;
            if ("允许查看我的动态".equals(entity.title)) {
                way = "p_news_status";
            } else {
                way = "p_attention_status";
            }
            // newValue flips the row: 0 becomes 1, and 1 (or any other nonzero value) becomes 0.
            // The row itself is not changed here.
            int newValue = 0;// 改的值
            if (entity.isToggonOn == 0) {
                newValue = 1;
            }

            if (entity.show_style == MenuLinkEntity.OPEN_RECOMMEND_AD) {
                if (entity.title.equals(getString(R.string.personalise_ad))) {
                    way = "recommend_ad_status";
                } else {
                    way = "recommend_content_status";
                }
            }
            settingPresenter.loadMenuLinkConfig(entity, toggle, way, newValue);
        }
        }
    }

    private void refreshAdapter() {
        if (menuAdapter != null) {
            menuAdapter.notifyDataSetChanged();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // After pattern setup the row is read again from the stored pattern, so it becomes 1 only
        // if a pattern now exists.
        if (requestCode == 3004 && resultCode == RESULT_OK) {
            MenuLinkEntity linkEntity = MenuLinkEntity.getMenuById(menuList, "锁屏密码");
            if (linkEntity == null) {
                showToast(R.string.pl_settting_alert_faild);
                return;
            }
            if (LocalCacheCleaner.hasPattern(this)) {
                linkEntity.isToggonOn = 1;
            } else {
                linkEntity.isToggonOn = 0;
            }
            refreshAdapter();
        }else if(requestCode==100&&resultCode==200 && showType == 2){
            setResult(200);
            finish();
        }else if(requestCode==101&&resultCode==200 && showType ==0){
            // A 200 result for request 101 on the general page starts a quiet logout whose success
            // returns 200 to the caller.
            logoutRequested = true;
            accountPresenter.logout();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public Context getContext() {
        // Gives the view interfaces this activity as their Context.
        return this;
    }
}
