/*
 * Drives a profile screen through MyInfoView. It loads profile data and keeps one UserCenterInfo
 * across pages, hides or shows posts, sticks and unsticks them, and reports a post. Hide/show
 * requests and profile loads use their own listeners. Stick, unstick and report requests go
 * through BasePresenter helpers and are matched in showSuccess by tags 14, 15 and 13. It also
 * provides a Fresco postprocessor keyed by a caller-supplied string.
 */
package cn.j.hers.business.presenter.my;

import android.graphics.Bitmap;
import android.text.TextUtils;

import cn.talrolor.hers.business.ResourceIds;
import cn.j.hers.business.network.HttpClient;
import cn.j.hers.business.model.ReportReason;
import cn.j.hers.business.model.group.CommListEntity;
import cn.j.hers.business.model.my.UserCenterInfo;
import cn.obrovel.business.presenter.BasePresenter;
import cn.j.hers.business.presenter.my.view.MyInfoView;
import cn.j.guang.library.util.Logger;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.enrique.stackblur.NativeBlurProcess;
import com.facebook.cache.common.SimpleCacheKey;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 个人中心
 * 
 */
@SuppressWarnings({ "unchecked" })
public class UserCenterPresenter extends BasePresenter<MyInfoView> {
	public final static String TAG = "";
	// Null until the first successful load; later non-refresh loads update only its post list.
	private UserCenterInfo userCenterInfo;
	
	public UserCenterInfo getUserCenterInfo(){
		return userCenterInfo;
	}
	
	public boolean isUserCenterInfoNull(){
		return userCenterInfo == null;
	}

	public static BlurPostprocessor createBlurProcessor(String cacheKey) {
		return new BlurPostprocessor(cacheKey);
	}

	public static class BlurPostprocessor extends com.facebook.imagepipeline.request.BasePostprocessor {
		private String cacheKey;

		public BlurPostprocessor(String cacheKey) {
			this.cacheKey = cacheKey;
		}

		@Override
		public void process(Bitmap bitmap) {
			if (bitmap == null) {
				return;
			}
			// Passes the bitmap, with 3.0F, to NativeBlurProcess's method a. An OutOfMemoryError
			// is logged instead of propagating, and a null bitmap is skipped before this.
			try {
				new NativeBlurProcess().a(bitmap, 3.0F);
			} catch (OutOfMemoryError e) {
				Logger.log(TAG, e.toString());
			}
		}

		@Override
		public com.facebook.cache.common.CacheKey getPostprocessorCacheKey() {
			return new SimpleCacheKey(cacheKey);
		}
	}

	public void setPostHidden(final CommListEntity post, final CommListEntity stickTopic1, final CommListEntity stickTopic2, final boolean hide){
		long postId = post.id;
		String url;
		// hide selects the hide endpoint or the show endpoint for the post id; either stick-topic
		// argument may be null.
		if (hide) {
			url = UserCenterInfo.buildPersonalNewsHidePost(postId);
		} else {
			url = UserCenterInfo.buildPersonalNewsShowPost(postId);
		}
		HttpClient.postJson(url, (JSONObject) null, new Response.Listener() {
			@Override
			public void onResponse(Object response) {
				handleResponse((JSONObject) response);
			}

			public void handleResponse(JSONObject response) {
				handleHideResult(response, post, stickTopic1, stickTopic2, hide);
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				if (isViewNull()) {
					return;
				}
				getView().onRespFaild(getString(ResourceIds.StringIds.netlinkerror));
			}
		}, this);
	}

	private void handleHideResult(JSONObject response, CommListEntity post, CommListEntity stickTopic1, CommListEntity stickTopic2, boolean hide) {
		try {
			if (response == null) {
				throw new JSONException(getString(ResourceIds.StringIds.common_alert_unknownerror));
			}

			String errMessage = "";
			// A null response, or an errcode that is missing or non-zero, becomes a JSONException,
			// so the one catch sends its message to onRespFaild. The message is the server's
			// errMessage or, when that is empty, the unknown-error string.
			if (!response.has("errMessage") || TextUtils.isEmpty(response.getString("errMessage"))) {
				errMessage = "";
			} else {
				errMessage = response.getString("errMessage");
			}

			if (!response.has("errcode") || response.getInt("errcode") != 0) {
				errMessage = TextUtils.isEmpty(errMessage) ? getString(ResourceIds.StringIds.common_alert_unknownerror) : errMessage;
				throw new JSONException(errMessage);
			}

			// On success, each non-null stick-topic copy gets the new hidden flag and loses its
			// stick mark, and isStopped records whether either was stuck before. For example,
			// stickTopic1 stuck with stickTopic2 null gives isStopped true. These fields and the
			// post's own fields are updated even when no view is attached.
			boolean bStick1 = false;
			if (stickTopic1 != null) {
				stickTopic1.isHidden = hide ? 1 : 0;
				bStick1 = stickTopic1.isStick;
				stickTopic1.isStick = false;
			}
			boolean bStick2 = false;
			if (stickTopic2 != null) {
				stickTopic2.isHidden = hide ? 1 : 0;
				bStick2 = stickTopic2.isStick;
				stickTopic2.isStick = false;
			}

			boolean isStopped = bStick1 || bStick2;
			post.isHidden = hide ? 1 : 0;
			post.isStick = false;

			if (isViewNull()) {
				return;
			}

			getView().showFollowState(hide, isStopped, errMessage);

		} catch (JSONException e) {
			if (isViewNull()) {
				return;
			}
			getView().onRespFaild(e.getMessage());
		}
	}

	// 个人中心
	public void loadUserCenter(final boolean refresh, final int followState, String url) {
		HttpClient.postJson(url,
				(JSONObject) null, new Response.Listener() {
					@Override
					public void onResponse(Object response) {
						handleResponse((JSONObject) response);
					}

					public void handleResponse(JSONObject response) {
						handleUserCenter(response, refresh, followState);
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						if (isViewNull()) {
							return;
						}
						// Transport failures go to showAttentionResult with the network-error text
						// and the caller's followState, not to onRespFaild.
						getView().showAttentionResult(getString(ResourceIds.StringIds.netlinkerror), followState);
					}
				}, this);
	}

	// 刷新用户中心
	private void handleUserCenter(JSONObject response, boolean refresh, int followState) {
		try {
			// An error key becomes a JSONException carrying its value, which is reported through
			// showAttentionResult.
			if (response.has("error")) {
				throw new JSONException(response.getString("error"));
			}
			UserCenterInfo temp = new UserCenterInfo(response);
			// A refresh or first load replaces the cached info. Otherwise only the posts list is
			// swapped for the new page's list, and the user from the earlier load is kept. The
			// view receives the new page along with the cached user.
			if (userCenterInfo == null || refresh) {
				userCenterInfo = temp;
			} else {
				userCenterInfo.setPersonalNewsPostsList(temp.getPersonalNewsPostsList());
			}
			if (isViewNull()) {
				return;
			}
			getView().showUserInfo(temp, userCenterInfo.getUser(), refresh, followState);

		} catch (JSONException e) {
			if (isViewNull()) {
				return;
			}
			getView().showAttentionResult(e.getMessage(), followState);
		} catch (IllegalStateException e) {
			if (isViewNull()) {
				return;
			}
			getView().showAttentionResult("data error!", followState);
		}
	}

	/**
	 * 置顶帖子
	 */
	public void stickPost(CommListEntity entity) {
		String url = UserCenterInfo.buildPersonalStickPostAddUrl(entity.id);
		postRequestWithCallback(14, url, entity);
	}

	/**
	 * 取消置顶
	 */
	public void unstickPost(CommListEntity entity) {
		String url = UserCenterInfo.buildPersonalStickPostRemoveUrl(entity.id);
		postRequestWithCallback(15, url, entity);
	}

	/**
	 * 举报用户
	 */
	public void accusePost(String postId, String reasonId) {
		String url = ReportReason.buildPersonalAccuseUrl(postId, reasonId);
		postRequestWithId(13, url);
	}

	@Override
	protected <T> void showSuccess(int tag, String result, T data) {
		if (isViewNull()) {
			return;
		}
		switch (tag) {

			case 14: {
				// Non-null data of another type is ignored, while null data is passed on as null.
				if (data != null && (!(data instanceof CommListEntity))) {
					return;
				}
				getView().showCommList((CommListEntity) data);
			}
			break;

			case 15: {
				getView().refreshView();
			}
			break;

			case 13: {
				getView().onReported(result);
			}
			break;

			// Tags other than 13, 14 and 15 do nothing here and are not passed to BasePresenter.
			default:
				break;
		}
	}
}
