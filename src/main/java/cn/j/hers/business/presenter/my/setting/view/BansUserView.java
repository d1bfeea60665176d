package cn.j.hers.business.presenter.my.setting.view;

import cn.j.hers.business.model.user.BlackUserEntity;
import cn.obrovel.business.presenter.BaseView;

import java.util.List;

/**
 * View for the banned-users list and the ban action.
 */
public interface BansUserView extends BaseView {
    void onLoadResult(List<BlackUserEntity> users, int state, boolean refresh);

    void onLoadError(int code, String message);

    void onUnblock(int tip, boolean banned, String uid);
}
