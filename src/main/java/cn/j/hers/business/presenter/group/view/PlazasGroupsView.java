/*
 * Receives a page of plaza groups, passed on unchecked so it may be null or flagged as error, or
 * the Volley error.
 */
package cn.j.hers.business.presenter.group.view;

import cn.j.hers.business.model.group.wrapper.PlazasGroupsEntity;
import cn.obrovel.business.presenter.BaseView;

import com.android.volley.VolleyError;

public interface PlazasGroupsView extends BaseView {
    void showPlazas(PlazasGroupsEntity entity);
    void showPlazasError(VolleyError error);
}
