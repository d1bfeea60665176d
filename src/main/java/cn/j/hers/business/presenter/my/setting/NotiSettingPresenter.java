/*
 * Drives a notification settings screen: loadPushConfig fetches the user's push configuration over
 * HTTP and passes it to the view. The two toggle methods post change requests, and their results
 * come back through handleResponse. Request id 9 pairs with a per-function setting and id 10 with
 * a toggle button, so the object given to postRequest is cast back to that type on success. Each
 * callback checks the view for null before using it.
 */
package cn.j.hers.business.presenter.my.setting;

import android.text.TextUtils;

import cn.talrolor.hers.business.ResourceIds;
import cn.j.hers.business.model.my.setting.NotiSetting;
import cn.j.hers.business.network.HttpClient;
import cn.obrovel.business.presenter.BaseView;
import cn.obrovel.business.presenter.ContextPresenter;
import cn.j.hers.business.presenter.my.setting.view.NotiSettingView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.zcw.togglebutton.ToggleButton;

import java.util.List;

import org.json.JSONObject;

public class NotiSettingPresenter extends ContextPresenter {

    private NotiSettingView view;

    public NotiSettingPresenter(NotiSettingView view) {
        this.view = view;
    }

    public void loadPushConfig() {
        // The context argument reads view directly, without the null check that the callbacks use.
        HttpClient.getObject(NotiSetting.buildGetUserPushConfigUrl(), NotiSetting.class, new Response.Listener<NotiSetting>() {
            @Override
            public void onResponse(NotiSetting response) {
                applyPushConfig(response);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (view != null)
                    view.showError(getString(ResourceIds.StringIds.toast_net_error));
            }
        }, view.getContext());
    }

    /**
     * A null model shows the generic unknown-error text and a non-empty error field shows that
     * text; only when neither applies is the config shown.
     */
    private void applyPushConfig(NotiSetting model) {
        if (view == null) return;
        if (model == null) {
            view.showError(getString(ResourceIds.StringIds.common_alert_unknownerror));
        } else if (!TextUtils.isEmpty(model.error)) {
            view.showError(model.error);
        } else {
            view.showPushConfig(model);
            List<NotiSetting.FuncSetting> settings = view.getFuncSettings();
            if (settings == null) return;
            // The view's list is cleared in place before refilling, so an empty detail list leaves
            // it empty rather than keeping stale entries; refreshPushSettings runs in both
            // branches.
            settings.clear();
            if (model.isPushDetailConfigsEmpty()) {
                view.refreshPushSettings();
            } else {
                settings.addAll(model.getPushDetailConfigs());
                view.refreshPushSettings();
            }
        }
    }

    public void toggleUserConfig(ToggleButton toggleButton) {
        // The requested state is the inverse of the button's current a() value, and the tag must
        // hold a String or the cast throws.
        postRequest(10, NotiSetting.buildChangeUserConfigUrl((String) toggleButton.getTag(), !toggleButton.a()), toggleButton);
    }

    public void togglePushDetail(NotiSetting.FuncSetting funcSetting) {
        postRequest(9, NotiSetting.buildChangeUserPushDetailConfigUrl(funcSetting.id, !funcSetting.isOn()), funcSetting);
    }

    @Override
    public BaseView getView() {
        return view;
    }

    @Override
    protected <T> boolean handleResponse(int id, JSONObject jsonObject, T t) {
        // A false from the base class stops here with no view update.
        if (!super.handleResponse(id, jsonObject, t)) return false;
        if (view == null) return true;

        switch (id) {
            case 9: {
                // t is the FuncSetting that togglePushDetail passed in.
                view.updatePushDetail((NotiSetting.FuncSetting) t);
                break;
            }
            case 10: {
                view.updateUserConfig((ToggleButton) t);
                break;
            }
        }
        return true;
    }


}
