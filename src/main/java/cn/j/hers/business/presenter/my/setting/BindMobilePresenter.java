/*
 * Sends form POSTs to the forum server for the mobile-binding screen: asking for a verification
 * code, binding a number with that code, and abandoning the account with a code. Each reply is
 * parsed with Gson into a BindMobileEntity, and its errCode picks one of a matching pair of
 * success or failure callbacks on the view. Volley network errors go to the same failure callback
 * with the error message. A successful bind also stores the bound state, the number and a schema
 * in preferences.
 */
package cn.j.hers.business.presenter.my.setting;

import cn.talrolor.hers.business.AppConfig;
import cn.j.hers.business.network.HttpClient;
import cn.j.hers.business.network.ImageDownloader;
import cn.j.hers.business.model.my.setting.BindMobileEntity;
import cn.obrovel.business.presenter.BasePresenter;
import cn.obrovel.business.presenter.BaseView;
import cn.j.hers.business.presenter.my.setting.view.BindMobileView;
import cn.j.guang.library.util.PrefUtils;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.Gson;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * 更改绑定手机
 *
 */

public class BindMobilePresenter extends BasePresenter {
	/**
	 * Set only by the constructor; every request callback reports here and takes its request
	 * context from it, so it must be non-null before any request is made.
	 */
	private BindMobileView bindView;

	@Override
	public BaseView getView(){
		return getBindView();
	}

	public BindMobileView getBindView(){
		return (BindMobileView)super.getView();
	}

	public BindMobilePresenter(BindMobileView view) {
		bindView = view;
	}

	/**
	 * byPassBindCheck is sent as its decimal text, so 1 is posted as "1".
	 */
	public void sendIdentifyCode(String mobileNum,int byPassBindCheck){
		String url = AppConfig.forumUrl+"/api/sendIdentifyCode";
		Map<String,String> params = new HashMap<>();
		params.put("mobileNumber",mobileNum);
		params.put("byPassBindCheck",""+byPassBindCheck);

		HttpClient.postForm(url,params, new Response.Listener<JSONObject>(){
			@Override
			public void onResponse(JSONObject response) {
				handleResponse(response);
			}

			public void handleResponse(JSONObject response){

				Gson gson = new Gson();
				BindMobileEntity bindMobileEntity = gson.fromJson(response.toString(), BindMobileEntity.class);

				// Both errCode 0 and errCode 3 count as a sent code: a reply with errCode 3 still
				// reaches onCodeSent with the remaining time and the server message, while errCode
				// 5 goes to onCodeFailed.
				if (null == bindMobileEntity
						|| (bindMobileEntity.getErrCode() != 0
                        && bindMobileEntity.getErrCode() != 3)) {
					bindView.onCodeFailed(bindMobileEntity.getErrMessage());
				} else {
					bindView.onCodeSent(bindMobileEntity.getRemainingTime(),bindMobileEntity.getErrMessage());
				}
			}
		},new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				bindView.onCodeFailed(error.getMessage());
			}
		},bindView.getContext());
	}

	public void bindMobile(final String mobile, String verifyCode){
		String url = AppConfig.forumUrl+"/api/bindMobile";
		Map<String,String> params = new HashMap<>();
		params.put("mobileNumber",mobile);
		params.put("identifyCode",verifyCode);

		HttpClient.postForm(url,params, new Response.Listener<JSONObject>(){
			@Override
			public void onResponse(JSONObject response) {
				handleResponse(response);
			}

			public void handleResponse(JSONObject response){

				Gson gson = new Gson();
				BindMobileEntity bindMobileEntity = gson.fromJson(response.toString(), BindMobileEntity.class);

				// Any errCode other than 0 counts as a failed bind, and the server's message is
				// handed to the view.
				if (null == bindMobileEntity || bindMobileEntity.getErrCode() != 0) {
					bindView.onVerifyFailed(bindMobileEntity.getErrMessage());
				} else {
					// Preferences are written before the view is told, so anything the view reads
					// from them in onVerifySuccess already holds the new number.
					PrefUtils.put("my_has_bind_mobile", true);
					PrefUtils.put("my_bind_mobile",mobile);
					PrefUtils.put("my_kefu_schema",bindMobileEntity.getSchema());

					bindView.onVerifySuccess(bindMobileEntity.getErrMessage());

				}
			}
		},new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				bindView.onVerifyFailed(error.getMessage());
			}
		},bindView.getContext());
	}

	/**
	 * Only the verification code is posted; no mobile number goes with this request.
	 */
	public void abandonAccount(String verifyCode) {
		String url = AppConfig.forumUrl+"/api/abandonAccount";
		Map<String,String> params = new HashMap<>();
		params.put("verifyCode",verifyCode);

		HttpClient.postForm(url,params, new Response.Listener<JSONObject>(){
			@Override
			public void onResponse(JSONObject response) {
				handleResponse(response);
			}

			public void handleResponse(JSONObject response){

				Gson gson = new Gson();
				BindMobileEntity bindMobileEntity = gson.fromJson(response.toString(), BindMobileEntity.class);

				if (null == bindMobileEntity || bindMobileEntity.getErrCode() != 0) {
					bindView.onClearError(bindMobileEntity.getErrMessage());
				} else {
					bindView.onClearSuccess(bindMobileEntity.getErrMessage());
				}
			}
		},new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				bindView.onClearError(error.getMessage());
			}
		},bindView.getContext());
	}

	@Override
	public void destroy() {
		// 通知底层停止网络请求与更新UI
		ImageDownloader.cancelAll(this);
	}
}
