/*
 * Loads pages of a home list from a caller-supplied API URL and routes each parsed HomeListEntity,
 * or the failure, to the matching HomeListView callback. The three load methods share one flow and
 * differ only in which view callbacks they reach, so the view can tell first-page, next-page and
 * refresh results apart. Each echoes its page index or id back unchanged, letting the view match a
 * response to the request that caused it. The view's context, inherited from BaseView, travels
 * with every request.
 */
package cn.j.hers.business.presenter.shop;

import cn.j.hers.business.network.HttpClient;
import cn.j.hers.business.model.stream.HomeListEntity;
import cn.j.hers.business.presenter.shop.view.HomeListView;

import com.android.volley.Response;
import com.android.volley.VolleyError;

public class HomeListPresenter{

    private HomeListView view;

    public HomeListPresenter(HomeListView view) {
        this.view = view;
    }

    public void loadFirstPage(String api ,final int pageIndex) {
        // The listener is raw, so onResponse takes Object and casts it to the class passed as the
        // target type.
        HttpClient.getObject(api, HomeListEntity.class, new Response.Listener() {
            @Override
            public void onResponse(Object o) {
                handleResult((HomeListEntity) o);
            }

            public void handleResult(HomeListEntity result) {
                view.showFirstPage(result, pageIndex);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                // The VolleyError is dropped; the view learns only which page failed.
                view.onFirstPageError(pageIndex);
            }
        }, view.getContext());
    }

    public void loadNextPage(String api , final int pageIndex) {
        HttpClient.getObject(api, HomeListEntity.class, new Response.Listener() {
            @Override
            public void onResponse(Object o) {
                handleResult((HomeListEntity) o);
            }

            public void handleResult(HomeListEntity result) {
                view.showNextPage(result, pageIndex);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                view.onNextPageError(pageIndex);
            }
        }, view.getContext());
    }

    public void loadRefreshPage(String api ,final int pageId) {
        HttpClient.getObject(api, HomeListEntity.class, new Response.Listener() {
            @Override
            public void onResponse(Object o) {
                handleResult((HomeListEntity) o);
            }

            public void handleResult(HomeListEntity result) {
                view.showRefreshPage(result, pageId);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                view.onRefreshPageError(pageId);
            }
        }, view.getContext());
    }
}
