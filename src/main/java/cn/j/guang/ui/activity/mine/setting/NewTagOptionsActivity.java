/*
 * Shows the tag classifications passed in the "tb" bundle as groups of tappable tags, lets the
 * user toggle them, and keeps a bottom button in step with how many tags are newly selected
 * compared with a minimum. onPrepareGetIntent reads the bundle, then onPrepareProperties builds
 * one inflated row per classification, colours its tags, sets the button state, creates the
 * presenter and records a start timestamp. Each tap on a tag toggles it, restyles its group,
 * recomputes the button and records the press time relative to that start. The enabled button
 * submits all tags through the presenter, and either response opens MainActivity and finishes this
 * screen.
 */
package cn.j.guang.ui.activity.mine.setting;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.j.guang.R;
import cn.j.guang.library.util.ActivityUtils;
import cn.j.guang.library.util.PrefUtils;
import cn.j.guang.ui.activity.BaseActivity;
import cn.jalrevik.guang.ui.activity.main.MainActivity;
import cn.j.guang.ui.adapter.setting.TagGridAdapter;
import cn.j.guang.ui.view.LineBreakLayout;
import cn.j.hers.business.model.my.setting.UserTag;
import cn.j.hers.business.model.my.setting.UserTag.HttpNewUserTags;
import cn.j.hers.business.model.my.setting.UserTag.TagViewAttr;
import cn.j.hers.business.model.my.setting.UserTag.UserStateTags;
import cn.j.hers.business.presenter.my.setting.view.TagOptionsView;
import cn.j.hers.business.presenter.my.setting.TagOptionsPresenter;

import java.util.List;

/**
 * 选择标签
 */
public class NewTagOptionsActivity extends BaseActivity implements TagOptionsView {

    private ProgressBar progressBar;

    private RelativeLayout bottomLayout;
    private TextView bottomText;
    private ImageView bottomImage;

    private UserTag.UserStateTags userStateTags;
    private TagOptionsPresenter presenter;
    private String title;

    /**
     * Minimum count of newly selected tags needed to finish. It comes from "mSelectLimit" and
     * stays 0 when the bundle or the key is missing, so the button then starts enabled.
     */
    private int selectLimit;

    private LinearLayout tagContainer;

    public static long launchTime;
    /**
     * Milliseconds of elapsedRealtime taken once the tag views exist. Each tag click passes it to
     * calculatePressTime, so press times are measured from when the tags were shown.
     */
    private long startRealtime;

    public void recordStartTime() {
        startRealtime = SystemClock.elapsedRealtime();
    }

    @Override
    protected void onPrepareLayout() {
        setContentView(R.layout.new_tag_options);
    }

    @Override
    protected void onPrepareViews() {
        tagContainer = (LinearLayout) findViewById(R.id.tag_options_ll);
        bottomLayout = (RelativeLayout) findViewById(R.id.tag_optoins_bottom_layout);
        bottomImage = (ImageView) bottomLayout.findViewById(R.id.tag_optoins_bottom_img);
        bottomText = (TextView) bottomLayout.findViewById(R.id.tag_optoins_bottom_txt);
        progressBar = (ProgressBar) findViewById(R.id.common_progress_loading);
        progressBar.setVisibility(View.GONE);

        showTitle(getString(R.string.tag_options_herader_txt));
        showLeftBackButton(new View.OnClickListener() {
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }

    @Override
    protected boolean onPrepareGetIntent(Intent intent) {
        super.onPrepareGetIntent(intent);
        // Only the "tb" bundle extra is read. Without it the fields keep their defaults, and true
        // is still returned.
        Bundle bundle = intent.getBundleExtra("tb");
        if (bundle == null) {
            return true;
        }
        userStateTags = (UserStateTags) bundle.getSerializable("userStateTags");
        selectLimit = bundle.getInt("mSelectLimit");
        title = bundle.getString("title");
        return true;
    }

    @Override
    protected void onPrepareProperties() {
        // Runs after onPrepareViews because it fills tagContainer. It must also come before
        // updateBottomButton so the count sees the classifications that were just laid out.
        buildTagViews();

        bottomLayout.setOnClickListener(bottomClickListener);
        // A title from the bundle replaces the default header set in onPrepareViews, but only when
        // it is non-empty.
        if (!TextUtils.isEmpty(title)) {
            showTitle(title);
        }
        updateBottomButton();

        presenter = new TagOptionsPresenter(this);
        recordStartTime();
    }

    private void buildTagViews() {
        // With no classifications no rows are built. updateBottomButton then counts 0 selected
        // tags.
        if (userStateTags.getUserTagClassifys() == null) {
            return;
        }

        List<UserStateTags> tagClassifyList = assignTagViewAttrs(userStateTags.getUserTagClassifys());
        int size = tagClassifyList.size();

        for (int i = 0; i < size; i++) {
            // Each classification gets its own row, made of a heading text and a LineBreakLayout
            // that holds its tags.
            View rootView = LayoutInflater.from(this).inflate(R.layout.new_tag_options_item, null);
            final TextView classifyTv = (TextView) rootView.findViewById(R.id.tag_classify_tv);
            final LineBreakLayout tagLBL = (LineBreakLayout) rootView.findViewById(R.id.tag_options_lbl);

            final UserStateTags classify = tagClassifyList.get(i);
            // 标题
            classifyTv.setText(classify.name);

            // 标签   
            tagLBL.setAdapter(new TagGridAdapter(this, classify.getUserTagList()));
            tagLBL.setItemClickListener(new LineBreakLayout.ItemClickListener() {
                @Override
                public void onItemClick(int position) {
                    // A position past the end of this classification's tag list is ignored instead
                    // of indexing out of range.
                    final UserTag clickTag = position < classify.getUserTagList().size() ? classify.getUserTagList().get(
                            position) : null;
                    if (clickTag == null) {
                        return;
                    }
                    clickTag.toggle();
                    // The adapter is restyled from the whole list, so every tag in this group
                    // reflects its toggled state, not only the one that was clicked.
                    BaseAdapter baseAdapter = tagLBL.getAdapter();
                    if (null != baseAdapter && baseAdapter instanceof TagGridAdapter)
                        ((TagGridAdapter) baseAdapter).updateTagStyles(classify.getUserTagList());
                    // Recomputing after every toggle keeps the remaining-count text and the
                    // enabled state current.
                    updateBottomButton();
                    // 根据点击的时间计算
                    clickTag.calculatePressTime(startRealtime);
                }
            });

            tagContainer.addView(rootView);

        }

    }

    /**
     * Matches each classification's name against four localized string resources and gives every
     * tag in it one shared TagViewAttr per style. Any other name gets the orange colour with the
     * yellow drawable. For example, tags under tag_classify_enter get the pink colour and red
     * drawable, and tags under tag_classify_life get blue. The same list is returned after being
     * changed in place, or null for null input.
     */
    public List<UserStateTags> assignTagViewAttrs(List<UserStateTags> list) {
        if (list == null)
            return null;
        Resources res = getResources();
        TagViewAttr attrVioletShineBg = new TagViewAttr(res.getColor(R.color.new_tag_btn_violet), R.drawable.ltj_xingqu_bg,
                R.drawable.ltj_xingqu_purple);
        TagViewAttr attrRedShineBg = new TagViewAttr(res.getColor(R.color.new_tag_btn_orange), R.drawable.ltj_xingqu_bg,
                R.drawable.ltj_xingqu_yellow);
        TagViewAttr attrGreenShineBg = new TagViewAttr(res.getColor(R.color.new_tag_btn_green), R.drawable.ltj_xingqu_bg,
                R.drawable.ltj_xingqu_green);

        TagViewAttr attrBlueShine = new TagViewAttr(res.getColor(R.color.new_tag_btn_blue), R.drawable.ltj_xingqu_bg,
                R.drawable.ltj_xingqu_blue);
        TagViewAttr attrYellowShine = new TagViewAttr(res.getColor(R.color.new_tag_btn_pink), R.drawable.ltj_xingqu_bg,
                R.drawable.ltj_xingqu_red);

        int classifyCount = list.size();
        for (int i = 0; i < classifyCount; i++) {
            List<UserTag> tags = list.get(i).getUserTagList();
            int tagCount = tags.size();
            for (int j = 0; j < tagCount; j++) {
                UserTag tag = tags.get(j);
                // The match is exact string equality with the resource text, so a name differing
                // in case or spacing falls through to the last branch.
                if (res.getString(R.string.tag_classify_emo).equals(list.get(i).name))
                    tag.setTagViewAttr(attrVioletShineBg);
                else if (res.getString(R.string.tag_classify_love_but).equals(list.get(i).name))
                    tag.setTagViewAttr(attrGreenShineBg);
                else if (res.getString(R.string.tag_classify_enter).equals(list.get(i).name))
                    tag.setTagViewAttr(attrYellowShine);
                else if (res.getString(R.string.tag_classify_life).equals(list.get(i).name))
                    tag.setTagViewAttr(attrBlueShine);
                else
                    tag.setTagViewAttr(attrRedShineBg);
            }
        }
        return list;
    }

    /**
     * Returns early if the bottom layout is not bound yet. Otherwise it counts new selections
     * across all classifications and compares them with selectLimit.
     */
    private void updateBottomButton() {
        if (bottomLayout == null) {
            return;
        }
        bottomLayout.setVisibility(View.VISIBLE);
        int tagCount = userStateTags.getUserTagClassifys() != null ? UserTag.getNewSelectedCount(userStateTags.getUserTagClassifys()) : 0;
        if (selectLimit <= tagCount) {
            bottomLayout.setEnabled(true);
            bottomText.setText(getString(R.string.new_tag_options_btn_finish));
            return;
        } else {
            // Example: with selectLimit 3 and 1 tag selected, the text is formatted with "2", and
            // the button is disabled with its image hidden.
            bottomText.setText(String.format(getString(R.string.tag_options_btn_alert_new), String.valueOf(selectLimit - tagCount)));
            bottomLayout.setEnabled(false);
            bottomImage.setVisibility(View.GONE);
        }
    }

    /**
     * finish() after starting MainActivity takes this screen out of the back stack.
     */
    public void navigateToMain() {
        Intent it = new Intent();
        it.setClass(this, MainActivity.class);
        startActivity(it);
        finish();
    }

    /**
     * A failed save still leaves for MainActivity, but without writing the preference flags that
     * onRespSuccess sets.
     */
    @Override
    public void onRespFaild(String errMsg) {
        super.onRespFaild(errMsg);
        navigateToMain();
    }

    @Override
    public void onRespSuccess(int method, String result) {
        super.onRespSuccess(method, result);
        navigateToMain();
        // "key_tag_set" is stored as 1 only after a successful save.
        PrefUtils.put("key_tag_set", 1);
        // 标记兴趣标签有变化
        PrefUtils.put("flag_interest_change", true);
    }

    /**
     * Checks the count again before submitting and shows a toast naming the full limit if it falls
     * short. When the count is enough, it shows the loading dialog and sends the whole
     * userStateTags, with every tag's toggled state, to the presenter.
     */
    private void submitTags() {
        int tagCount = userStateTags.getUserTagClassifys() != null ? UserTag.getNewSelectedCount(userStateTags.getUserTagClassifys()) : 0;
        if (tagCount < selectLimit) {
            showToast(String.format(getString(R.string.tag_options_btn_alert), String.valueOf(selectLimit)));
            return;
        }
        mLoadingDialog = ActivityUtils.showLoadingDialog((Context) this);
        presenter.saveSelectedTags(userStateTags);
    }

    private View.OnClickListener bottomClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            submitTags();
        };
    };

    /**
     * Nothing is done with a tag list pushed here, because the tags shown come from the intent.
     */
    @Override
    public void showUserTags(HttpNewUserTags tags) {

    }

}
