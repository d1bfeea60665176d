/*
 * Receives either a parsed Gson JSON object or the Volley error from a generic JSON fetch.
 */
package cn.j.hers.business.presenter.group.view;

import cn.obrovel.business.presenter.BaseView;

import com.android.volley.VolleyError;
import com.google.gson.JsonObject;

public interface JsonView extends BaseView {

    void showJson(JsonObject result);

    void showError(VolleyError error);
}
