/*
 * Callbacks through which a live detail screen, extending BaseView, receives detail data, a user
 * card, stream status checks, report outcomes and load or general errors.
 */
package cn.j.hers.business.presenter.live.detail;

import cn.j.hers.business.model.live.LiveDetailEntity;
import cn.j.hers.business.model.user.UserCardEntity;
import cn.obrovel.business.presenter.BaseView;

public interface LiveDetailView extends BaseView {
    void showUserCard(UserCardEntity userCard);

    void showLoadError(String error);

    void onStreamStateChecked(boolean inLive);

    void notifyError(String error);

    void showLiveDetail(LiveDetailEntity liveDetail);

    void onReportSuccess();

    void onReportFailed();
}
