/*
 * Fetches a competition's detail as a CompetitionDetialEntity and posts competition actions. Each
 * result or failure goes straight to a CompetitionDetailView. The view is fixed at construction
 * and used without null checks, both in the callbacks and for the Context handed to each
 * HttpClient call.
 */
package cn.j.hers.business.presenter.post;

import android.text.TextUtils;

import cn.j.hers.business.model.post.CompetitionDetialEntity;
import cn.j.hers.business.network.HttpClient;
import cn.j.hers.business.presenter.post.view.CompetitionDetailView;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import org.json.JSONObject;

public class CompetitionDetailPresenter {
    private CompetitionDetailView view;

    /**
     * view must be non-null, since both request methods call view.getContext() while sending.
     */
    public CompetitionDetailPresenter(CompetitionDetailView view) {
        this.view = view;
    }

    /**
     * refresh plays no part in the request; it is only echoed to showCompetitionDetail along with
     * the parsed entity.
     */
    public void loadCompetition(String url, final boolean refresh) {
        HttpClient.getObject(url, CompetitionDetialEntity.class, new Response.Listener() {
            @Override
            public void onResponse(Object response) {
                handleResponse((CompetitionDetialEntity) response);
            }

            public void handleResponse(final CompetitionDetialEntity response) {
                view.showCompetitionDetail(response, refresh);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                view.onLoadFailed();
            }
        }, view.getContext());
    }

    public void submitCompetitionAction(String url, final int type) {
        // A null or empty url sends nothing and triggers neither view callback.
        if (TextUtils.isEmpty(url)) {
            return;
        }

        // Posts with a null body; type is echoed to showCompetitionList together with the raw
        // JSONObject.
        HttpClient.postJson(url, null, new Response.Listener() {
            @Override
            public void onResponse(Object response) {
                handleResponse((JSONObject) response);
            }

            public void handleResponse(final JSONObject response) {
                view.showCompetitionList(response, type);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                view.onActionFailed();
            }
        }, view.getContext());
    }
}
