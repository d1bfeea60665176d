/*
 * Hosts MyGroupListFragment in a plain fragment container and passes it the user id and the rsfrom
 * title from the "tb" extras. It also sets the screen title and a back button that closes the
 * screen.
 */
package cn.j.guang.ui.activity;

import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.FragmentTransaction;

import cn.j.guang.R;
import cn.j.guang.ui.fragment.mine.MyGroupListFragment;

/**
 * The groups a user follows ("tb" extras: userId, rsfrom), shown with MyGroupListFragment.
 */
public class FollowGroupsActivity extends BaseActivity {

	@Override
	protected void onPrepareLayout() {
		setContentView(R.layout.activity_fragment);
	}

	@Override
	protected void onPrepareViews() {
		super.onPrepareViews();
		Bundle tb = getIntent().getBundleExtra("tb");
		// A list restored with the screen is kept and given the user again; otherwise one is added.
		MyGroupListFragment restored = (MyGroupListFragment) getSupportFragmentManager().findFragmentById(R.id.layout_fragment);
		MyGroupListFragment fragment = restored != null ? restored : new MyGroupListFragment();
		// Without "tb" the fragment gets neither a user id nor a title.
		if (tb != null) {
			fragment.setUserId(tb.getString("userId"));
			fragment.setTitle(tb.getString("rsfrom"));
		}
		if (restored == null) {
			FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
			ft.add(R.id.layout_fragment, fragment);
			// This commit does not throw if the state has already been saved. In that case the add
			// can be lost with the saved state.
			ft.commitAllowingStateLoss();
		}

		showTitle(getString(R.string.my_fav_nav_tabar_groups));
		showLeftBackButton(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
}
