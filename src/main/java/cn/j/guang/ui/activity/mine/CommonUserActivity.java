/*
 * Hosts a FollowingUsersFragment for one user, set up from the "tb" bundle extra, and titles the
 * screen by list type and by whether that user is the logged-in one.
 */
package cn.j.guang.ui.activity.mine;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import cn.j.guang.R;
import cn.j.guang.ui.activity.BaseActivity;
import cn.j.guang.ui.fragment.mine.FollowingUsersFragment;
import cn.talrolor.hers.business.login.UserSession;

/**
 * 公用用户界面，包含关注用户,粉丝, 不关注用户
 */
public class CommonUserActivity extends BaseActivity {
	/**
	 * This stays "" when there is no bundle. With a bundle, getString returns null if the key is
	 * missing.
	 */
	protected String userId = "";
	private String fromSource = "";
	// tiinfot==1 粉丝列表
	private int listType;

	@Override
	protected void onPrepareLayout() {
		setContentView(R.layout.activity_fragment);
	}

	@Override
	protected void onPrepareViews() {
		super.onPrepareViews();
		Bundle tb = getIntent().getBundleExtra("tb");
		if (null != tb) {
			userId = tb.getString("userId");
			fromSource = tb.getString("rsfrom");
		}
		// Without a bundle the list type is 0, which gives the following-users title.
		listType = null != tb ? tb.getInt("tiinfot", 0) : 0;
		FollowingUsersFragment userFragment = new FollowingUsersFragment();
		userFragment.setUserId(userId);
		userFragment.setFromSource(fromSource);
		userFragment.setType(listType);
		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		ft.add(R.id.layout_fragment, userFragment);
		// commitAllowingStateLoss lets the fragment be added even if the state has already been
		// saved.
		ft.commitAllowingStateLoss();

		showTitle(resolveTitle());
		showLeftBackButton(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	/**
	 * 获取标题。
	 */
	private String resolveTitle() {
		// Type 1 gets the fans title; any other value gets a following title for either yourself
		// or another user.
		switch (listType) {
		case 1:
			return getString(R.string.myinfocenter_fanslist);
		default:
			if (isOwnProfile()) {
				return getString(R.string.myinfocenter_followusers);
			} else {
				return getString(R.string.myinfocenter_her_followusers);
			}
		}
	}

	/**
	 * 判断是否为当前登录用户
	 */
	private boolean isOwnProfile() {
		String me = UserSession.getUserId();
		// A null or empty session id never matches, so a logged-out viewer always gets the
		// other-user title.
		return !TextUtils.isEmpty(me) && me.equals(userId);
	}

}
