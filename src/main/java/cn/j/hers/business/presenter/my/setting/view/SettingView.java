package cn.j.hers.business.presenter.my.setting.view;

import cn.j.hers.business.model.my.MenuLinkEntity;
import cn.obrovel.business.presenter.BaseView;

import com.google.gson.JsonObject;
import com.zcw.togglebutton.ToggleButton;

import org.json.JSONObject;

/**
 * showSettings takes a Gson JsonObject, but showJsonResult takes an org.json JSONObject. The two
 * types are not interchangeable.
 */
public interface SettingView extends BaseView {
    void showSettings(JsonObject jsonObject);

    void updateMenuLinkState(JsonObject json, MenuLinkEntity menuLinkEntity, ToggleButton toggle, int type);

    void showMessage(String message);

    void showJsonResult(JSONObject jsonObject);

    void showError(String message);

    void updateMenuLink(MenuLinkEntity menuLinkEntity, ToggleButton button);

    void refreshMenuLinks();
}
