/*
 * Settings screen for a single plugin passed as the serializable "bean" inside the "tb" bundle. It
 * loads the plugin's per-function config list through the presenter, lets the user toggle entries,
 * and offers one button that adds the plugin to the user's own list or removes it. Adding or
 * removing needs a logged-in user with a complete profile; otherwise it opens login or profile
 * editing with request code 3001. The presenter reports results through the view callbacks, and
 * two of them return RESULT_OK with a "result_fea_status" of 1 or 2 and close the screen.
 */
package cn.j.guang.ui.activity.mine.setting;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;

import cn.j.guang.R;
import cn.j.guang.library.util.ActivityUtils;
import cn.j.guang.library.widget.MostListView;
import cn.j.guang.ui.activity.BaseActivity;
import cn.j.guang.ui.activity.mine.MyLoginActivity;
import cn.j.guang.ui.adapter.setting.SettingFuncAdapter;
import cn.talrolor.hers.business.login.UserSession;
import cn.j.hers.business.model.my.MenuPluginPluginEntity;
import cn.j.hers.business.model.my.setting.NotiSetting;
import cn.j.hers.business.model.my.setting.NotiSetting.FuncSetting;
import cn.j.hers.business.presenter.my.setting.view.PluginSettingView;
import cn.j.hers.business.presenter.my.setting.PluginSettingPresenter;

import com.zcw.togglebutton.ToggleButton;

import java.util.ArrayList;
import java.util.List;

/**
 * 设置-插件
 */
public class PluginSettingActivity extends BaseActivity implements PluginSettingView {

    private MostListView listView;
    private SettingFuncAdapter adapter;

    private ProgressBar progressBar;

    private Button removeButton;

    private PluginSettingPresenter presenter;
    private MenuPluginPluginEntity plugin;

    @Override
    protected void onPrepareLayout() {
        setContentView(R.layout.plugin_setting);
    }

    @Override
    protected void onPrepareViews() {
        listView = (MostListView) findViewById(R.id.noti_setting_listview);
        progressBar = (ProgressBar) findViewById(R.id.noti_setting_progress_loading);
        removeButton = (Button) findViewById(R.id.plugin_setting_remvefromme);

        showTitle(getString(R.string.plugin_setting));
        showLeftBackButton(new View.OnClickListener() {
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }

    @Override
    protected boolean onPrepareGetIntent(Intent intent) {
        // A missing bundle or bean finishes the screen and returns true before super is called.
        // super runs only when a plugin was read.
        Bundle bundle = intent.getBundleExtra("tb");
        if (bundle == null) {
            finish();
            return true;
        }
        plugin = (MenuPluginPluginEntity) bundle.getSerializable("bean");
        if(plugin == null){
            finish();
            return true;
        }
        return super.onPrepareGetIntent(intent);
    }

    @Override
    protected void onPrepareProperties() {
        adapter = new SettingFuncAdapter(this, new ArrayList<FuncSetting>());
        adapter.setOnFuncClickListener(funcSettingListener);
        listView.setAdapter(adapter);

        // The button is always shown. Its label and background follow addedToMine as it was when
        // the screen opened, and nothing here updates them later.
        removeButton.setVisibility(View.VISIBLE);
        if (plugin != null && plugin.addedToMine) {
            removeButton.setBackgroundResource(R.drawable.ltj_sz_qxgz);
            removeButton.setText(getResources().getString(R.string.setting_plugin_remove));
        } else {
            removeButton.setBackgroundResource(R.drawable.ltj_my_fxgd_jrgd);
            removeButton.setText(getResources().getString(R.string.setting_plugin_add));
        }
        showProgress();

        presenter = new PluginSettingPresenter(this);
        // The config request is sent only when a plugin exists. Progress stays visible until
        // showPluginConfig or showError hides it.
        if (plugin != null) {
            presenter.loadPluginConfig(plugin);
        }
    }
    
    private void hideProgress() {
        if (progressBar != null) {
            progressBar.setVisibility(View.GONE);
        }
    }

    private void showProgress() {
        if (progressBar != null) {
            progressBar.setVisibility(View.VISIBLE);
        }
    }

    private SettingFuncAdapter.OnFuncClickListener funcSettingListener = new SettingFuncAdapter.OnFuncClickListener() {
        @Override
        public void onFuncClick(FuncSetting func) {
            if (presenter != null) {
                presenter.togglePluginDetail(func);
            }
        }
    };

    public void refreshAdapter() {
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * 加入关注
     */
    public void onClickAddPluginsButton(View v) {
        // The guards are checked in order: a missing plugin code does nothing, no login opens
        // MyLoginActivity, and an incomplete profile opens MyProfileEditActivity, both with
        // request 3001 and no extras. Only when all pass does it ask the presenter to add the
        // plugin, with the source "tools_setting".
        if (plugin == null || TextUtils.isEmpty(plugin.code)) {
            return;
        }
        if (!UserSession.isLoggedIn()) {
            ActivityUtils.startForResult(this, MyLoginActivity.class, 3001, null);
            return;
        }
        if (!UserSession.isProfileComplete()) {
            ActivityUtils.startForResult(this, MyProfileEditActivity.class, 3001, null);
            return;
        }
        if (presenter != null) {
            presenter.addToMine(plugin, "tools_setting");
        }
    }

    /**
     * Chooses remove or add from the plugin's addedToMine flag.
     */
    public void onClickAddOrRemovePluginsButton(View v) {
        if (plugin.addedToMine) {
            onClickRemoveFromPluginsButton(v);
        } else {
            onClickAddPluginsButton(v);
        }
    }

    /**
     * 取消关注
     */
    public void onClickRemoveFromPluginsButton(View v) {
        if (plugin == null || TextUtils.isEmpty(plugin.code)) {
            return;
        }
        if (!UserSession.isLoggedIn()) {
            ActivityUtils.startForResult(this, MyLoginActivity.class, 3001, null);
            return;
        }
        if (!UserSession.isProfileComplete()) {
            ActivityUtils.startForResult(this, MyProfileEditActivity.class, 3001, null);
            return;
        }
        // Removal waits for confirmation. Only the positive button asks the presenter to remove
        // the plugin by its code, and the negative button just lets the dialog close.
        new AlertDialog.Builder(this).setMessage(getString(R.string.setting_dilaog_plugin_remove))
                .setPositiveButton(getString(R.string.pl_confirm), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (presenter != null) {
                            presenter.removeFromMine(plugin.code);
                        }
                    }
                }).setNegativeButton(getString(R.string.pl_cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                }).create().show();
    }
    
  

    @Override
    public void updatePluginToggle(ToggleButton btn) {
        if (btn == null) {
            return;
        }
        // Ignores a null button. Otherwise it calls e() when a() is true and d() otherwise, so
        // each call flips the button.
        if (btn.a()) {
            btn.e();
        } else {
            btn.d();
        }
    }

    /**
     * Replaces the adapter's items in place, so the adapter keeps the same list object. Example: 3
     * old items and a config with 2 entries leave 2 items, and an empty config leaves the list
     * empty.
     */
    @Override
    public void showPluginConfig(NotiSetting setting) {
        hideProgress();

        if (adapter == null) {
            return;
        }
        List<FuncSetting> settings = adapter.getItems();
        if (settings != null) {
            settings.clear();
        }

        if (!setting.isPluginConfigsEmpty()) {
            settings.addAll(setting.getConfigs());
        }
        adapter.notifyDataSetChanged();
    }

    @Override
    public Context getContext() {
        return this;
    }


    @Override
    public void updatePluginDetail(FuncSetting func) {
        if (func != null) {
            func.toggle();
        }
        refreshAdapter();
    }

    /**
     * The method code is ignored; every error hides progress and shows a toast.
     */
    @Override
    public void showError(int method, String error) {
        hideProgress();
        showToast(error);
    }

    @Override
    public void refreshPluginList() {
        // Returns status 2 to the caller and closes the screen.
        Intent intent = new Intent();
        intent.putExtra("result_fea_status", 2);
        setResult(Activity.RESULT_OK, intent);
        finish();
    }

    @Override
    public void refreshPluginSettings() {
        // Returns status 1 to the caller and closes the screen.
        Intent intent = new Intent();
        intent.putExtra("result_fea_status", 1);
        setResult(Activity.RESULT_OK, intent);
        finish();
    }

}
