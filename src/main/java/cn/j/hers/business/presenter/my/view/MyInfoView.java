/*
 * Callbacks a presenter uses to draw the user's home page: community list, user info with follow
 * state, follow results, report outcome and a full refresh.
 */
package cn.j.hers.business.presenter.my.view;

import cn.j.hers.business.model.group.CommListEntity;
import cn.j.hers.business.model.my.UserCenterInfo;
import cn.j.hers.business.model.user.User;
import cn.obrovel.business.presenter.BaseView;

/**
 * 我的首页接口
 *
 */

public interface MyInfoView extends BaseView{

	void showCommList(CommListEntity commListEntity);

	void showUserInfo(UserCenterInfo info, User user, boolean isFollow, int followType);

	void showAttentionResult(String message, int followType);

	void showFollowState(boolean follow, boolean showFollow, String followMsg);

	void onReported(String msg);

	void refreshView();
}
