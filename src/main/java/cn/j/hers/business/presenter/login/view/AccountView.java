/*
 * Callbacks a login screen implements to show an error, a loading state or a message, and to
 * supply its Context.
 */
package cn.j.hers.business.presenter.login.view;

import android.content.Context;

import cn.obrovel.business.presenter.BaseView;

public interface AccountView extends BaseView {

    void showLoginError(String errMsg);

    void showLoadingState();

    void showMessage(String msg);

    @Override
    Context getContext();
}
