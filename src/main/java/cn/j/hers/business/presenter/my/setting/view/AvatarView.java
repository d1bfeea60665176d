package cn.j.hers.business.presenter.my.setting.view;

import cn.obrovel.business.presenter.BaseView;

/**
 * Told the avatar url after upload, or why the upload failed.
 */
public interface AvatarView extends BaseView {
    void onAvatarUpdated(String url);
    void onAvatarError(String message);
}
