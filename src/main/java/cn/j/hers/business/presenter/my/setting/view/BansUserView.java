package cn.j.hers.business.presenter.my.setting.view;

import cn.j.hers.business.model.user.BlackUserEntity;
import cn.obrovel.business.presenter.BaseView;

import java.util.List;

/**
 * View for the banned-users list. Rows are addressed by position.
 */
public interface BansUserView extends BaseView {
    void showBlackUsers(List<BlackUserEntity> users, int maxPageId, boolean noData);

    void showBlackUsersError(int code, String message);

    void updateBlackUserState(int position, boolean isAdd, String message);
}
