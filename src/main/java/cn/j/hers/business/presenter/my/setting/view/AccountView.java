package cn.j.hers.business.presenter.my.setting.view;

import cn.obrovel.business.presenter.BaseView;

public interface AccountView extends BaseView {
    void showLoading();

    void hideLoading();

    void showInfo(String message);

    void showWarning(String message);

    void showMessage(String message);

    /**
     * Receives the raw JSON string together with an integer mode.
     */
    void showResult(int mode,String jsonStr);
}
