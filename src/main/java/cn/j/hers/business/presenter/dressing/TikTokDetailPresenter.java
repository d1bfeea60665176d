/*
 * Loads the detail of one TikTok entry by id and passes it to TikTokListView. The entry is parsed
 * into a KitTokBean, and a failed request is reported to the view as a message.
 */
package cn.j.hers.business.presenter.dressing;

import cn.j.hers.business.model.cos.TikTokListEntity;
import cn.j.hers.business.network.HttpClient;
import cn.obrovel.business.presenter.BasePresenter;
import cn.j.hers.business.presenter.cosplay.view.TikTokListView;

import com.android.volley.Response;
import com.android.volley.VolleyError;

public class TikTokDetailPresenter extends BasePresenter {
    private TikTokListView listener;

    public TikTokDetailPresenter(TikTokListView listener) {
        this.listener = listener;
    }

    /**
     * A null bean is dropped silently. An error shows the VolleyError message, which may itself be
     * null.
     */
    public void loadTikTokDetail(String tikTokId) {
        HttpClient.getObject(TikTokListEntity.buildTTDetailUrl(tikTokId), TikTokListEntity.KitTokBean.class, new Response.Listener<TikTokListEntity.KitTokBean>() {
            @Override
            public void onResponse(TikTokListEntity.KitTokBean bean) {
                if (listener != null && bean != null) {
                    listener.showTikTok(bean);
                }
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                if (listener != null) {
                    listener.showMessage(error.getMessage());
                }
            }
        }, this);
    }
}
