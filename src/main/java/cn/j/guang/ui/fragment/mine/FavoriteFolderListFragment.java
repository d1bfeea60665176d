/*
 * Favorites list for folders: scroll paging calls loadMoreFolders and is blocked while the
 * presenter's isLinkingEnd is true, and each first-page load calls loadFolders.
 */
package cn.j.guang.ui.fragment.mine;

public class FavoriteFolderListFragment extends FavoriteListFragment {
	@Override
	protected void loadMore() {
		super.loadMore();
		getPresenter().loadMoreFolders(getSourceType());
	}

	@Override
	protected boolean isRequestPending() {

		return getPresenter().isLinkingEnd();
	}

	@Override
	protected String getSourceType() {
		return "favorite_folder_list";
	}

	@Override
	protected void onRequestFailed(String sourceType) {
		super.onRequestFailed(sourceType);
		getPresenter().loadFolders(sourceType);
	}

}
