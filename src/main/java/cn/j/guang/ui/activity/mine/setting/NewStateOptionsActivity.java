/*
 * Shows five status options loaded through TagOptionsPresenter and opens NewTagOptionsActivity for
 * the one tapped. The options stay grey with a spinner, and have no click listeners, until
 * showUserTags receives at least five tags. Then the first five names fill the views, their colors
 * return and taps are enabled. A tap maps the view id to a tag index and forwards that tag
 * together with the select limit and title from the same response.
 */
package cn.j.guang.ui.activity.mine.setting;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.j.guang.R;
import cn.j.guang.ui.activity.BaseActivity;
import cn.zendador.ui.helper.ActivityHelper;
import cn.j.hers.business.model.my.setting.UserTag;
import cn.j.hers.business.presenter.my.setting.TagOptionsPresenter;
import cn.j.hers.business.presenter.my.setting.view.TagOptionsView;

import com.e.a.a.a_2;
import cn.jalrevik.guang.utils.AppUtils;

import java.util.List;

/**
 *  设置状态标签页面
 *
 */
public class NewStateOptionsActivity extends BaseActivity implements View.OnClickListener, TagOptionsView {

    private TextView optionOneView;
    private TextView optionTwoView;
    private TextView optionThreeView;
    private TextView optionFourView;
    private TextView optionFiveView;
    /**
     * Filled only by showUserTags when at least five tags arrive; onClick reads indexes 0 to 4.
     */
    private List<UserTag.UserStateTags> uts;
    /**
     * Copied from the response together with title and passed on to the next screen in the tb
     * bundle.
     */
    private int mSelectLimit;
    private String title;
    private TagOptionsPresenter presenter;
    private ProgressBar progressBar;

    @Override
    protected void onPrepareLayout() {
        setContentView(R.layout.activity_state_options);
    }

    @Override
    protected void onPrepareViews() {
        setSwipeBackEnable(false);
        showTitle(getString(R.string.tag_state_herader_txt));
        optionOneView = ((TextView) findViewById(R.id.state_options_one_tv));
        optionTwoView = ((TextView) findViewById(R.id.state_options_two_tv));
        optionThreeView = ((TextView) findViewById(R.id.state_options_three_tv));
        optionFourView = ((TextView) findViewById(R.id.state_options_four_tv));
        optionFiveView = ((TextView) findViewById(R.id.state_options_five_tv));
        progressBar = (ProgressBar) findViewById(R.id.common_progress_loading);
        // Starts disabled, grey and loading, until the tags arrive.
        setOptionsEnabled(false);
    }

    private void setOptionsEnabled(boolean enabled){
        // true restores each option's own color and hides the spinner; false greys all five and
        // shows the spinner.
        if(enabled){
            optionOneView.setBackgroundColor(getResources().getColor(R.color.state_options_one_color));
            optionTwoView.setBackgroundColor(getResources().getColor(R.color.state_options_two_color));
            optionThreeView.setBackgroundColor(getResources().getColor(R.color.state_options_three_color));
            optionFourView.setBackgroundColor(getResources().getColor(R.color.state_options_four_color));
            optionFiveView.setBackgroundColor(getResources().getColor(R.color.state_options_five_color));
            progressBar.setVisibility(View.GONE);
        } else {
            optionOneView.setBackgroundColor(getResources().getColor(R.color.common_bg_color));
            optionTwoView.setBackgroundColor(getResources().getColor(R.color.common_bg_color));
            optionThreeView.setBackgroundColor(getResources().getColor(R.color.common_bg_color));
            optionFourView.setBackgroundColor(getResources().getColor(R.color.common_bg_color));
            optionFiveView.setBackgroundColor(getResources().getColor(R.color.common_bg_color));
            progressBar.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onPrepareProperties() {
        presenter = new TagOptionsPresenter(this);
        // The tags are requested as soon as the presenter exists; showUserTags receives the
        // answer.
        presenter.loadUserTags(this, a_2.a(this));
        ActivityHelper.showPermissionTip(this, true);
    }

    @Override
    public void showUserTags(UserTag.HttpNewUserTags userTags) {
        // A null response, a null tag list or fewer than five tags leaves the screen grey and
        // loading with no taps enabled. Any tags past the fifth are not shown.
        if (userTags != null) {
            if(userTags.getTags() != null){
                if(userTags.getTags().size() >= 5){
                    mSelectLimit = userTags.selectLimit;
                    title = userTags.title;
                    uts = userTags.getTags();
                    optionOneView.setText(uts.get(0).name);
                    optionTwoView.setText(uts.get(1).name);
                    optionThreeView.setText(uts.get(2).name);
                    optionFourView.setText(uts.get(3).name);
                    optionFiveView.setText(uts.get(4).name);

                    // Listeners are attached only here, after uts is set, so a tap reaches onClick
                    // only once uts holds the tags.
                    optionOneView.setOnClickListener(this);
                    optionTwoView.setOnClickListener(this);
                    optionThreeView.setOnClickListener(this);
                    optionFourView.setOnClickListener(this);
                    optionFiveView.setOnClickListener(this);
                    setOptionsEnabled(true);
                }
            }
        }
    }

    public void openTagOptions(UserTag.UserStateTags uts) {
        Bundle tb = new Bundle();
        tb.putSerializable("userStateTags", uts);
        tb.putInt("mSelectLimit", mSelectLimit);
        tb.putString("title", title);
        // Reuses the intent this screen was started with, so its existing extras travel to
        // NewTagOptionsActivity along with the tb bundle.
        Intent inent = getIntent();
        inent.setClass(NewStateOptionsActivity.this, NewTagOptionsActivity.class);
        inent.putExtra("tb", tb);
        startActivity(inent);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Back is handed to AppUtils.handleExit, and its result decides whether the key is
            // consumed.
            return AppUtils.handleExit();
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onClick(View v) {
        // tags stays null for any other view id, and also when indexing throws, since the
        // exception is only printed; in both cases nothing opens.
        UserTag.UserStateTags tags = null;
        try {
            switch (v.getId()) {
                case R.id.state_options_one_tv:
                    tags = uts.get(0);
                    break;

                case R.id.state_options_two_tv:
                    tags = uts.get(1);
                    break;

                case R.id.state_options_three_tv:
                    tags = uts.get(2);
                    break;
                case R.id.state_options_four_tv:
                    tags = uts.get(3);
                    break;
                case R.id.state_options_five_tv:
                    tags = uts.get(4);
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (tags != null) {
            openTagOptions(tags);
        }
    }
}
