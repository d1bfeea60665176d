/*
 * Callbacks a password-change screen implements for errors, loading, switching to registration and
 * clearing input.
 */
package cn.j.hers.business.presenter.login.view;

import cn.obrovel.business.presenter.BaseView;

public interface ChangePwdView extends BaseView {

    void showError(String errorMsg);

    void showLoading();

    void showRegister();

    void clearInput();
}
