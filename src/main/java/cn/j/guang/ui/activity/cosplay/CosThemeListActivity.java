/*
 * Shows a screen titled with a category name that hosts one menu-list fragment for the category
 * id, both read from the launching intent. The id and title are stored in onPrepareGetIntent and
 * read in onPrepareViews, so the intent must be read before the views are prepared. If either
 * extra is missing, the field stays null and is passed on as null.
 */
package cn.j.guang.ui.activity.cosplay;

import android.content.Intent;
import android.view.View;

import androidx.fragment.app.FragmentTransaction;

import cn.j.guang.R;
import cn.j.guang.ui.activity.BaseActivity;
import cn.j.guang.ui.fragment.cos.DressingMenuListFragment;

/**
 * 主体菜单
 */
public class CosThemeListActivity extends BaseActivity {

    private String categoryId;
    private String categoryTitle;

    @Override
    protected void onPrepareLayout() {
        super.onPrepareLayout();
        setContentView(R.layout.activity_cos_theme_list);
    }

    @Override
    protected boolean onPrepareGetIntent(Intent intent) {
        // getStringExtra returns null for a missing key, so a launch without these extras leaves
        // both fields null.
        categoryId = intent.getStringExtra("KEY_CATEGORY_ID");
        categoryTitle = intent.getStringExtra("KEY_CATEGORY_TITLE");
        return super.onPrepareGetIntent(intent);
    }

    @Override
    protected void onPrepareViews() {
        super.onPrepareViews();

        showLeftBackButton(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });
        showTitle(categoryTitle);

        // A list restored with the screen is kept and given the category again; otherwise one is added.
        DressingMenuListFragment restored = (DressingMenuListFragment) getSupportFragmentManager().findFragmentById(R.id.layout_content);
        if (restored != null) {
            restored.setCategoryId(categoryId);
            return;
        }
        DressingMenuListFragment test = new DressingMenuListFragment();
        test.setCategoryId(categoryId);
        FragmentTransaction localFragmenttransaction = getSupportFragmentManager().beginTransaction();
        localFragmenttransaction.add(R.id.layout_content, test);
        // commitAllowingStateLoss lets the add go through even after the activity state is saved.
        // The cost is that the add may be missing from that saved state.
        localFragmenttransaction.commitAllowingStateLoss();
    }

}
