/*
 * Calls the forum server for the settings screen: it checks whether the nickname can be changed,
 * flips the watermark setting, loads the user config and loads menu toggle settings. Raw JSON
 * replies are mostly passed to the SettingView unchanged. The watermark toggle is the only call
 * that reads the reply itself and updates the link entity and preferences.
 */
package cn.j.hers.business.presenter.my.setting;

import android.text.TextUtils;

import cn.talrolor.hers.business.AppConfig;
import cn.talrolor.hers.business.ResourceIds;
import cn.j.hers.business.network.HttpClient;
import cn.j.hers.business.model.my.MenuLinkEntity;
import cn.j.hers.business.presenter.my.setting.view.SettingView;
import cn.j.guang.library.util.ActivityUtils;
import cn.j.guang.library.util.PrefUtils;
import cn.j.hers.business.util.UrlSigner;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.zcw.togglebutton.ToggleButton;

import org.json.JSONObject;

/**
 * 设置
 *
 */

public class SettingPresenter {
	/**
	 * Package-private and set only in the constructor; each request reads its context from it.
	 */
	SettingView view;

	public SettingPresenter(SettingView view) {
		super();
		this.view = view;
	}

	public void checkNickName() {
		String path = "/api/checkModifyNickName";
		String url = AppConfig.forumUrl + path;
		// The URL is given a "my_setting" source parameter by UrlSigner before the POST, which has
		// no body.
		HttpClient.postJson(UrlSigner.appendFromParam(new StringBuilder(url), "my_setting"), (JSONObject) null, new Response.Listener<JSONObject>() {

			@Override
			public void onResponse(JSONObject response) {
				handleResponse(response);
			}

			public void handleResponse(JSONObject response) {
				view.onNickCountLoaded(response);
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				view.showLoadError(ActivityUtils.getString(view.getContext(), ResourceIds.StringIds.common_alert_unknownerror));
			}
		}, view.getContext());
	}

	/**
	 * 水印配置
	 */
	public void toggleWaterMark(final MenuLinkEntity link, final ToggleButton toggleButton) {
		// The requested state is the flip of the current one: isToggonOn 1 asks for 0, and 0 asks
		// for 1.
		final int showWaterMark = (link.isToggonOn + 1) % 2;
		String url = String.format("%s%s?showWaterMark=%s", AppConfig.forumUrl,
				"/api/changeUserWaterMarkConfig", showWaterMark);
		HttpClient.getJsonObject(url, new Response.Listener<JsonObject>() {
			@Override
			public void onResponse(JsonObject response) {
				handleResponse(response);
			}

			public void handleResponse(JsonObject response){
				if (null == response) {
					return;
				}
				// The default of -1 means a reply without errcode is treated as a failure.
				int errcode = -1;
				String msg = null;
				if (response.has("errcode")) {
					errcode = response.get("errcode").getAsInt();
				}
				if (errcode == 0) {
					// The assignment updates link.isToggonOn and stores the same value, so the
					// entity and preferences agree before restoreToggle runs.
					PrefUtils.put("setting_watermark_on", link.isToggonOn = showWaterMark);
					view.restoreToggle(link, toggleButton);
				} else {
					JsonElement msgObj = response.get("errMessage");
					if (msgObj != null) {
						msg = msgObj.getAsString();
					}
					// A missing or empty server message falls back to a fixed failure text.
					if (TextUtils.isEmpty(msg)) {
						msg = "修改失败";
					}
					view.showError(msg);
				}
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				view.showError("修改失败");
			}
		}, view.getContext());
	}

	public void loadConfig() {
		String url = AppConfig.forumUrl + "/api/getUserConfig";
		HttpClient.getJsonObject(url, new Response.Listener<JsonObject>() {

			@Override
			public void onResponse(JsonObject response) {
				handleResponse(response);
			}

			public void handleResponse(JsonObject response){
				view.onPersonalSettingLoaded(response);
			}
		}, new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
			}
		}, view.getContext());
	}

	/**
	 * type is used to build the URL and is passed back to the view so it can tell replies apart.
	 */
	public void loadMenuLinkConfig(final MenuLinkEntity menuEntity, final ToggleButton toggleButton, String module, final int type) {
		String url = MenuLinkEntity.buidUrl(module, type);
		HttpClient.getJsonObject(url, new Response.Listener<JsonObject>() {
			@Override
			public void onResponse(JsonObject response) {
				handleResponse(response);
			}

			public void handleResponse(JsonObject response){
				view.onToggleResult(response, menuEntity, toggleButton, type);
			}
		}, new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				view.onOperationFail();
			}
		}, view.getContext());
	}

}
