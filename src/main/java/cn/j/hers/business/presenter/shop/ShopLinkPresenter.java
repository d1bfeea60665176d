/*
 * Resolves a shop link by building a detail URL from the action source, item id and session data,
 * then queues a Gson request whose parsed DetailEntity goes to ShopLinkView.showShopLink. Unlike
 * the getObject helper used by the other presenters, the request object is built here and enqueued
 * directly with the view's context.
 */
package cn.j.hers.business.presenter.shop;

import cn.j.guang.library.util.ActivityUtils;
import cn.j.guang.library.util.Logger;
import cn.talrolor.hers.business.R;
import cn.j.hers.business.network.HttpClient;
import cn.j.hers.business.model.shop.DetailEntity;
import cn.j.hers.business.presenter.shop.view.ShopLinkView;
import cn.j.hers.business.request.GsonRequest;

import com.android.volley.Response;
import com.android.volley.VolleyError;

public class ShopLinkPresenter {

    private ShopLinkView view;

    public ShopLinkPresenter(ShopLinkView view) {
        this.view = view;
    }

    public void loadShopLink(String actionFrom, String itemId, String sessionData) {
        String getUrl = DetailEntity.buildGetDetailUrl(actionFrom, itemId, sessionData);
        HttpClient.enqueueRequest(
                new GsonRequest(getUrl,
                        DetailEntity.class,
                        new Response.Listener() {
                            @Override
                            public void onResponse(Object o) {
                                handleDetail((DetailEntity) o);
                            }


                            public void handleDetail(DetailEntity detailEntity) {
                                view.showShopLink(detailEntity);
                            }
                        },
                        new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError volleyError) {
                                // Failures are logged under a fixed tag, and the view gets only a
                                // localized generic unknown-error message, so no VolleyError
                                // detail reaches the screen.
                                Logger.log("GoTaobaoActivity", "volleyError");
                                view.showShopLinkError(ActivityUtils.getString(view.getContext(), R.string.common_alert_unknownerror));
                            }
                        }),
                view.getContext());
    }
}
