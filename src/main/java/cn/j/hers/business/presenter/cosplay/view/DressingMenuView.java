/*
 * View callbacks for a dressing menu: the first loaded entity, later entities to add, and a
 * failure with no details.
 */
package cn.j.hers.business.presenter.cosplay.view;

import cn.j.hers.business.model.cos.DressingMenuEntity;

public interface DressingMenuView {

    void showDressingMenu(DressingMenuEntity list);

    void showMoreDressingMenu(DressingMenuEntity list);

    void onLoadFailed();
}
