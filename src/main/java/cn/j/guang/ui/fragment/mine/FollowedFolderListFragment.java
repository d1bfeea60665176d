/*
 * Favorites list of followed folders for the user set through setUserId. First pages come from
 * loadFavorites and scroll pages from loadMoreFavorites, and paging stops once isFavoritesEnd is
 * true. The empty text differs when that user is the logged-in one.
 */
package cn.j.guang.ui.fragment.mine;

import android.text.TextUtils;

import cn.j.guang.R;
import cn.talrolor.hers.business.login.UserSession;

public class FollowedFolderListFragment extends FavoriteListFragment {
	private String userId;

	public void setUserId(String token) {
		userId = token;
	}

	public String getUserId() {
		return userId;
	}

	/**
	 * False for an empty id, so an unset user gets the other-user text.
	 */
	private boolean isSelfUser() {
		return !TextUtils.isEmpty(userId) && userId.equals(UserSession.getUserId());
	}

	@Override
	protected String getSourceType() {
		return "follow_folder";
	}

	@Override
	protected String getEmptyText() {

		return isSelfUser() ? getString(R.string.fav_item_att_empty) : getString(R.string.fav_item_she_att_empty);
	}

	@Override
	protected void loadMore() {
		super.loadMore();
		getPresenter().loadMoreFavorites(getUserId(), getSourceType());
	}

	@Override
	protected boolean isRequestPending() {
		return getPresenter().isFavoritesEnd();
	}

	@Override
	protected void onRequestFailed(String sourceType) {
		super.onRequestFailed(sourceType);
		getPresenter().loadFavorites(getUserId(), sourceType);
	}
}
