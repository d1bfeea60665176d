/*
 * Alternate tag view that takes the HttpUserTags type nested in TagOptionsCtrl instead of
 * UserTag's.
 */
package cn.j.hers.business.presenter.my.setting.view;

import cn.obrovel.business.presenter.BaseView;
import cn.j.hers.business.presenter.my.setting.TagOptionsCtrl;

public interface TagOptionsView2 extends BaseView {
    void showHttpUserTags(TagOptionsCtrl.HttpUserTags userTags);
}
