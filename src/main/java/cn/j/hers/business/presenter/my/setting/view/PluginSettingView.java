/*
 * Screen side of the plugin settings presenter: showError gets 408 for network failures and 500
 * for other errors, and each update method matches one request id.
 */
package cn.j.hers.business.presenter.my.setting.view;

import cn.j.hers.business.model.my.setting.NotiSetting;
import cn.obrovel.business.presenter.BaseView;

import com.zcw.togglebutton.ToggleButton;

public interface PluginSettingView extends BaseView {

    void showError(int code, String message);

    void updatePluginDetail(NotiSetting.FuncSetting t);

    void showPluginConfig(NotiSetting model);

    void updatePluginToggle(ToggleButton t);

    void refreshPluginList();

    void refreshPluginSettings();
}
