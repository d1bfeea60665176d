/*
 * Receives a successful post entity, or an error as a number and a message string.
 */
package cn.j.hers.business.presenter.group.view;

import cn.j.hers.business.model.group.wrapper.PostToGroupsEntity;
import cn.obrovel.business.presenter.BaseView;

public interface PostToGroupsView extends BaseView {
    void showPostResult(PostToGroupsEntity entity);
    void showPostError(int transactionId, String response);
}
