/*
 * Lets the user pick interest tags, shown as groups of rows in a list, and submits them.
 * onPrepareProperties builds an empty adapter and asks the TagOptionsCtrl presenter for tags, and
 * showHttpUserTags fills the adapter and stores the minimum count selectLimit. Each load and each
 * toggle recomputes the bottom button, which can only submit once enough tags are chosen. The
 * presenter's success or failure callback then leaves the page, either just finishing in change
 * mode or forwarding to MainActivity.
 */
package cn.j.guang.ui.activity.mine.setting;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.PersistableBundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.j.guang.R;
import cn.j.guang.library.util.ActivityUtils;
import cn.j.guang.library.util.PrefUtils;
import cn.j.guang.ui.activity.BaseActivity;
import cn.jalrevik.guang.ui.activity.main.MainActivity;
import cn.j.guang.ui.adapter.setting.TagRowAdapter;
import cn.j.hers.business.util.EventReporter;
import cn.j.hers.business.model.my.setting.UserTag;
import cn.j.hers.business.presenter.my.setting.TagOptionsCtrl;
import cn.j.hers.business.presenter.my.setting.view.TagOptionsView2;
import cn.zendador.ui.helper.ActivityHelper;
import cn.jalrevik.guang.utils.AppUtils;

import com.request.helper.core.TagRequestHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * 标签
 */
public class TagOptionsActivity extends BaseActivity implements TagOptionsView2 {

    private ListView listView;

    private ImageView bottomImage;
    private TextView bottomText;
    private RelativeLayout bottomLayout;

    private TagOptionsCtrl presenter;

    boolean initialized = false;
    private TagRowAdapter adapter;

    /**
     * Minimum number of tags to select, assigned only in showHttpUserTags, so it stays 0 until the
     * first load.
     */
    private int selectLimit;// 可选个数
    /**
     * True when opened to edit existing tags: the title back button is shown, the back key gets
     * default handling, and submitting sets RESULT_OK. It is read from the intent bundle and kept
     * across state saves.
     */
    private boolean changeTagMode;// 修改标签模式
    private ProgressBar progressBar;// 进度条

    @Override
    protected void onPrepareLayout() {
        setContentView(R.layout.tag_options);
    }

    @Override
    protected void onPrepareViews() {
        listView = (ListView) findViewById(R.id.tag_options_listview);
        bottomLayout = (RelativeLayout) findViewById(R.id.tag_optoins_bottom_layout);
        bottomImage = (ImageView) bottomLayout.findViewById(R.id.tag_optoins_bottom_img);
        bottomText = (TextView) bottomLayout.findViewById(R.id.tag_optoins_bottom_txt);
        progressBar = (ProgressBar) findViewById(R.id.common_progress_loading);

        showTitle(getString(R.string.tag_options_herader_txt));
        if (changeTagMode) {
            showLeftBackButton(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onBackPressed();
                }
            });
        }
    }

    @Override
    protected boolean onPrepareGetIntent(Intent intent) {
        // The flag sits inside a nested bundle under "tb"; without that bundle the mode stays
        // false.
        Bundle bundle = intent.getBundleExtra("tb");
        if (bundle != null) {
            changeTagMode = bundle.getBoolean("tbchangetag");
        }
        return super.onPrepareGetIntent(intent);
    }

    @Override
    protected void onPrepareProperties() {
        adapter = new TagRowAdapter(this, new ArrayList<List<UserTag>>());
        adapter.setOnTagToggleListener(tagSelectListener);
        listView.setAdapter(adapter);

        bottomLayout.setOnClickListener(bottomClickListener);

        // The spinner stays visible until showHttpUserTags hides it.
        showProgress(true);
        presenter = new TagOptionsCtrl(TagOptionsActivity.this);
        // The presenter reports back through this activity's TagOptionsView2 callbacks.
        presenter.getUserTags(this, TagRequestHelper.create(this));

        ActivityHelper.showPermissionTip(this, true);

    }

    @Override
    protected boolean onPrepareRestoreInstanceState(Bundle savedInstanceState) {
        // Reads the flag back under the same key that onSaveInstanceState writes.
        changeTagMode = savedInstanceState.getBoolean("resbfhomepage");
        return true;
    }

    @Override
    public void onSaveInstanceState(Bundle outState, PersistableBundle outPersistentState) {
        super.onSaveInstanceState(outState, outPersistentState);
        outState.putBoolean("resbfhomepage", changeTagMode);
    }

    public void showProgress(boolean show) {
        if (progressBar != null) {
            progressBar.setVisibility(show ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public void showHttpUserTags(TagOptionsCtrl.HttpUserTags tags) {
        // The limit must be stored before refreshBottomButton runs, since that method compares the
        // selected count against it.
        selectLimit = tags.selectLimit;
        adapter.setTags(tags.getTags());
        showTitle(tags.title);
        refreshBottomButton();
        refreshAdapter();
        showProgress(false);
    }

    // 返回用户的标签列表
    public List<List<UserTag>> getTagGroups() {
        if (adapter == null) {
            return null;
        } else {
            // 每个List里存储二级Tags
            return adapter.getItems();
        }
    }

    // 刷新标签列表
    private void refreshAdapter() {
        // 刷新适配器，通知刷新显示
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Called after each load and each tag toggle, so the button tracks the live selection.
     */
    private void refreshBottomButton() {
        if (bottomLayout == null) {
            return;
        }
        bottomLayout.setVisibility(View.VISIBLE);

        // 动态刷新底部按钮
        int curSelectCount = UserTag.getSelectedCount(getTagGroups());
        // Example: a limit of 3 with 1 selected gives 3 <= 1 as false, so the button is disabled
        // and grey, its icon is hidden, and the alert text is formatted with 3 - 1 = 2 remaining.
        if (selectLimit <= curSelectCount) {
            bottomLayout.setEnabled(true);

            bottomText.setText(getString(R.string.tag_options_btn_finish));
            bottomText.setTextColor(ActivityUtils.getColor(this, android.R.color.white));
            bottomImage.setVisibility(View.VISIBLE);
        } else {
            String tip = String.format(getString(R.string.tag_options_btn_alert),
                            String.valueOf(selectLimit - curSelectCount));
            bottomText.setText(tip);
            bottomText.setTextColor(ActivityUtils.getColor(this, R.color.grey_txt));
            bottomLayout.setEnabled(false);
            bottomImage.setVisibility(View.GONE);
        }
    }

    /**
     * In change mode it just closes; otherwise the launching intent, with its extras, is
     * retargeted to MainActivity and started before this page finishes.
     */
    public void exitPage() {
        if (changeTagMode) {
            finish();
            return;
        }

        // 非修改标签模式下，跳转到首页
        Intent intent = getIntent();
        intent.setClass(this, MainActivity.class);
        startActivity(intent);
        finish();
    }

    @Override
    public void onRespFaild(String showMessage) {
        // A failure also leaves the page, but without writing the preference flags that a success
        // writes.
        super.onRespFaild(showMessage);
        exitPage();
    }

    @Override
    public void onRespSuccess(int respType, String showMessage) {
        super.onRespSuccess(respType, showMessage);
        // finish() inside exitPage does not stop this method, so the event report and preference
        // writes below still run.
        exitPage();

        if (changeTagMode) {
            EventReporter.reportEventType(this, "tag_modified", "commit");
        }

        PrefUtils.put("key_tag_set", 1);
        PrefUtils.put("flag_interest_change", true);
    }

    // 提交标签
    private void submitTags() {
        int tagCount = UserTag.getSelectedCount(getTagGroups());
        // Guards against a tap below the limit; the toast quotes the full limit rather than the
        // remaining count.
        if (tagCount < selectLimit) {
            // 标签未选够
            showToast(String.format(getString(R.string.tag_options_btn_alert), String.valueOf(selectLimit)));
            return;
        }
        if (changeTagMode) {
            // The result is set before the request, so the caller receives RESULT_OK when this
            // page later finishes.
            setResult(RESULT_OK);
        }
        // Stored in the inherited field; the dialog appears before the save request is sent.
        mLoadingDialog = ActivityUtils.showLoadingDialog((Context) this);
        presenter.saveSelectedTags(getTagGroups());
    }

    private View.OnClickListener bottomClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            submitTags();
        }
    };

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // In change mode keys get default handling; otherwise the back key goes to
        // AppUtils.handleExit, whose return value decides whether the key is consumed.
        if (changeTagMode) {
            return super.onKeyDown(keyCode, event);
        }

        if (keyCode == KeyEvent.KEYCODE_BACK) {
            return AppUtils.handleExit();
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected boolean isShowInnerNotification() {
        return false;
    }

    private TagRowAdapter.OnTagToggleListener tagSelectListener = new TagRowAdapter.OnTagToggleListener() {
        @Override
        public void onTagToggled(UserTag targetTag) {
            // A toggle changes the selected count, so only the bottom button is recomputed here;
            // the list is not re-notified.
            refreshBottomButton();
        }
    };
}
