/*
 * Receives a parsed white link entity, or an error code and message.
 */
package cn.j.hers.business.presenter.post.view;

import cn.j.hers.business.model.my.setting.WhiteLinkEntity;

public interface WhiteLinkView {
    void showWhiteLinkError(int errCode, String errStr);

    void showWhiteLink(WhiteLinkEntity whiteLinkEntity);
}
