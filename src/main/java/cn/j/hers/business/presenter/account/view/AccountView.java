/*
 * A screen implements this so the presenter can report back: a new account goes to
 * onRegisterSuccess, other logins to onLoginSuccess, and failures to showError as text.
 */
package cn.j.hers.business.presenter.account.view;

import android.content.Context;

/**
 * Register screen contract of AccountPresenter: registration and third-party sign-in results.
 */
public interface AccountView {
    Context getContext();

    void showError(String message);

    /**
     * A new account (status "0") that should go on to edit its profile, starting from headUrl.
     */
    void onRegisterSuccess(String headUrl);

    void onLoginSuccess();
}
