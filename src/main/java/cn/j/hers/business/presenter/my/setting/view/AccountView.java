/*
 * Callbacks for account screen results: nickname changes, binding, logout and plain messages, each
 * with success or error paths.
 */
package cn.j.hers.business.presenter.my.setting.view;

import cn.obrovel.business.presenter.BaseView;

public interface AccountView extends BaseView {
    void onNicknameUpdated(String nickname);

    void onNicknameError(int errCode, String message);

    void onBindSuccess();

    void onBindError(String message);

    void showMessage(String message);

    void onLogoutSuccess();
}
