/*
 * Hosts one CosMainFragment in layout_content with its back button shown, opening it at the tab
 * from KEY_TAB_INDEX (default 0) unless a restored fragment is already there.
 */
package cn.j.guang.ui.activity.cosplay;

import android.content.Intent;
import android.view.View;

import androidx.fragment.app.FragmentTransaction;

import cn.j.guang.R;
import cn.j.guang.ui.activity.BaseActivity;
import cn.j.guang.ui.activity.main.fragment.CosMainFragment;

public class CosMainActivity extends BaseActivity implements View.OnClickListener {

    private int tabIndex;

    @Override
    protected void onPrepareLayout() {
        super.onPrepareLayout();
        setContentView(R.layout.activity_cos_main);
    }

    @Override
    protected boolean onPrepareGetIntent(Intent intent) {
        // Reads from getIntent() rather than the intent parameter.
        tabIndex = getIntent().getIntExtra("KEY_TAB_INDEX", 0);
        return super.onPrepareGetIntent(intent);
    }

    @Override
    protected void onPrepareViews() {
        super.onPrepareViews();
        // A fragment restored with the screen keeps its page and is only given its back button again.
        CosMainFragment restored = (CosMainFragment) getSupportFragmentManager().findFragmentById(R.id.layout_content);
        if (restored != null) {
            restored.setShowBackButton(true);
            return;
        }
        CosMainFragment mainFragment = new CosMainFragment();
        mainFragment.setCurrentPage(tabIndex);
        FragmentTransaction tsFragmentTransaction = getSupportFragmentManager().beginTransaction();
        tsFragmentTransaction.add(R.id.layout_content, mainFragment);
        // Allows the commit even after the activity state has been saved, at the cost of the
        // transaction being lost if that state is later restored.
        tsFragmentTransaction.commitAllowingStateLoss();
        mainFragment.setShowBackButton(true);
    }

    @Override
    public void onClick(View v) {
        // Any click registered with this listener closes the screen.
        this.finish();
    }

}
