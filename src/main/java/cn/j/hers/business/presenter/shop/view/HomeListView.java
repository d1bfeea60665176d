/*
 * Paired success and error callbacks for the first-page, next-page and refresh loads, each
 * receiving the page id the presenter was asked for.
 */
package cn.j.hers.business.presenter.shop.view;

import cn.j.hers.business.model.stream.HomeListEntity;
import cn.obrovel.business.presenter.BaseView;

public interface HomeListView extends BaseView {

    void onFirstPageError(int pageId);

    void showFirstPage(HomeListEntity homeListResult, int pageId);

    void onNextPageError(int pageId);

    void showNextPage(HomeListEntity homeListResult, int pageId);

    void onRefreshPageError(int pageId);

    void showRefreshPage(HomeListEntity homeListResult, int pageId);

}
