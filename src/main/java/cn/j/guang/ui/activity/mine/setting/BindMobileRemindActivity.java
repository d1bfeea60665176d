/*
 * Hosts BindMobileRemindFragment in the fragment container under the bind-phone title. Both the
 * title back button and the system back key set result code 100 before finishing, so the caller
 * gets the same result whichever way the screen is left.
 */
package cn.j.guang.ui.activity.mine.setting;

import android.view.View;

import androidx.fragment.app.FragmentTransaction;

import cn.j.guang.R;
import cn.j.guang.ui.activity.BaseActivity;
import cn.j.guang.ui.fragment.mine.BindMobileRemindFragment;

public class BindMobileRemindActivity extends BaseActivity {
    @Override
    protected void onPrepareLayout() {
        setContentView(R.layout.activity_verify_phone);
    }

    @Override
    protected void onPrepareViews() {
        addVerifyFragment();
        showTitle(getString(R.string.title_binding_phone));
        showLeftBackButton(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BindMobileRemindActivity.this.setResult(100);
                BindMobileRemindActivity.this.finish();
            }
        });
    }

    private void addVerifyFragment() {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.fragment_container,
                new BindMobileRemindFragment());
        // commitAllowingStateLoss lets the replace go through even after state has been saved, at
        // the cost of losing it if the activity is restored.
        transaction.commitAllowingStateLoss();
    }

    @Override
    public void onBackPressed() {
        this.setResult(100);
        finish();
    }
}
