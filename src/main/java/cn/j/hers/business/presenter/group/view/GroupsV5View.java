/*
 * Callbacks for the group list: a start notice before loading, then either the groups or an
 * exception.
 */
package cn.j.hers.business.presenter.group.view;

import cn.j.hers.business.model.group.wrapper.GroupsV5Entity;
import cn.obrovel.business.presenter.BaseView;

public interface GroupsV5View extends BaseView {
    void showGroups(GroupsV5Entity groups);
    void showGroupsError(Exception error);
    void onLoadStarted();
}
