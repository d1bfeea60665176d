/*
 * Pages through the shielded-user list and sends follow, setting-flag and ban actions for a user.
 * List paging keeps a cursor and a loading flag: a refresh starts from an empty cursor, loadMore
 * continues from it, and "-1" marks the end. Result and error codes such as 2001, 2002 and
 * 4041–4043 go to a BansUserView. Action replies go to a ShieldActionView, except the unban
 * result, which goes to the bans view. Both views are attached through setView, so the view
 * attached last is the one getView returns.
 */
package cn.j.hers.business.presenter.my.setting;

import android.text.TextUtils;

import cn.talrolor.hers.business.ResourceIds;
import cn.j.hers.business.network.HttpClient;
import cn.j.hers.business.model.BaseEntity;
import cn.j.hers.business.model.my.UserCenterInfo;
import cn.j.hers.business.model.user.BlackUserEntity;
import cn.obrovel.business.presenter.BasePresenter;
import cn.j.hers.business.presenter.my.setting.view.BansUserView;
import cn.j.hers.business.presenter.my.setting.view.ShieldActionView;
import cn.j.hers.business.util.UrlSigner;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 屏蔽用户
 *
 */

public class ShieldUserPresenter extends BasePresenter {
	/**
	 * Empty before the first page; "-1" once the list has ended or a load has failed.
	 */
	private String nextRecord;
	/**
	 * Blocks a second list request while one is running; it is cleared only by notifyListError or
	 * by a non-empty result.
	 */
	private volatile boolean loading;

	private BansUserView bansView;
	private ShieldActionView actionView;

	public void attachBansView(BansUserView view){
		super.setView(view);
		bansView = view;
	}

	public void attachActionView(ShieldActionView view){
		super.setView(view);
		actionView = view;
	}

	/**
	 * The cursor is reset only when no load is running; the return value is false if a request was
	 * already in flight and nothing was sent.
	 */
	public boolean refresh(String tag){
		if(!loading){
			nextRecord = "";
		}
		return requestList(true,tag);
	}

	public void loadMore(){
		if(isListEnded()){
			return;
		}
		requestList(false,"");
	}


	/**
	 * Each request asks for 10 rows from the current cursor.
	 */
	private boolean requestList(final boolean refresh,String tag){
		if(loading){
			return false;
		}

		loading = true;
		String url = BlackUserEntity.buildShieldUserListUrl(nextRecord,10,tag);
		HttpClient.getJsonObject(url, new Response.Listener<JsonObject>() {

			@Override
			public void onResponse(JsonObject response) {
				handleResponse(response);
			}

			public void handleResponse(JsonObject response){
				handleListResponse(response,refresh);
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				// 4041 marks a failed refresh and 4042 a failed loadMore.
				int type = refresh ? 4041 : 4042;
				notifyListError(type,null);
			}
		}, this);

		return true;
	}

	private void notifyListError(int type, String msg){
		if(isValidView(bansView)){
			bansView.onLoadError(type,msg);
		}
		loading = false;
	}

	/**
	 * A valid reply with rows sends 2001, or 2002 at the list end. An empty page sets the cursor
	 * to "-1" and reports 4043 on refresh, 2002 on loadMore at the list end, and otherwise 4042.
	 */
	private void handleListResponse(JsonObject response,final boolean refresh){
		BaseEntity entity = toEntity(response);
		int errorTip = 4042;
		if(entity != null && !entity.isExistError() && response.has("shieldUserList")){
			nextRecord = entity.getNextPageRecord();

			JsonElement json = response.get("shieldUserList");
			final List<BlackUserEntity> list;
			if(json != null){
				list = new Gson().fromJson(json, new
						TypeToken<List<BlackUserEntity>>() {
				}.getType());
			}else{
				list = null;
			}
			if(UrlSigner.isEmpty(list)){
				// "-1" marks that there are no further pages
				nextRecord = "-1";
				if(refresh){
					errorTip = 4043;
				}else if(entity.isListEnd()){
					errorTip = 2002;
				}
				notifyListError(errorTip,null);
				return;
			}
			if(isValidView(bansView)){
				bansView.onLoadResult(list,entity.isListEnd() ? 2002 :
						2001, refresh);
			}
			loading = false;
			return;
		}

		// An error reply also ends paging, so loadMore does nothing until a refresh resets the
		// cursor.
		nextRecord = "-1";
		int type = refresh ? 4041 : errorTip;
		notifyListError(type,entity != null ? entity.getErrMessage() : null);
	}


	public boolean isListEnded(){
		return !TextUtils.isEmpty(nextRecord) && "-1".equals
				(nextRecord);
	}

	/**
	 * The action codes are 2 for follow, 4 for the setting flag and 6 for ban.
	 */
	public void setFollow(String uid, boolean follow, String from) {
		requestAction(uid,2,follow,from);
	}

	public void setSettingFlag(String uid, boolean doOn,String flag){
		requestAction(uid,4,doOn,flag);
	}

	public void setBanUser(final String uid, final boolean banOn, String module){
		requestAction(uid,6,banOn,module);
	}

	private void requestAction(final String uid, final int action, final boolean doOn, String module){
		if(TextUtils.isEmpty(uid)){
			return;
		}
		// Ban requests show no loading dialog, and an empty uid sends nothing.
		if(isViewAttached() && action != 6){
			getView().onShowLoadingDialog();
		}

		String url = UserCenterInfo.buildActionUrl(uid,action,doOn,module);
		HttpClient.postJson(url, (JSONObject) null, new Response.Listener<JSONObject>() {

			@Override
			public void onResponse(JSONObject response) {
				handleResponse(response);
			}

			public void handleResponse(JSONObject response){
				handleActionResponse(response,action,doOn,uid);
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				// A network failure leaves any loading dialog open; only the failure message is
				// shown.
				if(isValidView(actionView)){
					actionView.onRespFaild(getString(ResourceIds.StringIds.netlinkerror));
				}
			}
		}, this);
	}

	/**
	 * The dialog is dismissed before the reply is checked. A missing errcode makes getInt throw,
	 * so that case ends in the catch.
	 */
	private void handleActionResponse(JSONObject response,int action,boolean doOn,String uid){
		if(isValidView(actionView)){
			actionView.dismissLoadingDialog();
		}

		try{
			int errcode = response.getInt("errcode");
			// 10102 means a login is required; it is handled before the success check.
			if(errcode == 10102){
				if(isValidView(actionView)){
					actionView.onLoginRequired();
				}
				return;
			}
			if(errcode == 0){
				switch (action){
					case 2:
						if(isValidView(actionView)){
							// The negated doOn is passed on as the new follow state.
							actionView.onAttentionChanged(getActionTip(action,doOn),!doOn,uid);
						}
						break;

					case 4:
						if(isValidView(actionView)){
							actionView.onBlackChanged(getActionTip(action,doOn),doOn);
						}
						break;

					case 6:
						if(isValidView(bansView)){
							bansView.onUnblock(getActionTip(action,doOn),doOn,uid);
						}
						break;
				}
				return;
			}

			// A non-zero errcode is thrown as a JSONException carrying the server message, or a
			// generic message, so a single catch reports every failure.
			if(response.has("errMessage") && !response.isNull("errMessage")){
				throw new JSONException(response.getString("errMessage"));
			}else{
				throw new JSONException(getString(ResourceIds.StringIds.common_alert_unknownerror));
			}
		}catch (JSONException e){
			if(!isViewNull()){
				getView().onRespFaild(e.getMessage());
			}
		}
	}

	/**
	 * Picks the result string for each action; any other action code falls back to the follow
	 * strings.
	 */
	private int getActionTip(int action,boolean doOn){
		switch (action){
			case 2:
				return doOn ? ResourceIds.StringIds.myinfocenter_alert_cancelfollow : ResourceIds
						.StringIds.myinfocenter_alert_follow;

			case 4:
				return ResourceIds.StringIds.common_alert_setsuccess;

			case 6:
				return doOn ? ResourceIds.StringIds.myinfocenter_alert_bansuser : ResourceIds
						.StringIds.myinfocenter_alert_cancel_bansuser;
		}
		return doOn ? ResourceIds.StringIds.myinfocenter_alert_cancelfollow : ResourceIds
				.StringIds.myinfocenter_alert_follow;
	}
}
