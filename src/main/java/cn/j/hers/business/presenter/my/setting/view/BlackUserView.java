/*
 * Receives black-list load results or a load failure, and the list position of a user once
 * unblocked, or an action error.
 */
package cn.j.hers.business.presenter.my.setting.view;

import cn.j.hers.business.model.user.BlackUsersEntity;
import cn.obrovel.business.presenter.BaseView;

public interface BlackUserView  extends BaseView{
    void onLoaded(BlackUsersEntity model, boolean isRefresh);
    void onLoadFailed();
    void onUnblocked(int layoutPosition);
    void onActionError(String message);
}
