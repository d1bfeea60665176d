package cn.j.hers.business.presenter.my.setting.view;

import cn.obrovel.business.presenter.BaseView;

/**
 * Results of follow and black-list actions on a user.
 */
public interface ShieldActionView extends BaseView {
    void onLoginRequired();

    void onAttentionChanged(int tip, boolean attention, String uid);

    void onBlackChanged(int tip, boolean black);
}
