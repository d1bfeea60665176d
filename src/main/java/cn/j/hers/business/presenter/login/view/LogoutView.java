/*
 * Callbacks to show a countdown or a verification error message.
 */
package cn.j.hers.business.presenter.login.view;

public interface LogoutView {
    void showCountdown();

    void showVerifyError(String error);
}
