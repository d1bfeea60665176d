/*
 * With a single method, this can be written as a lambda.
 */
package cn.j.hers.business.presenter.account.view;

/**
 * Told the outcome of the login screen: 1 logged in, 0 left without logging in.
 */
public interface LoginListener {
    void onLoginResult(int code);
}
