package cn.j.hers.business.presenter.my.setting.view;

import cn.obrovel.business.presenter.BaseView;

/**
 * Receives an image path for preview and the path after upload.
 */
public interface AvatarView extends BaseView {
    void showAvatar(String bitmapPath);
    void showUploadResult(String path);
}
