package cn.j.hers.business.presenter.my.setting.view;

import cn.j.hers.business.model.my.MenuLinkEntity;
import cn.obrovel.business.presenter.BaseView;

import com.google.gson.JsonObject;
import com.zcw.togglebutton.ToggleButton;

import org.json.JSONObject;

/**
 * onPersonalSettingLoaded and onToggleResult take a Gson JsonObject, but onNickCountLoaded takes
 * an org.json JSONObject. The two types are not interchangeable.
 */
public interface SettingView extends BaseView {
    void onNickCountLoaded(JSONObject apiReturn);
    void onPersonalSettingLoaded(JsonObject apiReturn);
    void onToggleResult(JsonObject apiReturn, MenuLinkEntity entity, ToggleButton toggle, int newValue);
    void onOperationFail();
    void restoreToggle(MenuLinkEntity entity, ToggleButton toggle);
    void showError(String message);
    void showLoadError(String message);
    void showMessage(String message);
}
