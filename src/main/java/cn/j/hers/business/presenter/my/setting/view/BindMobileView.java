package cn.j.hers.business.presenter.my.setting.view;

import cn.obrovel.business.presenter.BaseView;

/**
 * Screen callbacks for binding a mobile number, including a countdown text.
 */
public interface BindMobileView extends BaseView {

     void showError(String errorStr);

     void showBindResult(String errorStr, String okStr);

    void showCountdown(String countdownStr);

    void showTip(String tipStr);

    void showSuccess(String agreementSuccess);

    void showFailure(String agreementFailure);
}
