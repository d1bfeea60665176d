/*
 * Screen side of the notification settings presenter: getFuncSettings hands the presenter a list
 * that it clears and refills before calling refreshPushSettings, and returning null skips that
 * step.
 */
package cn.j.hers.business.presenter.my.setting.view;

import cn.j.hers.business.model.my.setting.NotiSetting;
import cn.obrovel.business.presenter.BaseView;

import com.zcw.togglebutton.ToggleButton;

import java.util.List;

public interface NotiSettingView  extends BaseView{

    void updatePushDetail(NotiSetting.FuncSetting t);

    void showPushConfig(NotiSetting model);

    void updateUserConfig(ToggleButton t);

    void showError(String message);

    void refreshPushSettings();

    List<NotiSetting.FuncSetting> getFuncSettings();
}
