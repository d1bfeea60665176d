/*
 * Notification settings screen with four on/off toggles and a list of per-function push settings.
 * onPrepareProperties shows progress and asks the presenter to load the config. The presenter
 * answers through showPushConfig for the toggles, refreshPushSettings for the list, or showError.
 * Clicks on the toggles and on list rows are only forwarded to the presenter, which changes what
 * is shown by calling back updateUserConfig or updatePushDetail.
 */
package cn.j.guang.ui.activity.mine.setting;

import android.view.View;
import android.widget.ProgressBar;
import android.widget.ScrollView;

import cn.j.guang.R;
import cn.j.guang.library.widget.MostListView;
import cn.j.guang.ui.activity.BaseActivity;
import cn.j.guang.ui.adapter.setting.SettingFuncAdapter;
import cn.j.hers.business.model.my.setting.NotiSetting;
import cn.j.hers.business.model.my.setting.NotiSetting.FuncSetting;
import cn.j.hers.business.presenter.my.setting.view.NotiSettingView;
import cn.j.hers.business.presenter.my.setting.NotiSettingPresenter;

import com.zcw.togglebutton.ToggleButton;

import java.util.ArrayList;
import java.util.List;

/**
 * 设置-通知
 */
public class NotiSettingActivity extends BaseActivity implements NotiSettingView {

    private MostListView listView;
    private SettingFuncAdapter adapter;

    private ProgressBar progressBar;

    private ScrollView scrollView;

    private ToggleButton replyToggle; // 回复我的
    private ToggleButton notDisturbToggle; // 免打扰
    private ToggleButton songToggle; //音效提示
    private ToggleButton vibrateToggle; // 震动提示

    private NotiSettingPresenter presenter;

    @Override
    protected void onPrepareLayout() {
        setContentView(R.layout.noti_setting);
    }

    @Override
    protected void onPrepareViews() {
        listView = (MostListView) findViewById(R.id.noti_setting_listview);
        scrollView = (ScrollView) findViewById(R.id.noti_setting_main_scroll_view);

        replyToggle = (ToggleButton) findViewById(R.id.noti_setting_reply_btn);
        // All four toggles share one listener, so these tag strings are the only thing that tells
        // them apart once a button is passed to the presenter.
        replyToggle.setTag("push_reply");
        notDisturbToggle = (ToggleButton) findViewById(R.id.noti_setting_free_btn);
        notDisturbToggle.setTag("push_notdisturb");
        songToggle = (ToggleButton) findViewById(R.id.noti_setting_voice_btn);
        songToggle.setTag("push_hassong");
        vibrateToggle = (ToggleButton) findViewById(R.id.noti_setting_vibrate_btn);
        vibrateToggle.setTag("push_hasvibration");
        progressBar = (ProgressBar) findViewById(R.id.noti_setting_progress_loading);

        // A toggle's visible state changes only when the presenter calls back updateUserConfig.
        vibrateToggle.setOnClickListener(toggleClickListener);
        songToggle.setOnClickListener(toggleClickListener);
        notDisturbToggle.setOnClickListener(toggleClickListener);
        replyToggle.setOnClickListener(toggleClickListener);

        showTitle(getString(R.string.setting_notify));
        showLeftBackButton(new View.OnClickListener() {
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }

    @Override
    protected void onPrepareProperties() {
        // Starts with an empty list; the presenter fills the adapter's own list through
        // getFuncSettings and then calls refreshPushSettings.
        adapter = new SettingFuncAdapter(this, new ArrayList<NotiSetting.FuncSetting>());
        adapter.setOnFuncClickListener(funcSettingListener);
        listView.setAdapter(adapter);

        // The progress bar stays visible until showPushConfig or showError hides it.
        showProgress();

        presenter = new NotiSettingPresenter(this);
        presenter.loadPushConfig();
    }

    /**
     * Shows the heading above the function list when the list is refreshed, and hides it when
     * loading fails.
     */
    public void setFuncTextVisible(boolean visible) {
        findViewById(R.id.noti_setting_func_txt).setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public void showProgress() {
        if (progressBar != null) {
            progressBar.setVisibility(View.VISIBLE);
        }
    }

    private void hideProgress() {
        if (progressBar != null) {
            progressBar.setVisibility(View.GONE);
        }
    }

    /**
     * The visible state is not flipped here; the presenter decides and calls back
     * updateUserConfig.
     */
    private View.OnClickListener toggleClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v instanceof ToggleButton) {
                presenter.toggleUserConfig((ToggleButton) v);
            }
        }
    };

    private SettingFuncAdapter.OnFuncClickListener funcSettingListener = new SettingFuncAdapter.OnFuncClickListener() {
        @Override
        public void onFuncClick(FuncSetting func) {
            presenter.togglePushDetail(func);
        }
    };

    @Override
    public void updateUserConfig(ToggleButton btn) {
        // A null button is ignored. Otherwise the button's current state, read through a(),
        // decides whether e() or d() is called, so each call moves it to the other state.
        if (btn == null) {
            return;
        }
        if (btn.a()) {
            btn.e();
        } else {
            btn.d();
        }
    }

    @Override
    public void onRespSuccess(int method, String result) {

    }

    @Override
    public void showPushConfig(NotiSetting setting) {
        hideProgress();

        // d() is used when the setting is on and e() when it is off, matching how
        // updateUserConfig flips them.
        if (setting.hasPushSong()) {
            songToggle.d();
        } else {
            songToggle.e();
        }
        if (setting.hasPushVibration()) {
            vibrateToggle.d();
        } else {
            vibrateToggle.e();
        }
        if (setting.hasPushNotDisturb()) {
            notDisturbToggle.d();
        } else {
            notDisturbToggle.e();
        }
        if (setting.hasPushReply()) {
            replyToggle.d();
        } else {
            replyToggle.e();
        }

    }

    @Override
    public void refreshPushSettings() {
        // The list contents are already changed in place, so only a redraw is needed. The scroll
        // back to the top happens only when the adapter exists.
        setFuncTextVisible(true);
        if (adapter != null) {
            adapter.notifyDataSetChanged();
            scrollView.smoothScrollTo(0, 0);
        }
    }

    @Override
    public void showError(String error) {
        // Hides both the progress bar and the list heading before showing the message.
        hideProgress();
        setFuncTextVisible(false);
        showToast(error);
    }

    @Override
    public List<FuncSetting> getFuncSettings() {
        // Returns null before onPrepareProperties has created the adapter. After that it returns
        // the adapter's own item list.
        if (adapter == null) {
            return null;
        }
        return adapter.getItems();
    }

    @Override
    public void updatePushDetail(FuncSetting func) {
        // Toggles the model item itself and then redraws. A null func still causes a redraw.
        if (func != null) {
            func.toggle();
        }
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

}
