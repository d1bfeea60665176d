/*
 * Result callback with one method for login success and one for failure.
 */
package cn.j.hers.business.presenter.login.view;

public interface LoginCallback {

    void onLoginSuccess();

    void onLoginFail();
}
