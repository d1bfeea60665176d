/*
 * Presents one plugin's settings: loadPluginConfig fetches the config for an entity's code and
 * shows it. The other methods post change requests tagged with ids 9, 11 and 12, which
 * handleResponse maps to view updates; it also has a case for id 10 that updates a toggle button.
 * Errors reach the view with a numeric code: 408 for a network failure and 500 for a null or
 * error-bearing response.
 */
package cn.j.hers.business.presenter.my.setting;

import android.text.TextUtils;

import cn.talrolor.hers.business.ResourceIds;
import cn.j.hers.business.model.my.MenuPluginPluginEntity;
import cn.j.hers.business.model.my.setting.NotiSetting;
import cn.j.hers.business.network.HttpClient;
import cn.obrovel.business.presenter.BaseView;
import cn.obrovel.business.presenter.ContextPresenter;
import cn.j.hers.business.presenter.my.setting.view.PluginSettingView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.zcw.togglebutton.ToggleButton;

import org.json.JSONObject;

public class PluginSettingPresenter extends ContextPresenter{

    PluginSettingView view;

    public PluginSettingPresenter(PluginSettingView view) {
        this.view = view;
    }

    public void loadPluginConfig(MenuPluginPluginEntity entity) {
        // The entity must be non-null, since its code is read before any request is made.
        HttpClient.getObject(NotiSetting.buildGetUserPluginConfigUrl(entity.code), NotiSetting.class, new Response.Listener<NotiSetting>() {
            @Override
            public void onResponse(NotiSetting response) {
                applyPluginConfig(response);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (view != null)
                    view.showError(408, getString(ResourceIds.StringIds.toast_net_error));
            }
        }, view.getContext());
    }

    /**
     * Checks in order: a null response, then a non-empty error field, and only after both the
     * config is shown.
     */
    private void applyPluginConfig(NotiSetting response) {
        if (view == null) return;
        if (response == null)
            view.showError(500, getString(ResourceIds.StringIds.common_alert_unknownerror));
        else if (!TextUtils.isEmpty(response.error))
            view.showError(500, response.error);
        else
            view.showPluginConfig(response);
    }

    public void togglePluginDetail(NotiSetting.FuncSetting funcSetting) {
        // Reuses the push-detail change URL and sends the inverse of the setting's current state.
        postRequest(9, NotiSetting.buildChangeUserPushDetailConfigUrl(funcSetting.id, !funcSetting.isOn()), funcSetting);
    }

    public void removeFromMine(String code) {
        // No callback object is passed, and the id 11 case only refreshes the list, so it needs
        // none.
        postRequestWithParams(11, MenuPluginPluginEntity.buildRemoveFromMineUrl(code), null);
    }

    public void addToMine(MenuPluginPluginEntity pluginEntity,String extra){
        // A null entity or empty code returns before any request is made, so nothing reaches
        // handleResponse.
        if (pluginEntity==null || TextUtils.isEmpty(pluginEntity.code)) return;
        // The entity is passed as the callback object, though the id 12 case only refreshes the
        // settings.
        postRequestWithParamsCallback(12, MenuPluginPluginEntity.buildAddToMineUrl(pluginEntity.code, extra), null, pluginEntity);
    }


    @Override
    protected <T> boolean handleResponse(int id, JSONObject jsonObject, T t) {
        // Stops on a rejected response; a missing view still reports the response as handled.
        if (!super.handleResponse(id, jsonObject, t)) return false;
        if (view == null) return true;
        switch (id) {
            case 9: {
                view.updatePluginDetail((NotiSetting.FuncSetting) t);
                break;
            }
            case 10: {
                view.updatePluginToggle((ToggleButton) t);
                break;
            }
            case 11: {
                view.refreshPluginList();
                break;
            }
            case 12: {
                view.refreshPluginSettings();
                break;
            }
        }
        return true;
    }


    @Override
    public BaseView getView() {
        return view;
    }


}
