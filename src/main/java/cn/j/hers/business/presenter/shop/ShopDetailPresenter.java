/*
 * Fetches shop detail for a user and hands the parsed DetailEntity, or the VolleyError itself, to
 * a ShopDetailView; the view's context, inherited from BaseView, is passed along with the request.
 */
package cn.j.hers.business.presenter.shop;

import cn.j.hers.business.network.HttpClient;
import cn.j.hers.business.model.shop.DetailEntity;
import cn.j.hers.business.presenter.shop.view.ShopDetailView;

import com.android.volley.Response;
import com.android.volley.VolleyError;

public class ShopDetailPresenter {

    ShopDetailView view;

    public ShopDetailPresenter(ShopDetailView view) {
        this.view = view;
    }

    public void loadShopDetail(String userId, String link) {
        // The link is appended unchanged to the URL built from the user id, so any separator or
        // encoding must already be part of it.
        String url = DetailEntity.buildDetail(userId) + link;
        HttpClient.getObject(url,
                DetailEntity.class,
                new Response.Listener() {
                    @Override
                    public void onResponse(Object o) {
                        handleDetail((DetailEntity) o);
                    }

                    public void handleDetail(DetailEntity detailEntity) {
                        view.showShopDetail(detailEntity);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError volleyError) {
                        view.showShopDetailError(volleyError);
                    }
                },
                view.getContext());
    }
}
