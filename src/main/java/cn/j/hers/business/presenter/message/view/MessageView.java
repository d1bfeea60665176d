/*
 * Screen contract for the message presenter: it receives either a loaded SnsMsgListEntity or the
 * VolleyError that stopped the load.
 */
package cn.j.hers.business.presenter.message.view;

import cn.obrovel.business.presenter.BaseView;
import cn.j.hers.business.model.message.SnsMsgListEntity;

import com.android.volley.VolleyError;

public interface MessageView extends BaseView {

    void showMessageList(SnsMsgListEntity entity);

    void showLoadError(VolleyError error);
}
