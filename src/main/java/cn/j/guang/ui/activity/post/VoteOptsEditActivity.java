/*
 * Lets the user edit a list of vote option strings passed in under the "options" extra and returns
 * the edited list as an activity result. start launches it from a fragment with a request code.
 * The overridden hooks then read the extra, set the layout, bind the views and load the options
 * into the editing view; onPrepareProperties relies on onPrepareViews having bound optsView first.
 * The title bar back button discards the edits. The done text returns the view's current options
 * under the same key with RESULT_OK.
 */
package cn.j.guang.ui.activity.post;

import android.content.Intent;
import android.view.View;

import androidx.fragment.app.Fragment;

import cn.j.guang.JcnApplication;
import cn.j.guang.R;
import cn.j.guang.library.util.ActivityUtils;
import cn.j.guang.ui.activity.BaseActivity;
import cn.j.guang.ui.view.post.VoteOptsEditView;
import cn.j.hers.business.util.EventReporter;

import java.util.ArrayList;

public class VoteOptsEditActivity extends BaseActivity implements View.OnClickListener {
    private VoteOptsEditView optsView;
    private View clearView;
    private ArrayList<String> options;

    /**
     * Starting through the fragment rather than its activity makes the result arrive in that
     * fragment's onActivityResult with the given requestCode.
     */
    public static void start(Fragment fragment, ArrayList<String> options, int requestCode) {
        Intent intent = new Intent(fragment.getActivity(), VoteOptsEditActivity.class);
        intent.putExtra("options", options);
        fragment.startActivityForResult(intent, requestCode);
    }

    @SuppressWarnings("unchecked")
    @Override
    protected boolean onPrepareGetIntent(Intent intent) {
        // The cast is unchecked because the extra comes back as a Serializable; it is null when
        // the caller put no "options" extra.
        options = (ArrayList<String>) intent.getSerializableExtra("options");
        return super.onPrepareGetIntent(intent);
    }

    @Override
    protected void onPrepareLayout() {
        setContentView(R.layout.activity_vote_opts_edit);
    }

    @Override
    protected void onPrepareViews() {
        setupTitleBar();
        optsView = (VoteOptsEditView) findViewById(R.id.vote_opts_layout);
        clearView = findViewById(R.id.vote_opts_clear_view);
        clearView.setOnClickListener(this);
    }

    @Override
    protected void onPrepareProperties() {
        // Runs after the views are bound, so optsView is non-null here.
        optsView.setVoteOptions(options);
    }

    private void setupTitleBar() {
        showTitle(getString(R.string.post_vote_opts));
        showLeftBackButton(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancelEdit();
            }
        });
        showRightText(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirmEdit();
            }
        }, getString(R.string.common_done));
    }

    /**
     * Closes the keyboard before leaving; no result is set, so the caller receives the default
     * RESULT_CANCELED.
     */
    private void cancelEdit() {
        ActivityUtils.hideSoftInput(this, optsView);
        finish();
    }

    private void confirmEdit() {
        ActivityUtils.hideSoftInput(this, optsView);

        // Reuses the launching intent, so the "options" extra it arrived with is overwritten by
        // the edited list.
        Intent intent = getIntent();
        intent.putExtra("options", optsView.getVoteOptions());
        setResult(RESULT_OK, intent);
        finish();
    }

    @Override
    public void onClick(View v) {
        // Only the clear view is registered with this listener, but the check keeps other views
        // from triggering a clear.
        if (v == clearView) {
            optsView.clearOptions();
            EventReporter.reportEventType(JcnApplication.getApp(), "post_open_type", "mix");
        }
    }
}
