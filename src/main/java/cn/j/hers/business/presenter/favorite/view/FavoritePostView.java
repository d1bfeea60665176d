/*
 * Callbacks for favorited posts: a full list with a playback position, paged results, follow and
 * unfollow outcomes as messages, a loading flag and an empty state.
 */
package cn.j.hers.business.presenter.favorite.view;

import cn.j.hers.business.model.fav.FavoritePostListEntity;
import cn.obrovel.business.presenter.BaseView;

public interface FavoritePostView extends BaseView {
    void showPostList(FavoritePostListEntity data, int playPosition);

    void showPostListPage(FavoritePostListEntity data, int status, boolean isEmpty, boolean isFirst);

    void onFollowed(String msg);

    void setLoading(boolean loading);

    void onUnfollowed(String msg);

    void showEmpty();
}
