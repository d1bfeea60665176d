package cn.j.hers.business.presenter.my.setting.view;

import cn.obrovel.business.presenter.BaseView;

/**
 * Screen callbacks for sending a code, binding a mobile number and clearing the account. A screen
 * that does only one of the last two keeps the other's defaults.
 */
public interface BindMobileView extends BaseView {
    void onCodeSent(String remainingSeconds, String notice);
    void onCodeFailed(String message);
    default void onVerifyFailed(String message) {}
    default void onVerifySuccess(String message) {}
    default void onClearError(String message) {}
    default void onClearSuccess(String message) {}
}
