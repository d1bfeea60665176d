/*
 * Shows the phone-binding screen by placing a new VerifyPhoneFragment in the fragment container,
 * and leaves with result code 100 whether the user taps the title back button or the system back
 * key.
 */
package cn.j.guang.ui.activity.mine.setting;

import android.view.View;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import cn.j.guang.R;
import cn.j.guang.ui.activity.BaseActivity;
import cn.j.guang.ui.fragment.mine.VerifyPhoneFragment;

public class VerifyPhoneActivity extends BaseActivity {
    @Override
    protected void onPrepareLayout() {
        setContentView(R.layout.activity_verify_phone);
    }

    @Override
    protected void onPrepareViews() {
        showPhoneFragment();
        showTitle(getString(R.string.title_binding_phone));
        showLeftBackButton(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(100);
                finish();
            }
        });
    }

    private void showPhoneFragment() {
        FragmentManager manager = getSupportFragmentManager();
        FragmentTransaction transaction = manager.beginTransaction();
        VerifyPhoneFragment fragment = new VerifyPhoneFragment();
        transaction.replace(R.id.fragment_container, fragment);
        // commitAllowingStateLoss does not throw if state was already saved, at the cost that the
        // replacement may be lost on restore.
        transaction.commitAllowingStateLoss();
    }

    @Override
    public void onBackPressed() {
        setResult(100);
        finish();
    }
}
