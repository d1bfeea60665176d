/*
 * Favorite-list fragment for one user: the id stored by setUserId is returned by reload and passed
 * to the presenter, together with favorite_all when loading more and together with the failure
 * message after a failed request.
 */
package cn.j.guang.ui.fragment.mine;

public class UserIdFragment extends FavoriteListFragment
{
	private String userId;

	public String reload()
	{
		return userId;
	}

	public void setUserId(String userId)
	{
		this.userId = userId;
	}

	@Override
	protected void loadMore()
	{
		super.loadMore();
		getPresenter().loadMorePostFolders(reload(), getSourceType());
	}

	@Override
	protected void onRequestFailed(String msg)
	{
		super.onRequestFailed(msg);
		getPresenter().loadPostFolders(reload(), msg);
	}

	@Override
	protected boolean isRequestPending()
	{
		return getPresenter().isPostEnd();
	}

	@Override
	protected String getSourceType()
	{
		return "favorite_all";
	}
}
