package cn.j.hers.business.presenter.my.setting.view;

import cn.obrovel.business.presenter.BaseView;

/**
 * Toggles are addressed by the position of the row in the list.
 */
public interface ShieldActionView extends BaseView {
    void setToggle(int position, boolean toggle);

    void setToggleWithMessage(int position, boolean statusCode, String message);

    void refresh();
}
