package cn.j.hers.business.presenter.account.view;

import android.content.Context;

/**
 * Change-password screen contract of AccountPresenter.
 */
public interface ChangePwdView {
    /**
     * showLoading and hideLoading bracket a request in progress, and its outcome arrives as
     * onChangeSuccess or as an error message.
     */
    Context getContext();

    void showError(String message);

    void onChangeSuccess();

    void showLoading();

    void hideLoading();
}
