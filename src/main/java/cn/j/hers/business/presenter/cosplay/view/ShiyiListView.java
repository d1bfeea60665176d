/*
 * View callbacks for a paged list: the whole list, a page with an int code, and Volley errors with
 * or without a code.
 */
package cn.j.hers.business.presenter.cosplay.view;

import cn.j.hers.business.model.cosplay.ShiyiListEntity;

import com.android.volley.VolleyError;

public interface ShiyiListView {

    void showShiyiList(ShiyiListEntity list);

    void showShiyiListPage(ShiyiListEntity page,int code);

    void showShiyiListError(VolleyError error);

    void showShiyiListErrorCode(VolleyError error ,int code);
}
