package cn.j.hers.business.presenter.live.detail;

import cn.j.hers.business.model.live.LiveDetailEntity;
import cn.j.hers.business.model.user.UserCardEntity;
import cn.obrovel.business.presenter.BaseView;

public interface LiveDetailView extends BaseView {
    void showUserCard(UserCardEntity userCard);

    void isValidFor(String error);

    void setSending(boolean isSending);

    void notifyError(String error);

    void showLiveDetail(LiveDetailEntity liveDetail);

    void isFlagged();

    void flushReport();
}
