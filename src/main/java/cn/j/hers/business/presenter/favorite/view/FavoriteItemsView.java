/*
 * Callbacks a presenter uses to render favorite items: a failed load, a post-favorite result, a
 * status message for a tab, and a page of items with status and emptiness flags.
 */
package cn.j.hers.business.presenter.favorite.view;

import cn.j.hers.business.model.fav.FavoriteItemEntity;
import cn.j.hers.business.model.fav.PostFavEntity;
import cn.obrovel.business.presenter.BaseView;
import cn.j.hers.business.presenter.favorite.FavoriteListPresenter;

import java.util.List;

public interface FavoriteItemsView extends BaseView {
    void onLoadFailed();

    void showPostFav(PostFavEntity data);

    void showFavoriteItems(int status, FavoriteListPresenter.TabType tabType, String msg);

    void showItemList(List<FavoriteItemEntity> list, int status, boolean isEmpty, FavoriteListPresenter.TabType tabType);
}
