/*
 * Loads one page of messages for a user over HTTP. It hands the parsed SnsMsgListEntity, or the
 * Volley error, to the MessageView given through setView. Each callback reaches the view only when
 * isValidView accepts the view held at that moment.
 */
package cn.j.hers.business.presenter.message;

import cn.obrovel.business.presenter.BasePresenter;
import cn.j.hers.business.model.message.SnsMsgListEntity;
import cn.j.hers.business.network.HttpClient;
import cn.j.hers.business.presenter.message.view.MessageView;

import com.android.volley.Response;
import com.android.volley.VolleyError;

public class MessagePresenter extends BasePresenter {
    private MessageView view;

    /**
     * Both callbacks read this field when the response arrives, so a later call also redirects
     * results of requests already in flight.
     */
    public void setView(MessageView view) {
        this.view = view;
    }

    /**
     * The three arguments only feed SnsMsgListEntity.buildRequestUrl. The response cast matches
     * the class passed to getObject.
     */
    public void loadMessages(String uid, String lastID, int pageSize) {
        String url = SnsMsgListEntity.buildRequestUrl(uid, lastID, pageSize);
        HttpClient.getObject(url, SnsMsgListEntity.class, new Response.Listener() {
            @Override
            public void onResponse(Object response) {
                handleResponse((SnsMsgListEntity) response);
            }

            public void handleResponse(SnsMsgListEntity response) {
                if (isValidView(view)) {
                    view.showMessageList(response);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                if (isValidView(view)) {
                    view.showLoadError(volleyError);
                }
            }
        }, this);
    }
}
