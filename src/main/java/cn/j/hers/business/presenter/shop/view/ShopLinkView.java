/*
 * Receives the resolved shop detail, or a ready-to-show error message string.
 */
package cn.j.hers.business.presenter.shop.view;

import cn.j.hers.business.model.shop.DetailEntity;
import cn.obrovel.business.presenter.BaseView;

public interface ShopLinkView extends BaseView {

    void showShopLink(DetailEntity detailEntity);

    void showShopLinkError(String errorInfo);
}
