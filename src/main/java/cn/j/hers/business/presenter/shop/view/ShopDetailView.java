/*
 * Receives a parsed shop detail, or the network error object unchanged.
 */
package cn.j.hers.business.presenter.shop.view;

import cn.j.hers.business.model.shop.DetailEntity;
import cn.obrovel.business.presenter.BaseView;

import com.android.volley.VolleyError;

public interface ShopDetailView extends BaseView {
    void showShopDetail(DetailEntity detailEntity);

    void showShopDetailError(VolleyError volleyError);
}
