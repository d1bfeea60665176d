/*
 * Loads the blocked-user list one cursor page at a time and removes single users from it, passing
 * each result to a BlackUserView. A list reply goes to the view unchanged together with the
 * refresh flag, so the view decides whether to replace its rows or append to them.
 */
package cn.j.hers.business.presenter.my.setting;

import cn.j.hers.business.network.HttpClient;
import cn.j.hers.business.model.my.UserCenterInfo;
import cn.j.hers.business.model.user.BlackUsersEntity;
import cn.obrovel.business.presenter.BasePresenter;
import cn.j.hers.business.presenter.my.setting.view.BlackUserView;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import org.json.JSONObject;

/**
 * 设置
 *
 */

public class BlackUsersPresenter extends BasePresenter<BlackUserView> {
	private BlackUserView view;

	public BlackUsersPresenter(BlackUserView view) {
		this.view = view;
	}

	/**
	 * The cursor is passed to BlackUsersEntity.buidUrl, and refresh is only forwarded to onLoaded.
	 */
	public void loadBlackUsers(String cursor, final boolean refresh) {
		String url = BlackUsersEntity.buidUrl(cursor);
		HttpClient.getObject(url, BlackUsersEntity.class, new Response.Listener<BlackUsersEntity>() {

			@Override
			public void onResponse(BlackUsersEntity response) {
				handleResponse(response);
			}

			public void handleResponse(BlackUsersEntity response){
				view.onLoaded(response, refresh);
			}
		}, new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				view.onLoadFailed();
			}
		}, view.getContext());

	}

	/**
	 * state is not sent to the server; it is only returned to the view through onUnblocked so the
	 * view can match the reply to its row.
	 */
	public void unblockUser(long id, final int state) {
		String url = UserCenterInfo.buildRemoveBlackListUrl(id + "");
		HttpClient.postJson(url, (JSONObject) null, new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				handleResponse(response);
			}

			public void handleResponse(JSONObject response){
				// A null reply ends handling without any view callback.
				if (null == response) {
					return;
				} else {
					// The key is the lowercase "errcode"; optInt gives 0 when it is missing, so a
					// reply without it counts as success.
					int errNo = response.optInt("errcode");
					if (0 == errNo) {
						view.onUnblocked(state);
					} else {
						String errMsg = response.optString("errMessage");
						view.onActionError("" + errMsg);
					}
				}
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				view.onActionError("操作失败");
			}
		}, view.getContext());
	}
}
