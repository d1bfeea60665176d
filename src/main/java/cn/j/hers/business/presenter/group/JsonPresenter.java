/*
 * Fetches whatever URL the caller supplies as a JSON object and passes either the parsed result or
 * the Volley error to a single view given in the constructor. destroy clears the view, and both
 * listeners check it first, so replies after teardown go nowhere.
 */
package cn.j.hers.business.presenter.group;

import cn.j.hers.business.network.HttpClient;
import cn.obrovel.business.presenter.BasePresenter;
import cn.j.hers.business.presenter.group.view.JsonView;

import com.android.volley.Response.ErrorListener;
import com.android.volley.Response.Listener;
import com.android.volley.VolleyError;
import com.google.gson.JsonObject;

public class JsonPresenter extends BasePresenter {
    private JsonView view;

    public JsonPresenter(JsonView view) {
        this.view = view;
    }

    @Override
    public void destroy() {
        super.destroy();
        view = null;
    }

    public void loadData(String url){
        Listener listener = new Listener() {
            @Override
            public void onResponse(Object object) {
                // The result is cast to Gson's JsonObject, matching JsonView, not to org.json's
                // JSONObject.
                handleJson((JsonObject) object);
            }

            void handleJson(JsonObject result){
                if(view != null){
                    view.showJson(result);
                }
            }
        };

        ErrorListener errorListener = new ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if(view != null){
                    view.showError(error);
                }
            }
        };

        HttpClient.getJsonObject(url, listener, errorListener, this);

    }
}
