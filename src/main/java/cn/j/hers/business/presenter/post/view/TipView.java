/*
 * Receives a tip list on success, or an error code and message on failure.
 */
package cn.j.hers.business.presenter.post.view;

import cn.j.hers.business.model.post.TipEntity;
import cn.obrovel.business.presenter.BaseView;

import java.util.List;

public interface TipView extends BaseView {
    void showTipError(int errCode, String errStr);

    void showTips(List<TipEntity> list);
}
