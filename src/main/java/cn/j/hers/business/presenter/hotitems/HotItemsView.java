/*
 * Callbacks through which a hot-items screen receives a page of entities marked as refresh or not,
 * a notice, or an error text.
 */
package cn.j.hers.business.presenter.hotitems;

import cn.j.hers.business.model.common.NotifyInfo;
import cn.j.hers.business.model.stream.HotItemEntity;

import java.util.ArrayList;

/**
 * 热门推荐
 *
 */
public interface HotItemsView {
    void showHotItems(ArrayList<HotItemEntity> entities,boolean isRefresh);

    void showNotify(NotifyInfo notifyInfo);

    void showError(String msg);
}
