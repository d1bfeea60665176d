/*
 * Logout either succeeds or gives a message to display.
 */
package cn.j.hers.business.presenter.account.view;

/**
 * Logout contract of AccountPresenter.
 */
public interface LogoutView {
    void onLogoutSuccess();

    void showError(String message);
}
