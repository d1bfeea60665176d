/*
 * Receives tag options from the server, or the bundled fallback data when the server gives none.
 */
package cn.j.hers.business.presenter.my.setting.view;

import cn.j.hers.business.model.my.setting.UserTag;
import cn.obrovel.business.presenter.BaseView;

public interface TagOptionsView extends BaseView {
    void showUserTags(UserTag.HttpNewUserTags anUserTags);
}
