/*
 * View callbacks that receive one list bean or a plain message string.
 */
package cn.j.hers.business.presenter.cosplay.view;

import cn.j.hers.business.model.cos.TikTokListEntity;

public interface TikTokListView {

    void showTikTok(TikTokListEntity.KitTokBean entity);

    void showMessage(String message);

}
